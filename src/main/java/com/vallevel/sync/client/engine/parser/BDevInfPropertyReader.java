/*
 * Rebuilds TProperty objects, each with optional TPropParam children, from start, data and end
 * callbacks over a numeric-tag stream; the tag comments name the element codes. start opens a
 * property, or pushes the open property and opens a parameter. data routes text by the open
 * object's type and the last started tag. end turns collected ValEnum strings into arrays,
 * attaches finished parameters to their property and appends the property to _properties.
 * getProperties hands the result over and empties both lists, so calls must arrive in properly
 * nested order and the reader can be reused.
 */
package com.vallevel.sync.client.engine.parser;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.ArrayList;

//##############################################################################
//# Class BDevInfPropertyReader                                               #
//##############################################################################

public class BDevInfPropertyReader extends BSyncMLCommonReader
{
   /**
    * _properties holds finished properties in stream order. _propParams gathers parameters ended
    * since the last property end and is emptied when that property closes.
    */
   protected ArrayList <Object> _properties = new ArrayList <> ();
   protected ArrayList <Object> _propParams = new ArrayList <> ();

   //--------------------------------------------------------------------------
   public void start (int tag)
   {
      switch (tag)
      {
      case 109: // Property
         _currentObject = new TObject (new TProperty (), tag);
         break;

      case 110: // PropParam
         // The enclosing property is saved so that end(110) can make it current again.
         _stackObject.push (_currentObject);
         _currentObject = new TObject (new TPropParam (), tag);
         break;

      case 113: // NoTruncate
         // The class check means NoTruncate is set only while a property is the open object;
         // inside an open PropParam the flag is ignored instead of causing a wrong cast.
         if ((_currentObject != null) &&
             (_currentObject._object.getClass ().isAssignableFrom (TProperty.class)))
         {
            ((TProperty)_currentObject._object).NoTruncate = true;
         }
         break;
      }

      // data uses this to choose the target field; end and data reset it to 0, so stray text after
      // an element closes matches no case.
      _currentTag = tag;
   }

   //--------------------------------------------------------------------------
   public void end (int tag)
   {
      switch (tag)
      {
      case 109: // Property
         // ValEnum texts collected by data become an exact-size array; for example, three ValEnum
         // elements give ValEnums of length 3.
         if (_currentObject._itemList.size () > 0)
         {
            ((TProperty)_currentObject._object).ValEnums = new String [_currentObject._itemList.size ()];
            _currentObject._itemList.toArray (((TProperty)_currentObject._object).ValEnums);
            _currentObject._itemList.clear ();
         }

         // A parameter's own ValEnums were collected on the parameter's TObject, so here only the
         // finished parameters from _propParams are attached.
         if (_propParams.size () > 0)
         {
            ((TProperty)_currentObject._object).PropParams = new TPropParam [_propParams.size ()];
            _propParams.toArray (((TProperty)_currentObject._object).PropParams);
            _currentObject._itemList.clear ();
            _propParams.clear ();
         }

         _properties.add (_currentObject._object);
         // Once current is null, data ignores text until the next property starts.
         _currentObject = null;
         break;

      case 110: // PropParam
         // Pops before the parameter is finalised so that the parent pushed in start(110) becomes
         // current again.
         BSyncMLCommonReader.TObject objectParent = _stackObject.pop ();

         if (_currentObject._itemList.size () > 0)
         {
            ((TPropParam)_currentObject._object).ValEnums = new String [_currentObject._itemList.size ()];
            _currentObject._itemList.toArray (((TPropParam)_currentObject._object).ValEnums);
            _currentObject._itemList.clear ();
         }

         _propParams.add (_currentObject._object);
         _currentObject = objectParent;
         break;
      }

      _currentTag = 0;
   }

   //--------------------------------------------------------------------------
   public void data (String data)
   {
      if (_currentObject == null)
         return;

      // Switches on the open object's type, so the same tag code, such as 72 DisplayName, fills
      // either the parameter or the property depending on nesting.
      switch (_currentObject._type)
      {
      case 109: // Property
         property (data);
         break;

      case 110: // PropParam
         propParam (data);
         break;

      }
      _currentTag = 0;
   }

   //--------------------------------------------------------------------------
   protected void property (String data)
   {
      switch (_currentTag)
      {
      case 68: // Type
         ((TProperty) _currentObject._object).Type = data;
         break;

      case 88: // MaxSize
         // Non-numeric text is logged and leaves MaxSize at its previous value.
         try
         {
            ((TProperty) _currentObject._object).MaxSize = Integer.parseInt (data);
         }
         catch (NumberFormatException ex)
         {
            Log.e (CoreConfig.TAG_APP,"SYNC - property: exception", ex);
         }
         break;

      case 84: // Name
         ((TProperty) _currentObject._object).Name = data;
         break;

      // Several ValEnum elements add several entries, which end(109) turns into the array.
      case 95: // ValEnum
         _currentObject._itemList.add (data);
         break;

      case 72: // DisplayName
         ((TProperty) _currentObject._object).DisplayName = data;
         break;

      case 111: // MaxOccur
         try
         {
            ((TProperty) _currentObject._object).MaxOccur = Integer.parseInt (data);
         }
         catch (NumberFormatException ex)
         {
            Log.e (CoreConfig.TAG_APP,"SYNC - property: exception", ex);
         }
         break;
      }
   }

   //--------------------------------------------------------------------------
   protected void propParam (String data)
   {
      switch (_currentTag)
      {
      case 68: // Type
         ((TPropParam)_currentObject._object).Type = data;
         break;

      case 72: // DisplayName
         ((TPropParam)_currentObject._object).DisplayName = data;
         break;

      case 95: // ValEnum
         _currentObject._itemList.add (data);
         break;

      // Code 83 sets a parameter's name, while code 84 sets a property's name.
      case 83: // ParamName
         ((TPropParam)_currentObject._object).Name = data;
         break;
      }
   }

   //--------------------------------------------------------------------------
   public TProperty [] getProperties()
   {
      TProperty [] properties = null;

      // With nothing parsed it returns null rather than an empty array.
      if (_properties.size () == 0)
         return (null);

      properties = new TProperty [_properties.size ()];
      _properties.toArray (properties);
      // Clearing hands the objects to the caller; a second call without new input returns null.
      _properties.clear ();
      
      _propParams.clear ();

      return (properties);
   }
}
