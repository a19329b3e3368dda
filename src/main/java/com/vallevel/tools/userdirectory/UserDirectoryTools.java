/*
 * Reads and writes the user directory's single-user record, its device-agent rows and its
 * storage-usage rows through the app's content provider, using the table URIs in
 * UserDirectoryTables. Rows are mapped by fixed column position into UserDirectoryInfos,
 * UserDirectoryDeviceAgent and UserStorage/UserData objects, so the index numbers used here must
 * follow the provider's column order. Every method is static and stateless, and each cursor it
 * opens is closed in a finally block. Most failures are logged under TAG_APP and turned into
 * false, null or a partly filled object, not thrown.
 */
package com.vallevel.tools.userdirectory;

import static com.vallevel.app.CoreConfig.DEBUG;
import static com.vallevel.app.CoreConfig.TAG_APP;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.service.userdirectory.UserData;
import com.vallevel.service.userdirectory.UserDirectoryDeviceAgent;
import com.vallevel.service.userdirectory.UserDirectoryInfos;
import com.vallevel.service.userdirectory.UserDirectoryManager;
import com.vallevel.service.userdirectory.UserDirectoryTables;
import com.vallevel.service.userdirectory.UserStorage;
import com.vallevel.service.userdirectory.UserStorage.Type;

import java.util.ArrayList;

/**
 * User Directory Tools
 */

public class UserDirectoryTools {
    /**
     * Prefix placed before every log message, after the shared TAG_APP tag, so this class's lines
     * can be filtered.
     */
    private static final String TAG = "UserDirectoryTools - ";

    /**
     * ANDing with false keeps this false whatever DEBUG holds, so the logs guarded by LOCAL_DEBUG
     * stay silent; DEBUG-only guards elsewhere in the class still log.
     */
    private static boolean LOCAL_DEBUG = DEBUG & false;

    /**
     * Same text as ServiceType.REMOTE_HANDSET_MANAGEMENT.name(), so either can be compared against
     * a stored service-type string.
     */
    public static final String SERVICETYPE_REMOTE_HANDSET_MANAGEMENT = "REMOTE_HANDSET_MANAGEMENT";

    
    
    
    public static enum UserStatus
    {
        ACTIVE, TERMINATED;
    }

    
    
    
    public static enum ServiceStatus
    {
        PRE_ACTIVATED, JUST_CREATED, ACTIVE, INACTIVE, FROZEN, TODELETE;
    }

    
    
    
    public static enum ServiceType 
    { 
        CALL_LOG, REMOTE_HANDSET_MANAGEMENT, MMS, SMS, SNG, CALENDAR, ADDRESSBOOK, FILER 
    }
    
    
    
    /**
     * Writes the given column/value pairs into the one user row, updating the first existing row
     * or inserting one when the table is empty. The two arrays are paired by index. A repeated
     * field name keeps only its last value: fields {"email","email"} with values {"a","b"} stores
     * "b". Returns true once the write call returns; its row count or URI is not checked.
     */
    public static boolean setFieldsUser(Context context, String[] fields, String[] values)
    {
        if (LOCAL_DEBUG) Log.d(TAG_APP, TAG + "setFieldsUser");
        
        if (context == null) {
            Log.e(TAG_APP, TAG + "setFieldsUser - Error: context is null.");
            return false;
        }
        
        // Empty arrays are rejected before the length comparison, so two empty arrays give false
        // rather than a no-op success.
        if (fields == null || fields.length == 0) {
            Log.e(TAG_APP, TAG + "setFieldsUser - Error: no field.");
            return false;
        }
        
        if (values == null || values.length == 0) {
            Log.e(TAG_APP, TAG + "setFieldsUser - Error: no value.");
            return false;
        }
        
        if (fields.length != values.length) {
            Log.e(TAG_APP, TAG + "setFieldsUser - Error: 'fields' and 'values' parameters are not the same number of items.");
            return false;
        }
        
        //get if we update or add the User data
        Cursor cursor = context.getContentResolver().query(UserDirectoryTables.User.CONTENT_URI, 
                new String[] {"_id"}, null, null, "");

        // The query sits outside the try, so an exception thrown by query itself reaches the
        // caller instead of becoming false.
        try {
            ContentValues value = new ContentValues(fields.length);
            for (int i = 0; i < fields.length; i++) {
                value.put(fields[i], values[i]);
            }
            
            //if user exist, update it or insert
            if (cursor != null && cursor.moveToFirst())
            {
                // Only the first row's _id is used, so if several user rows existed only that one
                // would change.
                String id = cursor.getString(0);
                context.getContentResolver().update(UserDirectoryTables.User.CONTENT_URI, value, "_id=?",
                        new String[] { id });
            }
            else {
                context.getContentResolver().insert(UserDirectoryTables.User.CONTENT_URI, value);
            }
            
            return true;
        }
        catch (Exception e)
        {
            Log.e(TAG_APP, TAG + "setFieldsUser - an error occured: " + e);
        }
        finally {
            // The cursor is closed whether the write succeeded, threw or the table was empty.
            if (cursor != null) cursor.close();
        }

        return false;
    }

    
    
    /**
     * Builds one UserDirectoryDeviceAgent per row of the device-agent table. The result has three
     * cases: a filled list when rows exist, null when the cursor has no rows, and an empty list
     * when the cursor itself is null or the first read fails. Callers must handle both null and
     * empty. The context is not null-checked.
     */
    public static ArrayList<UserDirectoryDeviceAgent> getDeviceAgentList(Context context)
    {
        ArrayList<UserDirectoryDeviceAgent> result = new ArrayList<UserDirectoryDeviceAgent>();
        
        Cursor cursor = context.getContentResolver().query(
                UserDirectoryTables.DeviceAgents.CONTENT_URI, null, null, null, null);

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        UserDirectoryDeviceAgent infos = new UserDirectoryDeviceAgent();
                        // Label
                        infos._label = cursor.getString(1);
                        infos._deviceId = cursor.getString(2);
                        infos._appId = cursor.getString(3);
                        infos._deviceType = cursor.getString(4);
                        infos._addressToken = cursor.getString(5);
                        infos._addressTokenStatus = cursor.getString(6);
                        infos._addressMsisdn = cursor.getString(7);
                        infos._addressMsisdnStatus = cursor.getString(8);
                        infos._addressPreference = cursor.getString(9);
                        infos._physicalDeviceUri = cursor.getString(10);
                        // Index 11 is not read; the values from index 12 onward fill the
                        // current-device flag, last sync date and icon URL, which getDeviceAgent
                        // leaves unset.
                        infos._currentdevice = cursor.getInt(12);
                        infos._deviceType = cursor.getString(4);
                        infos._lastsyncdate = cursor.getString(13);
                        infos._iconurl = cursor.getString(14);
                        result.add(infos);

                    } while (cursor.moveToNext());
                }
                else {
                    if (LOCAL_DEBUG) Log.d(TAG_APP, TAG + "getStorage - no entry.");
                    // Replacing the list with null is what lets callers tell "no agents" from a
                    // failed or null cursor.
                    result = null;
                }
            }
        }
        catch (Exception e)
        {
            // An exception part way through keeps the agents already added, so the returned list
            // may be partial.
            Log.e(TAG_APP, TAG + "getStorage - an error occured: " + e);
        }
        finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }
    
    /**
     * Looks up the agent row matching both deviceId and appId and maps only columns 1 to 10, so
     * the current-device flag, sync date and icon URL stay at their defaults. Returns null when
     * either id is empty, no row matches or reading fails; only the first match is used.
     */
    public static UserDirectoryDeviceAgent getDeviceAgent(Context context, String deviceId, String appId)
    {
        UserDirectoryDeviceAgent result = null;
        if (TextUtils.isEmpty(deviceId)) {
            Log.e(TAG_APP, TAG + "getDeviceAgent - Error: no DeviceId.");
            return result;
        }
        if (TextUtils.isEmpty(appId)) {
            Log.e(TAG_APP, TAG + "getDeviceAgent - Error: no AppId.");
            return result;
        }
        // The ids are passed as selection arguments bound to the two placeholders, in that order,
        // rather than concatenated into the SQL.
        Cursor cursor = context.getContentResolver().query(
                UserDirectoryTables.DeviceAgents.CONTENT_URI, null, "deviceid=? AND appid=?", new String[] { deviceId, appId }, "");

        try {
            
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    UserDirectoryDeviceAgent infos = new UserDirectoryDeviceAgent();
                    // Label
                    infos._label = cursor.getString(1);
                    infos._deviceId = cursor.getString(2);
                    infos._appId = cursor.getString(3);
                    infos._deviceType = cursor.getString(4);
                    infos._addressToken = cursor.getString(5);
                    infos._addressTokenStatus = cursor.getString(6);
                    infos._addressMsisdn = cursor.getString(7);
                    infos._addressMsisdnStatus = cursor.getString(8);
                    infos._addressPreference = cursor.getString(9);
                    infos._physicalDeviceUri = cursor.getString(10);
                    result = infos;

                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG_APP, TAG + "getDeviceAgent - an error occured: " + e);
        }
        finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }


   
    public static String extractDeviceAgentId(String uri)
    {
        String deviceAgentId = null;
        if (uri != null) {
            Uri physicalDeviceUri = Uri.parse(uri);
            if (physicalDeviceUri != null ) {
                //the device agent id is the last path segment
                deviceAgentId = physicalDeviceUri.getLastPathSegment();
                if (LOCAL_DEBUG) Log.d(TAG_APP, TAG + "extractDeviceAgentId - device agent id=" + deviceAgentId);
            }
            else {
                Log.e(TAG_APP, TAG + "extractDeviceAgentId - device uri is null");
            }
        }
        else {
            Log.e(TAG_APP, TAG + "extractDeviceAgentId - physical device uri is null");
        }

        return deviceAgentId;
    }
    
  
    /**
     * Fetches only the physicaldeviceuri column for the deviceId/appId pair; the value can be
     * passed to extractDeviceAgentId. Unlike getDeviceAgent, the query runs inside the try, so a
     * provider exception is logged and null returned.
     */
    public static String getDeviceAgentUrl(Context context, String deviceId, String appId)
    {
        String physicalDeviceUri = null;
        if (TextUtils.isEmpty(deviceId)) {
            Log.e(TAG_APP, TAG + "getDeviceAgentUrl - Error: no DeviceId.");
            return physicalDeviceUri;
        }
        if (TextUtils.isEmpty(appId)) {
            Log.e(TAG_APP, TAG + "getDeviceAgentUrl - Error: no AppId.");
            return physicalDeviceUri;
        }
        
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(UserDirectoryTables.DeviceAgents.CONTENT_URI,
                    new String[] { "physicaldeviceuri" }, "deviceid=? AND appid=?", new String[] { deviceId, appId }, "");
            
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    physicalDeviceUri = cursor.getString(0);
                }
            }
            
        } catch(Exception e) {
            Log.e(TAG_APP, TAG + "getDeviceAgentUrl - an error occured: " + e);
        }finally {
            if (cursor != null) cursor.close();
        }
        return physicalDeviceUri;
    }



    /**
     * Reads the first user row into a fresh UserDirectoryInfos. Null is returned only for a null
     * context; an empty table or read failure still returns the object with whatever fields were
     * filled before that point.
     */
    public static UserDirectoryInfos getUserInfos(Context context)
    {
        if (LOCAL_DEBUG) Log.d(TAG_APP, TAG + "getUserInfos");
        
        if (context == null) {
            Log.e(TAG_APP, TAG + "getUserInfos - Error: context is null.");
            return null;
        }
        
        UserDirectoryInfos infos = new UserDirectoryInfos();
        // No projection is given, so all columns come back and the fixed indexes below depend on
        // the table's column order.
        Cursor cursor = context.getContentResolver().query(UserDirectoryTables.User.CONTENT_URI, null, null, null, "");

        try {
            if (cursor != null)
                if (cursor.moveToFirst()) {
                    // Boolean.parseBoolean yields true only for the text "true" (any case); null
                    // or any other text yields false.
                    infos._blackListed = Boolean.parseBoolean(cursor.getString(1));
                    infos._cosId = cursor.getInt(2);
                    infos._userStatus = cursor.getString(6);
                    infos._email = cursor.getString(8);
                    infos._firstName = cursor.getString(10);
                    infos._lastName = cursor.getString(12);
                    infos._middleName = cursor.getString(11);
                    infos._locale = cursor.getString(13);
                    infos._etag = cursor.getString(9);
                    infos._featureType = cursor.getInt(3);
                    infos._syncStatus = cursor.getInt(4);
                    infos._userClassStatus = cursor.getInt(5);
                    infos._deviceKey = cursor.getString(7);
                    infos._etagDeviceAgentList = cursor.getString(14);

                    int auth = cursor.getInt(15);
                    if (LOCAL_DEBUG) Log.v(TAG_APP, TAG + "getUserInfos - auth = " + auth);
                    // The stored integer is used as an ordinal of AuthenticationState. A value
                    // outside the enum's range throws ArrayIndexOutOfBoundsException, which the
                    // catch logs, leaving _authenticationState unset while the other fields are
                    // already filled.
                    infos._authenticationState = UserDirectoryManager.AuthenticationState.values()[auth];
                }
                else {
                    if (DEBUG) Log.d(TAG_APP, TAG + "getUserInfos - no entry.");
                }
        }
        catch (Exception e)
        {
            Log.e(TAG_APP, TAG + "getUserInfos - an error occured: " + e);
        }
        finally {
            if (cursor != null) cursor.close();
        }
        return infos;
    }



    
    /**
     * Upserts an agent keyed by deviceId and appId: tries an update first and inserts only when no
     * row matched. Returns true after any attempt once both arguments are non-null; the insert
     * result is not checked, and provider exceptions propagate because there is no try block.
     */
    public static boolean setDeviceAgents(Context context, UserDirectoryDeviceAgent deviceAgent)
    {
        if (context == null) {
            Log.e(TAG_APP, TAG + "setDeviceAgents - Error: context is null.");
            return false;
        }
        if (deviceAgent == null) {
            Log.e(TAG_APP, TAG + "setDeviceAgents - Error: deviceagent is null.");
            return false;
        }
        
        ContentValues value = new ContentValues(10);
        value.put("label", deviceAgent._label);
        value.put("deviceid", deviceAgent._deviceId);
        value.put("appid", deviceAgent._appId);
        value.put("devicetype", deviceAgent._deviceType);
        value.put("addresstoken", deviceAgent._addressToken);
        value.put("addresstokenstatus", deviceAgent._addressTokenStatus);
        value.put("addressmsisdn", deviceAgent._addressMsisdn);
        value.put("addressmsisdnstatus", deviceAgent._addressMsisdnStatus);
        value.put("addresspreference", deviceAgent._addressPreference);
        
        // The update deliberately omits physicaldeviceuri, so an existing row keeps its stored URI
        // and the agent's status and preference fields overwrite the stored ones.
        int update = context.getContentResolver().update(UserDirectoryTables.DeviceAgents.CONTENT_URI, value, "deviceid=? AND appid=?",
                new String[] { deviceAgent._deviceId, deviceAgent._appId });
        if (update == 0) {
            if (LOCAL_DEBUG) Log.d(TAG_APP, TAG + "setDeviceAgents - update failed, so insert new DeviceAgent.");
            //if update failed then insert
            value.put("physicaldeviceuri", deviceAgent._physicalDeviceUri);
            //setup preference to default
            value.put("addresstokenstatus", "0");
            // These puts replace the values set above, so a newly inserted agent always starts
            // with status and preference "0" whatever deviceAgent carried.
            value.put("addressmsisdnstatus", "0");
            value.put("addresspreference", "0");
            context.getContentResolver().insert(UserDirectoryTables.DeviceAgents.CONTENT_URI, value);
        }
        
        return true;
    }

    
    

    /**
     * Deletes all rows of the storage table.
     * 
     * @param context
     * @return always null
     */
    public static UserStorage cleanStorage(Context context)
    {
        // The delete has no selection, so every storage row is removed; the deleted-row count is
        // discarded.
        if (LOCAL_DEBUG) Log.d(TAG_APP, TAG + "cleanStorage");
        UserStorage infos = null;

        if (context == null) {
            Log.e(TAG_APP, TAG + "cleanStorage - Error: context is null.");
            return infos;
        }

        context.getContentResolver().delete(UserDirectoryTables.Storage.CONTENT_URI, null, null);

        return infos;
    }

    
    
    /**
     * Rebuilds the storage summary from every storage row. The row with type 2 supplies the
     * totals, and every other row becomes a UserData entry with its used space, item count and
     * mapped type. For rows (type 2, available 1000, used 400) and (type 4, used 50, number 12),
     * the result has _availableSpace 1000, _usedSpace 400 and one CONTACT entry with _usedSpace 50
     * and _number 12. Returns null for a null context, a null cursor or no rows.
     */
    public static UserStorage getStorage(Context context)
    {
        if (LOCAL_DEBUG) Log.d(TAG_APP, TAG + "getStorage");
        UserStorage infos = null;

        if (context == null) {
            Log.e(TAG_APP, TAG + "getStorage - Error: context is null.");
            return infos;
        }
        // Columns are read by position: 1 is the type code, 2 available space, 3 used space and 4
        // the item count.
        int type = 0;
        Cursor cursor = context.getContentResolver().query(UserDirectoryTables.Storage.CONTENT_URI, null, null, null, "");

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    infos = new UserStorage();
                    do {
                        type = cursor.getInt(1);

                        long usedSpace = cursor.getLong(3);
                        long availableSpace = cursor.getLong(2);
                        long number = cursor.getLong(4);
                        //total storage data is identified by type == 2
                        if (type != 2) {
                            UserData storageInfo = new UserData();
                            storageInfo._number = number;
                            storageInfo._type = getStorageType(type);
                            storageInfo._usedSpace = usedSpace;
                            infos._datas.add(storageInfo);
                        }
                        else {
                            // Available space is kept only from the type-2 row; for other rows it
                            // is read but not stored. If several type-2 rows exist, the last one
                            // wins.
                            infos._availableSpace = availableSpace;
                            infos._usedSpace = usedSpace;
                        }
                    } while (cursor.moveToNext());

                }
                else {
                    if (DEBUG) Log.d(TAG_APP, TAG + "getStorage - no entry.");
                }
            }
        }
        catch (Exception e)
        {
            // An exception mid-loop leaves the entries already added in infos, so the caller may
            // receive a partial summary.
            Log.e(TAG_APP, TAG + "getStorage - an error occured: " + e);
        }
        finally {
            if (cursor != null) cursor.close();
        }
        return infos;
    }

    /**
     * Maps a storage type code from the table to a UserStorage.Type. Each recognised code is a
     * single power of two from 2 to 8192.
     */
    public static Type getStorageType (int service)
    {
        // ALL is both the result for code 2 and the fallback, so an unrecognised code such as 6 or
        // 0 is logged and also returns ALL; callers cannot tell it from a genuine type-2 row by
        // the return value alone.
        Type type = Type.ALL;
        switch (service){
            case 2: type = Type.ALL;
                break;
            case 4: type = Type.CONTACT;
                break;
            case 8: type = Type.EVENT;
                break;
            case 16 : type = Type.AUDIO;
                break;
            case 32: type = Type.IMAGE;
                break;
            case 64 : type = Type.VIDEO;
                break;
            case 128 : type = Type.TRASH;
                break;
            case 256 : type = Type.DOC;
                break;
            case 512 : type = Type.MULTIMEDIA;
                break;
            case 1024 : type = Type.SMS;
                break;
            case 2048 : type = Type.MMS;
                break;
            case 4096 : type = Type.CALLLOG;
                break;
            case 8192:  type = Type.CONTACT_NO_ACCOUNT;
                break;
            default : 
                Log.e(TAG_APP, TAG + "getStorageType - error, type not recognize: type = " + service);
                break;
        }
        return type;
    }

}
