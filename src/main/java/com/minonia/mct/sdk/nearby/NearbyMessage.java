/*
 * Holds the values of one nearby transfer message, stored through the keyed setters inherited from
 * NpValues, plus a role kept in its own field. A message made with a role starts with counter 0,
 * while one built from JSON is always given the remote role. getMsgAsContentValues turns the
 * values into a row of the nearbyrec table, and updateMsgFromDB reads the row for the current role
 * back through the same setters, so the two must list the same columns. Booleans travel as the
 * strings "true" and "false", and negative ports are left out of the row.
 */
package com.minonia.mct.sdk.nearby;

import android.content.ContentValues;
import android.database.Cursor;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.p2p.containers.NpValues;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearby message values, with the local or remote role they belong to,
 * that can be stored in and restored from the database.
 */
public class NearbyMessage extends NpValues {

    public static final String TAG = "NearbyMessage";

    /**
     * Table whose rows come from getMsgAsContentValues and are read back by updateMsgFromDB.
     */
    public static final String TABLE_NEARBY_RECORDS = "nearbyrec";
    
    /**
     * The role column is named "origin" in the database even though the constant is CT_ROLE.
     */
    public static final String CT_ROLE = "origin";
    public static final String CT_MESSAGE_COUNTER = "CT_MESSAGE_COUNTER";
    public static final String CT_INITIAL_SSID = "CT_INITIAL_SSID";
    public static final String CT_SSID = "CT_SSID";
    public static final String CT_INITIAL_IP_ADDRESS = "CT_INITIAL_IP_ADDRESS";
    public static final String CT_IP_ADDRESS = "CT_IP_ADDRESS";
    public static final String CT_INITIAL_PORT = "CT_INITIAL_PORT";
    public static final String CT_PORT = "CT_PORT";
    public static final String CT_INITIAL_SESSION_ID = "CT_INITIAL_SESSION_ID";
    public static final String CT_SESSION_ID = "CT_SESSION_ID";
    public static final String CT_OTHER_SESSION_ID = "CT_OTHER_SESSION_ID";
    public static final String CT_TRANSFER_PAUSED_STATE = "CT_TRANSFER_PAUSED_STATE";
    public static final String CT_APPLICATION_STATE = "CT_APPLICATION_STATE";
    public static final String CT_TRANSFER_TYPE = "CT_TRANSFER_TYPE";

    /**
     * Boolean fields are stored as these strings; reading compares without case, so any other
     * value, or null, counts as false.
     */
    public static final String DB_TRUE = "true";
    public static final String DB_FALSE = "false";
    
    // role's values
    final static public String CT_ROLE_LOCAL = "local";
    final static public String CT_ROLE_REMOTE = "remote";

    // messages names
	public static final String CT_SOURCE_MESSAGE = "source";
	public static final String CT_TARGET_MESSAGE = "target";
    
    // use Android DB specific schema
    public static final String CREATE_NEARBY_RECORDS_SCHEMA = "CREATE TABLE IF NOT EXISTS " + TABLE_NEARBY_RECORDS + " (" +
    										CT_ROLE        						+ " VARCHAR PRIMARY KEY, "	         +
    										CT_MESSAGE_COUNTER					+ " INTEGER, " 				         +
    										CT_INITIAL_SSID						+ " VARCHAR, "	 			         + 
    										CT_SSID								+ " VARCHAR, "	 			         +
    										CT_INITIAL_IP_ADDRESS				+ " VARCHAR, "				         +
    										CT_IP_ADDRESS						+ " VARCHAR, " 	 			         +
    										CT_INITIAL_PORT						+ " INTEGER, "				         +
    										CT_PORT								+ " INTEGER, "				         +
    										CT_INITIAL_SESSION_ID				+ " VARCHAR, "				         +
    										CT_SESSION_ID						+ " VARCHAR, "				         +
    										CT_OTHER_SESSION_ID					+ " VARCHAR, "				         +
    										CT_TRANSFER_PAUSED_STATE			+ " VARCHAR, " 				         +
    										CT_APPLICATION_STATE     			+ " VARCHAR, "				         +
    										CT_TRANSFER_TYPE     				+ " VARCHAR" 				              +
    										")";

	// field names of a source message; the role comes first.
    public static final String[] SOURCE_MSG_NAMES = {
    	NearbyMessage.CT_ROLE, 					
    	NearbyMessage.CT_MESSAGE_COUNTER,
    	NearbyMessage.CT_INITIAL_SSID,
    	NearbyMessage.CT_IP_ADDRESS,
    	NearbyMessage.CT_TRANSFER_PAUSED_STATE,
    	NearbyMessage.CT_SSID,
    	NearbyMessage.CT_SESSION_ID,
		NearbyMessage.CT_APPLICATION_STATE,
		NearbyMessage.CT_OTHER_SESSION_ID,
		NearbyMessage.CT_PORT,
		NearbyMessage.CT_TRANSFER_TYPE, 
    };
    
    /**
     * Nine names against the source list's eleven: the target list has no IP address or port, and
     * neither list has the initial IP address, initial port or initial session id.
     */
    public static final String[] TARGET_MSG_NAMES = {
    	NearbyMessage.CT_ROLE, 					
    	NearbyMessage.CT_MESSAGE_COUNTER,
		NearbyMessage.CT_INITIAL_SSID,
    	NearbyMessage.CT_SSID,
		NearbyMessage.CT_SESSION_ID,
		NearbyMessage.CT_TRANSFER_PAUSED_STATE,
		NearbyMessage.CT_OTHER_SESSION_ID,
		NearbyMessage.CT_APPLICATION_STATE,
		NearbyMessage.CT_TRANSFER_TYPE, 
	};
	
    /**
     * Kept only in memory: it is neither written to the row by getMsgAsContentValues nor read back
     * by updateMsgFromDB.
     */
    private String myEkey; 
    /**
     * Held apart from the keyed values; getMsgAsContentValues writes it into the role column and
     * updateMsgFromDB uses it to choose the row.
     */
    private String myRole; 
    
    public NearbyMessage(String role) {
        super();
        myRole = role;
        // Only this constructor resets the counter; the JSON constructor keeps whatever the
        // superclass read.
        setCtMessageCounter(0);
    }

    public NearbyMessage(JSONObject jsonMsg) throws JSONException {
        super(jsonMsg);
        // Every message built from JSON is treated as remote, whatever the JSON holds.
        this.myRole = NearbyMessage.CT_ROLE_REMOTE;
    }

	public String getCtRole() {
        return myRole;
    }

    public void setCtRole(String role) {
        this.myRole = role;
    }

    public String getMyEkey() {
        return myEkey;
    }

    public void setMyEkey(String eky) {
        this.myEkey = eky;
    }
    
    public int getCtMessageCounter() {
        return getIntValue(CT_MESSAGE_COUNTER);
    }
    
    public void setCtMessageCounter(int counter) {
        setIntValue(CT_MESSAGE_COUNTER, counter);
    }
    
    public String getCtInitialSsid() {
		return getStringValue(CT_INITIAL_SSID);
	}

    public void setCtInitialSsid(String ssid) {
		setStringValue(CT_INITIAL_SSID, ssid);
	}

    public String getCtSsid() {
		return getStringValue(CT_SSID);
	}

    public void setCtSsid(String ssid) {
		setStringValue(CT_SSID, ssid);
	}

    public String getCtInitialIpAddress() {
		return getStringValue(CT_INITIAL_IP_ADDRESS);
	}

    public void setCtInitialIpAddress(String ipAddress) {
		setStringValue(CT_INITIAL_IP_ADDRESS, ipAddress);
	}
    
    public String getCtIpAddress() {
		return getStringValue(CT_IP_ADDRESS);
	}

    public void setCtIpAddress(String ipAddress) {
		setStringValue(CT_IP_ADDRESS, ipAddress);
	}

    public int getCtInitialPort() {
		return getIntValue(CT_INITIAL_PORT);
	}

    public void setCtInitialPort(int port) {
		setIntValue(CT_INITIAL_PORT, port);
	}

    public int getCtPort() {
		return getIntValue(CT_PORT);
	}

    public void setCtPort(int port) {
		setIntValue(CT_PORT, port);
	}

    public String getCtInitialSessionId() {
		return getStringValue(CT_INITIAL_SESSION_ID);
	}

    public void setCtInitialSessionId(String sessionId) {
		setStringValue(CT_INITIAL_SESSION_ID, sessionId);
	}

    public String getCtSessionId() {
		return getStringValue(CT_SESSION_ID);
	}

    public void setCtSessionId(String sessionId) {
		setStringValue(CT_SESSION_ID, sessionId);
	}

    public String getCtOtherSessionId() {
		return getStringValue(CT_OTHER_SESSION_ID);
	}

    public void setCtOtherSessionId(String sessionId) {
		setStringValue(CT_OTHER_SESSION_ID, sessionId);
	}

    public boolean getCtTransferPausedState() {
		// For example a stored "TRUE" reads as true, while "yes" or a missing value reads as
		// false.
		return DB_TRUE.equalsIgnoreCase( getStringValue(CT_TRANSFER_PAUSED_STATE) );
	}

    public void setCtTransferPausedState(boolean paused) {
		setStringValue(CT_TRANSFER_PAUSED_STATE, paused ? DB_TRUE : DB_FALSE);
	}

    public boolean getCtApplicationState() {
		return DB_TRUE.equalsIgnoreCase( getStringValue(CT_APPLICATION_STATE ));
	}

    public void setCtApplicationState(boolean state) {
		setStringValue(CT_APPLICATION_STATE, state ? DB_TRUE : DB_FALSE);
	}
    
    public String getCtTransferType() {
		return getStringValue(CT_TRANSFER_TYPE);
	}

    public void setCtTransferType(String type) {
		setStringValue(CT_TRANSFER_TYPE, type);
	}
    
    /**
     * Builds one row for the nearby records table with a key per column; the role value fills the
     * primary-key column, so each role maps to its own row.
     */
    public ContentValues getMsgAsContentValues() {
        ContentValues values = new ContentValues();

        values.put( CT_ROLE, 					getCtRole());
        values.put( CT_MESSAGE_COUNTER,			getCtMessageCounter() );
        values.put( NearbyMessage.CT_INITIAL_SSID,  	getCtInitialSsid());
        values.put( NearbyMessage.CT_SSID, 	      	getCtSsid());
        values.put( NearbyMessage.CT_INITIAL_IP_ADDRESS,getCtInitialIpAddress());
        values.put( CT_IP_ADDRESS,	       			getCtIpAddress());
        // ports are only stored when not negative
        final int ctInitialPort = getCtInitialPort();
        // Negative ports are left out, so the column is absent from the values; for example -1 is
        // skipped while 0 is stored.
        if (ctInitialPort >= 0)
        	values.put( CT_INITIAL_PORT,     			ctInitialPort );
        final int ctPort = getCtPort();
        if (ctPort >= 0)
        	values.put( CT_PORT,     					ctPort );
        values.put( CT_INITIAL_SESSION_ID,			getCtInitialSessionId());
        values.put( CT_SESSION_ID,     				getCtSessionId() );
        values.put( CT_OTHER_SESSION_ID,			getCtOtherSessionId());
        // Booleans are written back as "true" or "false", so a value read in another case is
        // normalised, e.g. "TRUE" becomes "true".
        values.put( CT_TRANSFER_PAUSED_STATE,		getCtTransferPausedState()? DB_TRUE : DB_FALSE);
        values.put( CT_APPLICATION_STATE, 			getCtApplicationState() ? DB_TRUE : DB_FALSE);
        values.put( CT_TRANSFER_TYPE,				getCtTransferType() );

        return values;
    }
    
    /**
     * Reloads this message's values from the stored record for its role.
     * @param db the database holding the nearby records
     */
    public void updateMsgFromDB(DB db) {
        // The cursor is chosen by the current role, which must be set before calling.
        Cursor cursor = db.getMessageCursor(getCtRole());
        // With no cursor the message keeps all its current values and only a debug line is logged.
        if (cursor == null) {
        	Mct.getInstance().getLog().d(TAG, "no matching in db for role=%s", getCtRole());
        }
        else {
        	// moveToFirst returns false on an empty result, so a missing row also leaves the
        	// values unchanged.
        	if (cursor.moveToFirst() && cursor.getCount() > 0) {
	        	// The role is overwritten with the stored value, followed by every other column
	        	// through the same setters used when writing.
	        	setCtRole(cursor.getString(cursor.getColumnIndex(NearbyMessage.CT_ROLE)));
	        	setCtMessageCounter(cursor.getInt(cursor.getColumnIndex(NearbyMessage.CT_MESSAGE_COUNTER)));
	        	setCtInitialSsid(cursor.getString(cursor.getColumnIndex(NearbyMessage.CT_INITIAL_SSID)));
	        	setCtSsid(cursor.getString(cursor.getColumnIndex(NearbyMessage.CT_SSID)));
	        	setCtInitialIpAddress(cursor.getString(cursor.getColumnIndex(NearbyMessage.CT_INITIAL_IP_ADDRESS)));
	        	setCtIpAddress(cursor.getString(cursor.getColumnIndex(NearbyMessage.CT_IP_ADDRESS)));
	        	setCtInitialPort(cursor.getInt(cursor.getColumnIndex(NearbyMessage.CT_INITIAL_PORT)));
	        	setCtPort(cursor.getInt(cursor.getColumnIndex(NearbyMessage.CT_PORT)));
	        	setCtInitialSessionId(cursor.getString(cursor.getColumnIndex(NearbyMessage.CT_INITIAL_SESSION_ID)));
	        	setCtSessionId(cursor.getString(cursor.getColumnIndex(NearbyMessage.CT_SESSION_ID)));
	        	setCtOtherSessionId(cursor.getString(cursor.getColumnIndex(NearbyMessage.CT_OTHER_SESSION_ID)));
	        	// The text is parsed back to a boolean before the setter writes the lower-case
	        	// form, e.g. "TRUE" is read as true and stored again as "true".
	        	setCtTransferPausedState(DB_TRUE.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(NearbyMessage.CT_TRANSFER_PAUSED_STATE))));
	        	setCtApplicationState(DB_TRUE.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(NearbyMessage.CT_APPLICATION_STATE))));
	        	setCtTransferType(cursor.getString(cursor.getColumnIndex(NearbyMessage.CT_TRANSFER_TYPE)));
	        	
	        	Mct.getInstance().getLog().d(TAG, "just updated msg from db: %s", this.toString());
	        }
        	else {
            	Mct.getInstance().getLog().d(TAG, "no records in db for role=%s", getCtRole());
        	}
        	// Closed only when a cursor was returned, after the row is read or found missing.
        	cursor.close();
        }
    }

}
