/*
 * Builds and runs writes and lookups against the contacts provider, and copies vCard files to
 * external storage. add and addContactField queue ContentProviderOperations into a
 * BatchModeCollector that the caller supplies and later applies. createContact takes a list of
 * builders, points every operation after the first at the raw contact made by the first, and hands
 * the list to applyBatch as one batch. getRawContactIdFromMSISDN turns a phone number into a raw
 * contact id through two provider queries. cloneVCardFile copies a file to a random path picked by
 * getExternalLocationFileOnSDCard, and provider failures are logged rather than thrown.
 */
package com.vallevel.tools.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.database.BatchModeCollector;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ContactTools {

  private static final String TAG = "ContactTools - ";
  /**
   * Always false because it is ANDed with false, so every debug log guarded by it is skipped.
   */
  private static boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
  /**
   * These alias the provider's phone type codes so that callers can pass them as phoneType.
   */
  public static final int TYPE_HOME = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
  public static final int TYPE_WORK = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
  public static final int TYPE_MOBILE = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
  public static final int TYPE_OTHER = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;

 /**
  * Add operations to create a new contact.
  * Use for example with a call to {@link ContactTools#createContact(android.content.Context, java.util.List)}
  */
  public static void add(ContactAccount account, BatchModeCollector batchOperations, int backRefPosition, String displayName, String phone, int phoneType, List <String> emails, int emailType) {
    if (LOCAL_DEBUG) {
      Log.d(CoreConfig.TAG_APP, TAG + "_add - start");
    }
    
    // Nothing is queued without a collector. The raw contact insert is queued first, and each
    // later data row takes its RAW_CONTACT_ID from the result at backRefPosition. Callers must
    // therefore pass the batch index that this raw contact insert will occupy.
    if (batchOperations != null) {
      
      try {
        // add an insert for rawcontact
        batchOperations.addInsert(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(RawContacts.ACCOUNT_TYPE, account == null || account.isEmpty() ? null : account.type)
            .withValue(RawContacts.ACCOUNT_NAME, account == null || account.isEmpty() ? null : account.name)
            .build());
  
        // A null or empty name or phone skips its row, and the whole display name is stored as
        // GIVEN_NAME.
        if (!TextUtils.isEmpty(displayName)) {
          batchOperations.addInsert(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                      .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefPosition)                                          
                                      .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                      .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, displayName)
                                      .build());
        }
  
        if (!TextUtils.isEmpty(phone)) {
          batchOperations.addInsert(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefPosition)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType)
                .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                .build());
        }
  
        // Each list entry gets one email row, all with the same emailType, and the entries are
        // queued exactly as given.
        if (emails != null) {
          for (String email : emails) {
            batchOperations.addInsert(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefPosition)
                .withValue(ContactsContract.CommonDataKinds.Email.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, emailType)
                .build());
          }
        }
      } catch (Exception e) {
        // An exception stops further queuing, but rows already handed to the collector stay in it
        // and are applied with the rest of its batch.
        Log.e(CoreConfig.TAG_APP, TAG + "add: exception: ", e);
      }
    }
  }
 
 /**
  * Add operations for a phone and email(s) of an existing raw contact.
  * Use for example with a call to {@link ContactTools#createContact(android.content.Context, java.util.List)}
  */
  public static void addContactField(BatchModeCollector batchOperations, int rawContactId, String phone, int phoneType, List <String> emails, int emailType) {
    if (LOCAL_DEBUG) {
      Log.d(CoreConfig.TAG_APP, TAG + "addContactField - start");
    }
    
    if (batchOperations != null) {
      try{
        // These rows name the existing raw contact by its id rather than by a back-reference, so
        // they do not depend on where they sit in the batch.
        if (!TextUtils.isEmpty(phone)) {
          batchOperations.addInsert(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(Data.RAW_CONTACT_ID, rawContactId)
            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType)
            .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
            .build());
        }
  
        if (emails != null) {
          for (String email : emails) {
            batchOperations.addInsert(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, emailType)
                    .build());
          }
        }
      } catch (Exception e) {
        Log.e(CoreConfig.TAG_APP, TAG + "addContactField: exception: ", e);
      }
    }
  }
  
 /**
  * Create a contact in address book with the given list of ops.
  * The first op creates the raw contact, the others refer back to it.
  */
  private static void createContact(Context context, List<ContentProviderOperation.Builder> ops) {
    try {
      // An empty list applies nothing.
      if (ops.size() > 0) {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(ops.size());
        // first block is the base contact, no backref.
        operations.add(ops.get(0).build());
        for (int i = 1 ; i < ops.size() ; i++) {
          // build the other blocks with the backref on the base (refs the same contact whatever the account)
          Builder b = ops.get(i);
          // Index 0 is the raw contact insert built just above, and the provider swaps in its new
          // id when the batch runs. For example, builders [raw, name, phone] give name and phone
          // rows that both point at the raw contact created by op 0.
          b.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0); // back pointer to base
          operations.add(b.build());
        }
        applyBatch(context, operations);
      }
    } catch (Exception e) {
        Log.e(CoreConfig.TAG_APP, TAG + "createContact: exception: ", e);
    }
  }
  
 /**
  * Apply ops
  * @param context
  * @param operations
  */
  private static void applyBatch(Context context, ArrayList<ContentProviderOperation> operations) {
    if (LOCAL_DEBUG) {
      Log.d(CoreConfig.TAG_APP, TAG + "applyBatch - start");
    }
    if (operations.size() > 0) {
      try {
        if (CoreConfig.CALLS_SQL_DEBUG) {
          SqlTools.logCall(TAG, "applyBatch query", StackTools.caller());
        }
        // The returned results are dropped and errors are only logged, so callers cannot tell
        // whether the write happened.
        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
      } catch (RemoteException e) {
          Log.e(CoreConfig.TAG_APP, TAG + "RemoteException while applying batch.", e);
      } catch (OperationApplicationException e) {
          Log.e(CoreConfig.TAG_APP, TAG + "OperationApplicationException while applying batch.", e);
      } catch (SecurityException e) {
          Log.e(CoreConfig.TAG_APP, TAG + "OperationApplicationException SecurityException.", e);
      }
    }
  }
  
  /**
   * get rawContactId from MSISDN
   */
  public static long getRawContactIdFromMSISDN(Context context, String msisdn) {
      try {
          // PhoneLookup returns aggregate contact ids, not raw ids. Encoding the number keeps
          // characters such as + or # from changing the path.
          Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(msisdn));
          String[] projection = {PhoneLookup._ID};
          
          if (CoreConfig.CALLS_SQL_DEBUG) {
            SqlTools.logCall(TAG, "getRawContactIdFromMSISDN query uri=" + uri, StackTools.caller());
          }
          Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
          
          if (cursor != null) {
              try {
                  if (cursor.moveToFirst()) {
                      long contactId = cursor.getLong(0);
                      // An aggregate contact can join several raw contacts, and only the first raw
                      // id returned for the first matching contact is used.
                      Cursor rawCursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
                          new String[] {RawContacts._ID}, RawContacts.CONTACT_ID + "=?",
                          new String[] {String.valueOf(contactId)}, null);
                      if (rawCursor != null) {
                          try {
                              if (rawCursor.moveToFirst()) {
                                  return rawCursor.getLong(0);
                              }
                          } finally {
                              rawCursor.close();
                          }
                      }
                  }
              } finally {
                  cursor.close();
              }
          }
      } catch (Exception e) {
          Log.e(CoreConfig.TAG_APP, TAG + "getRawContactIdFromMSISDN Exception.", e);
      }
      // -1 covers no match, no raw contact, a null cursor or an exception.
      return -1;
  }
  
  /**
   * Copies the file through a 1 KB buffer into a new randomly named file on external storage, and
   * returns without copying when storage is not mounted.
   */
  public static void cloneVCardFile(String vcardFilePath) {
    
    File vCardFile = new File(vcardFilePath);
    String externalLocationFileOnSDCard = getExternalLocationFileOnSDCard();
    // If no external storage is mounted the location is null, and no copy is made.
    if (externalLocationFileOnSDCard == null) {
      return;
    }
    File vCardFileCopy = new File(externalLocationFileOnSDCard);
    OutputStream fos = null;
    InputStream in = null;
    
    // Both streams open in one try. If the input fails, the output is never opened; if the output
    // fails, the input is still read to its end with nothing written.
    try {
      in = new FileInputStream(vCardFile);
      fos = new FileOutputStream(vCardFileCopy);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    byte[] buf = new byte[1024];
    int len;
    
    try {
      if (in != null) {
        // read returns -1 at end of file, which ends the loop.
        while ((len = in.read(buf)) > 0) {
          if(fos != null)
          {
            fos.write(buf, 0, len);
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    finally
    {
      try {
        if(in !=null)
        {
          in.close();
        }
       
        if(fos !=null)
        {
          fos.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private static String getExternalLocationFileOnSDCard() {
    String location = null;
    try {
      String extStorageState = android.os.Environment.getExternalStorageState();
      if (android.os.Environment.MEDIA_MOUNTED.equals(extStorageState)) {
        Random rand = new Random();
        // For example, a draw of -123456 gives 123456cards_agg.vcf, placed directly under the
        // external storage root.
        String filename = Math.abs(rand.nextInt()) + "cards_agg.vcf"; //$NON-NLS-1$
        location = android.os.Environment.getExternalStorageDirectory()
            .toString()
            + "/" + filename; //$NON-NLS-1$
        Log.d(CoreConfig.TAG_APP, TAG + "The location of the vcf file is "
            + location); //$NON-NLS-1$
      }
    } catch (SecurityException e)
    {
      e.printStackTrace();
    }

    
    // Null when storage is not mounted or when reading its state throws SecurityException.
    return location;
  }

}
