/*
 * Static translators from the raw values carried in service intents to the API's state, command
 * and return-code enums; any value without a case maps to null, so callers must expect null
 * results.
 */
package com.vallevel.api.pushnotification.impl;

import android.util.Log;

import com.vallevel.api.pushnotification.PushNotificationCmd;
import com.vallevel.api.pushnotification.PushNotificationRetCode;
import com.vallevel.api.pushnotification.PushNotificationState;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.pushnotification.PushNotificationManager;

public class PushNotificationApiTools {
	// debug log
	private static final boolean LOCAL_DEBUG = DefaultPushNotification.LOCAL_DEBUG;
	private static final String TAG = "PushNotificationApiTools - ";
	
	// ----------------------------------------------------------
	// enum getter method	
	// ---------------------------------------------------------- 
	public static PushNotificationState getPushNotificationState(int aPushNotificationStateValue) {
		if (LOCAL_DEBUG) { 
		    Log.d(CoreConfig.TAG_APP, TAG+"PushNotificationState of "+aPushNotificationStateValue);
		}
		// Only 0 and 1 are mapped, to PARSING and PROCESSING; for example 2 or -1 returns null.
		switch(aPushNotificationStateValue){
			case 0: 
				return PushNotificationState.PUSH_NOTIFICATION_PARSING;
			case 1: 
				return PushNotificationState.PUSH_NOTIFICATION_PROCESSING;				
		}
		return null;
	}
	
	public static PushNotificationCmd getPushNotificationCommand(PushNotificationManager.PushNotificationCommand aPushNotificationCommand) {
		if (LOCAL_DEBUG) { 
		    Log.d(CoreConfig.TAG_APP, TAG+"PushNotificationCmd of "+aPushNotificationCommand);
		}
		
		// SET_GCM_TOKEN reports as the API's INIT_GCM and SYNC as SYNC; other command constants
		// return null, and a null argument throws NullPointerException at the switch.
		switch(aPushNotificationCommand){
			case SET_GCM_TOKEN: 
				return PushNotificationCmd.INIT_GCM;
			case SYNC: 
				return PushNotificationCmd.SYNC;		
		}
		return null;
	}
	
	public static PushNotificationRetCode getPushNotificationRetCode(int retCode) {
		if (LOCAL_DEBUG) {
		    Log.d(CoreConfig.TAG_APP, TAG+"getPushNotificationRetCode of "+retCode);
		}
		// Only 0, giving NO_ERROR, is mapped; every nonzero code returns null.
		switch(retCode){
			case 0: 
				return PushNotificationRetCode.NO_ERROR;
		}
		return null;
	}
}
