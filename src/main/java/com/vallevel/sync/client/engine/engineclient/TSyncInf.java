/*
 * Mutable progress record for a sync run, with public counters for items and folders sent against
 * totals, byte sizes, a display text, the current item id, a folder flag, a custom parameter and
 * an HTTP status code. clear resets and isEmpty tests exactly the same set of progress fields. As
 * a result, a record that carries only HttpStatusCode, Folder or CustomParameter still counts as
 * empty.
 */
package com.vallevel.sync.client.engine.engineclient;

//##############################################################################
//# Class TSyncInf                                                              #
//##############################################################################

public class TSyncInf
{
   public int SendedItem;
   public int SendedFolder;
   public int ItemCount;
   public int FolderCount;

   public long Size;
   public long SendedSize;

   public String Display;
   public String ItemId;

   public boolean Folder;

   public Object CustomParameter;

   public int HttpStatusCode;

   //--------------------------------------------------------------------------
   public TSyncInf ()
   {
   }

   //--------------------------------------------------------------------------
   public TSyncInf (int httpStatus)
   {
      HttpStatusCode = httpStatus;
   }

   //--------------------------------------------------------------------------
   public TSyncInf (Object customParam)
   {
      CustomParameter = customParam;
   }

   //--------------------------------------------------------------------------
   public void clear ()
   {
      // Folder, CustomParameter and HttpStatusCode are left untouched, so the status and parameter
      // survive a reset.
      Display = null;

      ItemId = null;

      Size = 0;
      SendedSize = 0;

      ItemCount = 0;
      FolderCount = 0;

      SendedItem = 0;
      SendedFolder = 0;
   }

   //--------------------------------------------------------------------------
   public boolean isEmpty ()
   {
      // Mirrors clear field for field, so it is true right after clear. For example, new TSyncInf
      // (404) is also empty.
      return (Display == null &&
              ItemId == null &&
              Size == 0 && SendedSize == 0 &&
              ItemCount == 0 && FolderCount == 0 &&
              SendedItem == 0 && SendedFolder == 0);
   }
}
