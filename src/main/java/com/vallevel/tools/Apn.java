/*
 * Maps one row of the telephony carriers content provider onto public fields, one per column of
 * APN_PROJECTION. load reads the row whose id is mId, loadCurrent first reads the preferred APN
 * key and then that row, and save inserts a new row when mId is 0 or below or otherwise updates
 * the row by id, storing the new id after an insert. setSelectedApn marks a row as the preferred
 * APN, either by a given id or by finding a current=1 row with this object's apn name and proxy.
 * Provider calls go through mContext, so objects must be built with Apn(Context) first.
 */
package com.vallevel.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.vallevel.app.CoreConfig;

/**
 * 
 * Wrapper around a APN provider
 *
 * @see "content://telephony/carriers/"
 */
public class Apn implements BaseColumns {
    
	private static final String TAG = "Apn - ";
	private static boolean LOCAL_DEBUG= CoreConfig.DEBUG & false;
	
	/**
	 * fillData reads these columns by position, _ID first and current last, so any column added or
	 * moved here must be added or moved there too.
	 */
	private static final String[] APN_PROJECTION = new String[] {
        BaseColumns._ID,
        "name",
        "numeric",
        "mcc",
        "mnc",
        "apn",
        "user",
        "server",
        "password",
        "proxy",
        "port",
        "mmsproxy",
        "mmsport",
        "mmsc",
        "type",
        "current"
    };
	
    /**
     * Keys used when writing in save; they match the projection entries apart from _ID.
     */
    private static final String APN_NAME    		= "name";
    private static final String APN_NUMERIC		= "numeric";
    private static final String APN_MCC  			= "mcc";
    private static final String APN_MNC   		= "mnc";
    private static final String APN_APN    		= "apn";
    private static final String APN_USER 			= "user";
    private static final String APN_SERVER 		= "server";
    private static final String APN_PASSWORD 		= "password";
    private static final String APN_PROXY 		= "proxy";
    private static final String APN_PORT 			= "port";
    private static final String APN_MMSPROXY 		= "mmsproxy";
    private static final String APN_MMSPORT 		= "mmsport";
    private static final String APN_MMSC 			= "mmsc";
    private static final String APN_TYPE 			= "type";
    private static final String APN_CURRENT 		= "current";
	
    /**
     * Base carriers URI; a single row is addressed by appending its id, as in carriers/42.
     */
    private static Uri CONTENT_URI = Uri.parse("content://telephony/carriers");
    /**
     * Single-row view of the preferred APN; it is read for its _ID and written through an apn_id
     * value.
     */
    private static final String PREFERRED_APN_URI = "content://telephony/carriers/preferapn";
    private static final Uri PREFERAPN_URI = Uri.parse(PREFERRED_APN_URI);
	
    /**
     * Starts at -1; save treats any value of 0 or below as not yet stored and inserts instead of
     * updating.
     */
    public long mId;
    public String mName;
    public String mNumeric;
    public String mMcc;
    public String mMnc;
    public String mApn;
    public String mUser;
    public String mServer;
    public String mPassword;
    public String mProxy;
    public String mPort;
    public String mMmsproxy;
    public String mMmsport;
    public String mMmsc;
    public String mType;
    public boolean mbCurrent;
    
    /**
     * Needed by every method that queries or writes the provider.
     */
    public Context mContext;
    
    public Apn() {
    	mId = -1;
    }
    
    public Apn( Context context ) {
    	this();
    	mContext = context;
    }
    
    public boolean isCurrent() {
    	return mbCurrent;
    }
    
    /**
     * Returns -1 when no preferred APN is set or the query returns no cursor.
     */
    private long getSelectedApnKey() {
        long key = -1;
        Cursor c = mContext.getContentResolver().query(PREFERAPN_URI,
                new String[] { BaseColumns._ID }, null, null, null);
        if (c == null) {
            return key;
        }
        if (c.getCount() > 0) { // Only if an APN has been selected
            c.moveToFirst();
            key = c.getLong(0);
        }
        
        c.close();
        return key;
    }
    
    /**
     * Looks up the row id by apn name, plus proxy when set, among rows with current=1, and makes
     * it the preferred APN; returns false if no row matches or the preferred write fails.
     */
    public boolean setSelectedApn() {
        boolean bRet = false;

        String where = null;
        String[] selectionArgs = null;
        // With mProxy null the proxy column is not filtered, so any proxy value matches; a
        // non-null mProxy must match exactly.
        if (mProxy == null) {
            where = "apn=? AND current=1";
        	selectionArgs = new String[] { mApn };
        } else {
            where = "apn=? AND proxy=? AND current=1";
        	selectionArgs = new String[] { mApn, mProxy };
        }
        
        Cursor c = mContext.getContentResolver().query(CONTENT_URI,
                new String[] { BaseColumns._ID }, where, selectionArgs, null);
        if (c != null) {
            // When several rows match, only the first one returned is used.
            if (c.moveToFirst()) {
                bRet = setSelectedApn( c.getLong(0));
            }
            c.close();
        }

        if (LOCAL_DEBUG) {
    		Log.d(CoreConfig.TAG_APP, TAG + "setSelectedApn - APN = " + mApn + " - proxy = " + mProxy + " - result = " + bRet);
    	}
        
        return bRet;
    }
    
    /**
     * Writes apn_id to the preferapn URI with no selection; success means exactly one row was
     * reported updated, so a count of 0 or 2 both give false.
     */
    public boolean setSelectedApn(long key) {
        ContentValues values = new ContentValues(1);
        values.put("apn_id", key);
        return (mContext.getContentResolver().update(PREFERAPN_URI, values, null, null) == 1);
    }
    
	/**
	 * Fills this object from the preferred APN in two queries: the key from getSelectedApnKey,
	 * then the carriers row with that id that also has current=1. Returns false and leaves the
	 * fields untouched when there is no context, no preferred key or no matching row.
	 */
	public boolean loadCurrent() {
		boolean bRet = false;
		
		if (null == mContext) {
			if (LOCAL_DEBUG) {
				Log.e(CoreConfig.TAG_APP, TAG + "loadCurrent invalid context");
			}
			return false;
		}
		
        // Look up the preferred APN key first
        long currentApnKey = getSelectedApnKey();
        // -1 is the value getSelectedApnKey returns when there is nothing to read.
        if (currentApnKey == -1) {
        	Log.e(CoreConfig.TAG_APP, TAG + "loadCurrent invalid default apn");
			return false;
        }
		
		Cursor cursor = mContext.getContentResolver().query(
				Uri.withAppendedPath(CONTENT_URI, Long.toString(currentApnKey)),
				APN_PROJECTION,
				APN_CURRENT + "=" + 1,
				null,
				null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					fillData(cursor);
					
					// We update the status of new object
					mbCurrent = true;

					bRet = true;
				}
			} finally {
				cursor.close();
			}
		}

		return bRet;
	}

	/**
	 * Reloads every field from the carriers row whose id is mId; returns false when there is no
	 * context or no such row, and the fields then keep their old values.
	 */
	public boolean load() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "loadCurrent");
		}
		
		boolean bRet = false;

		if (null == mContext) {
			Log.e(CoreConfig.TAG_APP, TAG + "loadCurrent invalid context");
			return bRet;
		}

		Cursor cursor = mContext.getContentResolver().query(
				Uri.withAppendedPath(CONTENT_URI, Long.toString(mId)),
				APN_PROJECTION,
				null,
				null,
				null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					fillData(cursor);
					bRet = true;
				}
			} finally {
				cursor.close();
			}
		}

		return bRet;
	}

	public boolean save() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "save");
		}
		
		boolean bRet = false;
		
		if (null == mContext) {
			Log.e(CoreConfig.TAG_APP, TAG + "loadCurrent invalid context");
			return bRet;
		}
		
        // Every field is written, so a null field clears its column on update.
        ContentValues values = new ContentValues(14);
		
        values.put(APN_NAME, mName);
        values.put(APN_NUMERIC, mNumeric);
        values.put(APN_MCC, mMcc);
        values.put(APN_MNC, mMnc);
        values.put(APN_APN, mApn);
        values.put(APN_USER, mUser);
        values.put(APN_SERVER, mServer);
        values.put(APN_PASSWORD, mPassword);
        values.put(APN_PROXY, mProxy);
        values.put(APN_PORT, mPort);
        values.put(APN_MMSPROXY, mMmsproxy);
        values.put(APN_MMSPORT, mMmsport);
        values.put(APN_MMSC, mMmsc);
        values.put(APN_TYPE, mType);
        values.put(APN_CURRENT, mbCurrent);
        
        // After an insert, the new id is taken from the last path segment of the returned URI, for
        // example .../carriers/57 gives 57, so a later save updates that row.
        if (mId <= 0) {
        	// we insert a new object
            Uri uri = mContext.getContentResolver().insert(CONTENT_URI, values);
            if (uri == null) {
                if (CoreConfig.DEBUG) {
                    Log.e(CoreConfig.TAG_APP, TAG + "loadCurrent failed to update apn id " + mId + "name " + mName);
                }
            } else {
            	mId = Long.parseLong(uri.getLastPathSegment());
            	bRet = true;
            }
        } else {
	        // we update an existing object
	        if (mContext.getContentResolver().update(Uri.withAppendedPath(CONTENT_URI, Long.toString(mId)),
				        values,
				        null,
				        null) <= 0) {
	            if (CoreConfig.DEBUG) {
	                Log.e(CoreConfig.TAG_APP, TAG + "loadCurrent failed to update apn id " + mId + "name " + mName);
	            }
	        } else {
	        	bRet = true;
	        }
        }
			
		return bRet;
	}

	/**
	 * Reads columns with a running index in APN_PROJECTION order; each read advances i by one, so
	 * the sixteen reads line up with the sixteen columns.
	 */
	private void fillData(Cursor cursor) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "fillData");
		}
		
		int i = 0;
		mId = cursor.getInt(i++);
		mName = cursor.getString(i++);
		mNumeric = cursor.getString(i++);
		mMcc = cursor.getString(i++);
		mMnc = cursor.getString(i++);
		mApn = cursor.getString(i++);
		mUser = cursor.getString(i++);
		mServer = cursor.getString(i++);
		mPassword = cursor.getString(i++);
		mProxy = cursor.getString(i++);
		mPort = cursor.getString(i++);
		mMmsproxy = cursor.getString(i++);
		mMmsport = cursor.getString(i++);
		mMmsc = cursor.getString(i++);
		mType = cursor.getString(i++);
		
		// Only the value 1 counts as current; 0 or any other value gives false.
		if (cursor.getInt(i++) == 1) {
			mbCurrent = true;
		} else {
			mbCurrent = false;
		}
	}
	
}
