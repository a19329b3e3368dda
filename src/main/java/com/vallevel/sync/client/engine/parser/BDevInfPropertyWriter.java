/*
 * Serialises TProperty arrays into the same numeric element layout the reader consumes. Each
 * property becomes a 109 element holding DisplayName, Name, MaxSize and ValEnum children, plus one
 * nested 110 element per parameter. The static properties method appends to a writer the caller
 * supplies. The instance write method first opens a document on its own writer, and getData then
 * returns the collected bytes.
 */
package com.vallevel.sync.client.engine.parser;

//##############################################################################
//# Class BDevInfPropertyWriter                                               #
//##############################################################################

public class BDevInfPropertyWriter
{
   /**
    * Created once per instance, so repeated write calls append to the same buffer.
    */
   protected WbXmlWriter _writer = new WbXmlWriter (500);

   //--------------------------------------------------------------------------
   private static void propParam (WbXmlWriter writer, TPropParam propParam)
   {
      // Null or empty display names and types are skipped, while Name is always written.
      if ((propParam.DisplayName != null) &&
          (propParam.DisplayName.length () > 0))
      {
         writer.element (72, propParam.DisplayName);
      }

      writer.element (83, propParam.Name);

      if ((propParam.Type != null) &&
          (propParam.Type.length () > 0))
      {
         writer.element (68, propParam.Type);
      }

      if (propParam.ValEnums != null)
      {
         for (int i = 0; i < propParam.ValEnums.length; i++)
            writer.element (95, propParam.ValEnums [i]);
      }
   }

   //--------------------------------------------------------------------------
   private static void property (WbXmlWriter writer, TProperty property)
   {
      writer.startElement (109);

      if ((property.DisplayName != null) &&
          (property.DisplayName.length () > 0))
      {
         writer.element (72, property.DisplayName);
      }

      writer.element (84, property.Name);

      // A MaxSize of 0, the default, or below is treated as unset and not written.
      if (property.MaxSize > 0)
         writer.element (88, Integer.toString (property.MaxSize));

      if (property.ValEnums != null)
      {
         for (int i = 0; i < property.ValEnums.length; i++)
            writer.element (95, property.ValEnums [i]);
      }

      if (property.PropParams != null)
      {
         for (int i = 0; i < property.PropParams.length; i++)
         {
            // Each parameter is wrapped here; propParam writes only the inner elements.
            writer.startElement (110);

            propParam (writer, property.PropParams [i]);

            writer.endElement (110);
         }
      }

      writer.endElement (109);
   }

   //--------------------------------------------------------------------------
   public static void properties (WbXmlWriter writer, TProperty [] properties)
   {
      // A null array writes nothing and emits no document header.
      if (properties != null)
      {
         for (int i = 0; i < properties.length; i++)
            property (writer, properties [i]);
      }
   }

   //--------------------------------------------------------------------------
   public void write (TProperty [] properties)
   {
      if (properties != null)
      {
         // The document is opened only for a non-null array, so write(null) leaves the buffer as
         // it was.
         _writer.startDocument (2, 4611, false);

         for (int i = 0; i < properties.length; i++)
            property (_writer, properties [i]);
      }
   }

   //--------------------------------------------------------------------------
   public byte [] getData ()
   {
      return (_writer.getData ());
   }
}
