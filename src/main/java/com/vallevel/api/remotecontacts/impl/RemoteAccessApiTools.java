/*
 * Translates integer codes received from the remote-access layer into its state and return-code
 * enums. A value with no match comes back as null. Both methods are static and stateless, and log
 * their input only when the debug flag taken from DefaultRemoteAccess is set.
 */
package com.vallevel.api.remotecontacts.impl;

import android.util.Log;

import com.vallevel.api.remoteaccess.RemoteAccessRetCode;
import com.vallevel.api.remoteaccess.RemoteAccessState;
import com.vallevel.app.CoreConfig;

public class RemoteAccessApiTools {

	private final static String TAG = "RemoteAccessApiTools - ";
	private final static boolean LOCAL_DEBUG = DefaultRemoteAccess.LOCAL_DEBUG;


	/**
	 * Only 0x1 is recognised, so every other state value, including 0, yields null and callers
	 * must null-check the result.
	 */
	public static RemoteAccessState getRemoteAccessState(int state) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "RemoteAccessState of " + state);
		switch (state) {
		case 0x1: return RemoteAccessState.REFRESH_CONTACT_ACTIVITY_END;
		default:
			break;
		}
		return null;
	}


	/**
	 * Status values fall into three ranges: small codes up to 0x23, a block from 0x190 to 0x1F7,
	 * and decimal codes from 40000000. Two inputs, 0xA and 0x190, both map to ERROR_INTERNAL, so
	 * the enum cannot be turned back into a unique status.
	 */
	public static RemoteAccessRetCode getRemoteAccessRetCode(int status) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "getRemoteAccessRetCode of " + status);
		switch (status) {
		case 0x0: return RemoteAccessRetCode.NO_ERROR;
		case 0x4: return RemoteAccessRetCode.ERROR_STOPPED;
		case 0x5: return RemoteAccessRetCode.ERROR_NO_MODIFICATION;
		case 0xA: return RemoteAccessRetCode.ERROR_INTERNAL;
		case 0xB: return RemoteAccessRetCode.ERROR_SAME_REQUEST_ONGOING;
		case 0xC: return RemoteAccessRetCode.ERROR_MISSING_PARAMETER;
		case 0xD: return RemoteAccessRetCode.ERROR_INVALID_PARAMETER;
		case 0x14: return RemoteAccessRetCode.ERROR_COMMUNICATION;
		case 0x15: return RemoteAccessRetCode.ERROR_NO_CERTIFICATE;
		case 0x17: return RemoteAccessRetCode.ERROR_PRECONDITION_FAILED;
		case 0x18: return RemoteAccessRetCode.ERROR_SERVER_NO_RESPONSE;
		case 0x19: return RemoteAccessRetCode.ERROR_CONNECTION_TIME_OUT;
		case 0x1A: return RemoteAccessRetCode.ERROR_COMMUNICATION_RETRY;
		case 0x1E: return RemoteAccessRetCode.ERROR_APPLICATION;
		case 0x1F: return RemoteAccessRetCode.ERROR_SIM_SWAP_FORBIDDEN;
		case 0x20: return RemoteAccessRetCode.ERROR_LOW_BATTERY;
		case 0x21: return RemoteAccessRetCode.ERROR_NETWORK_UNAVAILABLE;
		case 0x22: return RemoteAccessRetCode.ERROR_PASSWORD_DONT_MATCH;
		case 0x23: return RemoteAccessRetCode.ERROR_INVALID_SMS_CODE;
		case 0x190: return RemoteAccessRetCode.ERROR_INTERNAL;
		case 0x191: return RemoteAccessRetCode.ERROR_AUTHENTICATION;
		case 0x193: return RemoteAccessRetCode.ERROR_FORBIDDEN;
		case 0x194: return RemoteAccessRetCode.ERROR_NOT_FOUND;
		case 0x196: return RemoteAccessRetCode.ERROR_DEVICE_TYPE_NOT_FOUND;
		case 0x198: return RemoteAccessRetCode.ERROR_SESSION_TIMEOUT;
		case 0x199: return RemoteAccessRetCode.ERROR_USER_ALREADY_EXIST;
		case 0x1F4: return RemoteAccessRetCode.ERROR_SERVER_INTERNAL;
		case 0x1F7: return RemoteAccessRetCode.ERROR_SERVER_UNAVAILABLE;

		// These cases are written in decimal, unlike the hexadecimal ones above, so 40000000 here
		// is not 0x40000000.
		case 40000000: return RemoteAccessRetCode.ERROR_CONNECTOR_FILE_ALREADY_EXIST;
		case 40000002: return RemoteAccessRetCode.ERROR_PARSING_XML;
		case 40000010: return RemoteAccessRetCode.ERROR_STATUS_CHANGE;
		case 40000011: return RemoteAccessRetCode.ERROR_COSID_CHANGE;
		case 40000012: return RemoteAccessRetCode.ERROR_TOO_MANY_DEVICES;
		case 40000013: return RemoteAccessRetCode.ERROR_DEVICE_AGENT_DELETED_ON_SERVER;
		default:
			break;			
		}
		// Any unlisted status, negative values included, yields null rather than a generic error
		// code.
		return null;
	}




}
