/*
 * Translates internal user-directory values into the public API's types: integer codes into
 * UserState or UserDirectoryRetCode, internal authentication and storage enums into their API
 * counterparts, and device-agent and storage records into Device and Storage objects. Every method
 * is static and independent, and the only state they share is the debug flag that gates logging.
 * The two integer maps use separate code spaces, so 12 is LOGIN as a state but
 * ERROR_MISSING_PARAMETER as a return code. Codes with no case yield null rather than an error, so
 * callers must check for null.
 */
package com.vallevel.api.userdirectory.impl;

import android.util.Log;

import com.vallevel.api.userdirectory.AuthenticationState;
import com.vallevel.api.userdirectory.Device;
import com.vallevel.api.userdirectory.Storage;
import com.vallevel.api.userdirectory.UserDirectoryRetCode;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.userdirectory.UserData;
import com.vallevel.service.userdirectory.UserDirectoryDeviceAgent;
import com.vallevel.service.userdirectory.UserDirectoryManager;
import com.vallevel.service.userdirectory.UserStorage;

import java.util.ArrayList;

public class UserDirectoryApiTools 
{	
	private static final String TAG  = "UserDirectoryApiTools - ";
	/**
	 * Read from DefaultUserDirectory when the class loads; when it is false every Log.d and Log.v
	 * here is skipped, while the Log.e in getStorageDataType runs unconditionally.
	 */
	private static final boolean LOCAL_DEBUG = DefaultUserDirectory.LOCAL_DEBUG;
	
	
	// Convert User State retCode (Internal) to User State
	public static UserState getUserState(int retCode)
	{
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP,  TAG + "UserState of " + retCode);
		// Stays null for any code with no case, for example 11, 13, 19 or 21, so the caller gets
		// no state instead of an exception.
		UserState userState = null;
		switch(retCode)
		{
			case 0:
				userState = UserState.NONE;
			break;
          	
        	/* Cases of Log In processing: */
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 12:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 20:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
          		userState = UserState.LOGIN;
          	break;
          	
        	/* Cases of Log Out processing: */
			case 94:
			case 95:
         		userState = UserState.LOGOUT;
         	break;
         	
        	/* Cases of Request SMS code processing: */
			case 81:
			case 82:
			case 83:
          		userState = UserState.REQUEST_SMS_CODE;
         	break;
			/* Cases of Forgot Password processing: */
			case 40:
			case 41:
			case 42:
			case 43:
				userState = UserState.FORGOT_PASSWORD;
         	break;
         	
         	/* Cases of Finalize Account: */	
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
         		userState = UserState.FINALIZE_ACCOUNT;
         	break;
         	
			// Each of 77, 78 and 79 gives CREATE_ACCOUNT, and 96 and 97 are the only codes for
			// storage and remote-account retrieval.
			case 77:
			case 78:
			case 79:
         		userState = UserState.CREATE_ACCOUNT;
         	break;
         	
			case 96:
         		userState = UserState.RETRIEVE_STORAGE;
         	break;
         	
			case 97:
         		userState = UserState.RETRIEVE_REMOTE_ACCOUNTS;
         	break;
         	
			case 66:
         		userState = UserState.SET_AUTHENTICATION;
        	break;
			case 54:
         		userState = UserState.SET_PUSH_TOKEN;
        	break;
   		}

		return userState;
	}
		
	// Convert User Directory retCode (Internal) to User Directory retCode
	public static UserDirectoryRetCode getUserRetCode(int retCode)
	{
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP,  TAG + "getUserRetCode of " + retCode);
		// Cases span small values, values equal to HTTP status numbers such as 401 or 503, and
		// values near 40000000; any code not listed, such as 999 or 40000001, leaves this null.
		UserDirectoryRetCode userRetCode = null;
		switch(retCode)
		{
			case 0 :
				userRetCode = UserDirectoryRetCode.NO_ERROR;
			break;

			case 13 :
				userRetCode = UserDirectoryRetCode.ERROR_INVALID_PARAMETER;
			break;

			case 12 :
				userRetCode = UserDirectoryRetCode.ERROR_MISSING_PARAMETER;
			break;
			
			case 20 :
				userRetCode = UserDirectoryRetCode.ERROR_COMMUNICATION;
			break;

			case 25 :
				userRetCode = UserDirectoryRetCode.ERROR_CONNECTION_TIME_OUT;
			break;
			
			case 21:
				userRetCode = UserDirectoryRetCode.ERROR_NO_CERTIFICATE;
			break;
			
			case 40000000:
				userRetCode = UserDirectoryRetCode.ERROR_CONNECTOR_FILE_ALREADY_EXIST;
			break;

			case 40000002:
				userRetCode = UserDirectoryRetCode.ERROR_PARSING_XML;
			break;
			
		    case 26:
		    	userRetCode = UserDirectoryRetCode.ERROR_COMMUNICATION_RETRY;
		    break;
			
			case 408:
				userRetCode = UserDirectoryRetCode.ERROR_SESSION_TIMEOUT;
			break;
			
			case 24:
				userRetCode = UserDirectoryRetCode.ERROR_SERVER_NO_RESPONSE;
			break;
			
			case 503:
				userRetCode = UserDirectoryRetCode.ERROR_SERVER_UNAVAILABLE;
			break;

			// Both 10 and 400 map to ERROR_INTERNAL, so the result alone does not tell the two
			// apart.
			case 10:
				userRetCode = UserDirectoryRetCode.ERROR_INTERNAL;
			break;
			
			case 30:
				userRetCode = UserDirectoryRetCode.ERROR_APPLICATION;
			break;
			
			case 32:
				userRetCode = UserDirectoryRetCode.ERROR_LOW_BATTERY;
			break;
			
			case 33:
				userRetCode = UserDirectoryRetCode.ERROR_NETWORK_UNAVAILABLE;
			break;
			
			case 31:
				userRetCode = UserDirectoryRetCode.ERROR_SIM_SWAP_FORBIDDEN;
			break;	
			
			case 11:
				userRetCode = UserDirectoryRetCode.ERROR_SAME_REQUEST_ONGOING;
			break;	
			
			case 34:
				userRetCode = UserDirectoryRetCode.ERROR_PASSWORD_DONT_MATCH;
			break;	
			
			case 35:
				userRetCode = UserDirectoryRetCode.ERROR_INVALID_SMS_CODE;
			break;	
			
			case 401:
				userRetCode = UserDirectoryRetCode.ERROR_AUTHENTICATION;
			break;
			
			case 403:
				userRetCode = UserDirectoryRetCode.ERROR_FORBIDDEN;
			break;
			
			case 400:
				userRetCode = UserDirectoryRetCode.ERROR_INTERNAL;
			break;
			
			case 404:
				userRetCode = UserDirectoryRetCode.ERROR_NOT_FOUND;
			break;
			
			case 409: 
				userRetCode = UserDirectoryRetCode.ERROR_USER_ALREADY_EXIST;
			break;
			
			case 23: 
				userRetCode = UserDirectoryRetCode.ERROR_PRECONDITION_FAILED;
			break;
			
			case 406: 
				userRetCode = UserDirectoryRetCode.ERROR_DEVICE_TYPE_NOT_FOUND;
			break;
			
		    case 40000010:
		    	userRetCode = UserDirectoryRetCode.ERROR_STATUS_CHANGE;
		    break;
		    
		    case 40000011:
		    	userRetCode = UserDirectoryRetCode.ERROR_COSID_CHANGE;
		    break;
		    
		    case 40000012:
		    	userRetCode = UserDirectoryRetCode.ERROR_TOO_MANY_DEVICES;
		    break;
		    
		    case 40000013:
		    	userRetCode = UserDirectoryRetCode.ERROR_DEVICE_AGENT_DELETED_ON_SERVER;
		    break;
		    
			case 500:
				userRetCode = UserDirectoryRetCode.ERROR_SERVER_INTERNAL;
			break;
		}

		return userRetCode;
	}
	
	// Convert User Directory AuthenticationState (Internal) to User Directory AuthenticationState
	public static AuthenticationState getAuthenticationState(UserDirectoryManager.AuthenticationState authenticationState)
	{
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP,  TAG + "getAuthenticationState of " + authenticationState);
		// A switch on a null enum throws NullPointerException before any case runs, so
		// authenticationState must be non-null; an internal constant with no case here returns
		// null.
		AuthenticationState userAuthenticationState = null;
		switch(authenticationState)
		{
			case NONE: 
				userAuthenticationState = AuthenticationState.NONE; 
			break;
			
			case SUCCESS: 
				userAuthenticationState = AuthenticationState.SUCCESS;
			break;
			
			case FAILED: 
				userAuthenticationState = AuthenticationState.FAILED;
			break;
		}
		
		return userAuthenticationState;
	}
	
	// Convert User Directory Device Agent (Internal) to Device (Api)
	public static Device getDevice(UserDirectoryDeviceAgent deviceAgent)
	{
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP,  TAG + "getDevice");
		// The Device is created first but replaced by null when deviceAgent is null, so callers
		// receive null, not an empty Device.
		Device device = new Device();

		if (deviceAgent != null)
		{
			device._name                = deviceAgent._label;
			device._iconUrl				= deviceAgent._iconurl;
			// Only zero marks a previous device; any nonzero value, such as 1 or -1, makes it
			// current.
			if(deviceAgent._currentdevice == 0)
			{
				if(LOCAL_DEBUG)
					Log.v(CoreConfig.TAG_APP,  TAG + "Previous Device" + " : ");
				device._isCurrent                = false; // Previous Device
			}
			else
			{
				if(LOCAL_DEBUG)
					Log.v(CoreConfig.TAG_APP,  TAG + "Current Device"     + " : ");
				device._isCurrent                = true;  // Current Device
			}
			// The API key is taken from the agent's device type, and the last sync date is copied
			// as it stands.
			device._key               = deviceAgent._deviceType;
			device._lastSyncDate            = deviceAgent._lastsyncdate;	
			if(LOCAL_DEBUG)
				Log.v(CoreConfig.TAG_APP,  TAG + "getDevice" + 
						" - name = "		 + device._name	 +
						"lastSync = " 	     + device._lastSyncDate  +
						"key = "  + device._key +
						"_iconUrl = " + device._iconUrl);

		}
		else
		{
			device = null;
		}

		return device;
	}

	
	// Convert User Storage (Internal) to User Storage (Api)
	public static Storage getStorage(UserStorage userStorage)
	{
		// Unlike getDevice, a null userStorage still returns a Storage, never null, with no field
		// assigned here.
		Storage userDirectoryStorage = new Storage();
		
		if (userStorage != null)
		{
			userDirectoryStorage._availableSpace = userStorage._availableSpace;
			userDirectoryStorage._usedSpace      = userStorage._usedSpace;
			
			if(LOCAL_DEBUG)
				Log.v(CoreConfig.TAG_APP,  TAG + "getStorage" + 
					" - _availableSpace = "  + userDirectoryStorage._availableSpace + 
					" _usedSpace = "         + userDirectoryStorage._usedSpace);

			// When the internal list is null the API _datas is not assigned, so it keeps whatever
			// the Storage constructor set.
			if(userStorage._datas != null)
			{
				// A new list is filled one converted entry per source entry, in the source order.
				userDirectoryStorage._datas = new ArrayList<Storage.Data>();
				// Entry descriptions are appended back to back with no separator and written as
				// one log line after the loop, only when debugging.
				String log = "";
				for(UserData userData : userStorage._datas)
				{
					// Data is an inner class, so each entry must be created through this Storage
					// instance.
					Storage.Data data = userDirectoryStorage.new Data();
					
					data._number    = userData._number;
					data._usedSpace = userData._usedSpace;
					// An internal type with no API counterpart converts to null, yet the entry is
					// still added with that null type.
					data._type      = getStorageDataType(userData._type);

					if(LOCAL_DEBUG)
						log = log + "getStorage - data: type = "   + data._type + 
									" number = "   + data._number +
									" usedSpace = "   + data._usedSpace;
				
					userDirectoryStorage._datas.add(data);
				}
				
				if(LOCAL_DEBUG)
					Log.v(CoreConfig.TAG_APP,  TAG + log + " getStorage" + 
						" - number of data = " + userDirectoryStorage._datas.size());
			}			
		}
		
		return userDirectoryStorage;
	}
	
	// Convert User Storage Data Type (Internal) to User Storage Data Type (Api)
	public static Storage.Type getStorageDataType(UserStorage.Type userStorageDataType)
	{
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP,  TAG + "getStorageDataType of " + userStorageDataType);
		Storage.Type userDirectoryStorageDataType = null;
		// A null argument throws NullPointerException at this switch, before the default branch
		// can run.
		switch(userStorageDataType)
		{
			case ALL: 
				userDirectoryStorageDataType = Storage.Type.ALL; 
			break;
			case AUDIO: 
				userDirectoryStorageDataType = Storage.Type.AUDIO; 
			break;
			case CALLLOG: 
				userDirectoryStorageDataType = Storage.Type.CALLLOG; 
			break;
			case CONTACT: 
				userDirectoryStorageDataType = Storage.Type.CONTACT; 
			break;
			case CONTACT_NO_ACCOUNT: 
				userDirectoryStorageDataType = Storage.Type.CONTACT_NO_ACCOUNT; 
			break;
			case EVENT: 
				userDirectoryStorageDataType = Storage.Type.EVENT; 
			break;
			case IMAGE: 
				userDirectoryStorageDataType = Storage.Type.IMAGE; 
			break;
			case MMS: 
				userDirectoryStorageDataType = Storage.Type.MMS; 
			break;
			case SMS: 
				userDirectoryStorageDataType = Storage.Type.SMS; 
			break;
			case VIDEO: 
				userDirectoryStorageDataType = Storage.Type.VIDEO; 
			break;
			case DOC: 
				userDirectoryStorageDataType = Storage.Type.DOC; 
			break;
			case MULTIMEDIA: 
				userDirectoryStorageDataType = Storage.Type.MULTIMEDIA; 
			break;
			case TRASH: 
				userDirectoryStorageDataType = Storage.Type.TRASH; 
			break;
			// Any internal type not listed above, meaning one added to the internal enum without a
			// case here, is logged as an error whatever LOCAL_DEBUG is, and null is returned.
			default: 
				userDirectoryStorageDataType = null;
				Log.e(CoreConfig.TAG_APP,  TAG + "getStorageDataType: Type not declared in API: " + userStorageDataType);
		}
		
		return userDirectoryStorageDataType;
	}
}
