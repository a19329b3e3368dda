/*
 * Connects incoming push payloads with a device-side service and the app's observers.
 * onPushNotificationReceived sends each usable payload to the PushNotificationManager service as a
 * RECEIVE_DATA command, and initPush sends an INIT_GCM command the same way; both use the context
 * saved by init, so init must run first. Replies from the service arrive in onReceiveEvent, whose
 * intent extras are turned into API enums by PushNotificationApiTools and handed to the registered
 * observers through _observerList. close clears that list and marks the shared service observer
 * list as not started.
 */
package com.vallevel.api.pushnotification.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.impl.AbstractObserverList;
import com.vallevel.api.impl.BAbstractApiInstance;
import com.vallevel.api.impl.IReceiverEvent;
import com.vallevel.api.pushnotification.PushNotification;
import com.vallevel.api.pushnotification.PushNotificationException;
import com.vallevel.api.pushnotification.PushNotificationObserver;
import com.vallevel.api.pushnotification.PushNotificationRetCode;
import com.vallevel.api.pushnotification.PushNotificationState;
import com.vallevel.api.pushnotification.PushNotificationStateKey;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.pushnotification.PushNotificationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Default Push Notification Hotocol implementation
 */ 
public class DefaultPushNotification extends BAbstractApiInstance implements IReceiverEvent, PushNotification {
	// ----------------------------------------------------------
	// Logs parameter 
	// ----------------------------------------------------------
	protected static final boolean	LOCAL_DEBUG		= CoreConfig.DEBUG && false;

	private static final String TAG = "DefaultPushNotification - ";
	
	// ----------------------------------------------------------
    // Incoming event parameters  
    // ----------------------------------------------------------		
	private static final String INTENT_PARAM_BODY   = "body";
	/**
	 * Upper-case keys: TYPE selects the custom path, and BODY is read only when the lower-case
	 * body key is missing or empty.
	 */
	private static final String INTENT_PARAM_TYPE   = "TYPE";
	private static final String INTENT_PARAM_BODY_U = "BODY";
	private static final String INTENT_PARAM_FROM   = "from";
	
	/**
	 * Extra key under which only the extracted body text is sent to the service on the non-custom
	 * path.
	 */
	private static final String PARAM_GCM_DATA = "gcmdata";
	
	/**
	 * Compared ignoring case with the TYPE extra; a match forwards the whole bundle instead of
	 * just the body.
	 */
	public static final String TYPE_CUSTOM = "1";

	// ----------------------------------------------------------
	// IMPLEMENTATION 		
	// ---------------------------------------------------------- 
	// -------------------------------------------------------------------------------
	// Class Conf
	// -------------------------------------------------------------------------------
	// observer
	private PushNotificationObserverList _observerList = new PushNotificationObserverList();
	
	// -------------------------------------------------------------------------------
	// Observer List Manager 
	// -------------------------------------------------------------------------------
    public class PushNotificationObserverList extends AbstractObserverList {  
    	
    	private static final String TAG = "PushNotificationObserverList - ";
    	
		/**
		 * Receives one observer with the raw enum value and map and casts them to the
		 * push-notification types; an observer of another class is logged as an error and skipped,
		 * not removed.
		 */
		@SuppressWarnings("unchecked")
		@Override
	    public void notify(Object observer, Object enumValue, Map<? extends Object, Object> map) {
	    	
	    	if (LOCAL_DEBUG) { 
	    		Log.d(CoreConfig.TAG_APP, TAG+"notify");
	    	}
	    	
	    	if (observer instanceof PushNotificationObserver) {
	    		((PushNotificationObserver)observer).onPushNotificationState((PushNotificationState)enumValue, (Map<PushNotificationStateKey, Object>)map);
	    	} else {
	    		Log.e(CoreConfig.TAG_APP, TAG+"notify - The observer is not of the good class.");
	    	}	    		  
	    }
	}
	
	// -------------------------------------------------------------------------------
	// INIT
	// -------------------------------------------------------------------------------		
    /**
     * Initializes the api with a specific {@link Context}.
     */
	@Override
   	public void init(Context aContext, int instanceId){
		if (LOCAL_DEBUG) {
		    Log.d(CoreConfig.TAG_APP, "init");
		}
		
		// Saved for the later DeviceServiceApi.sendCommand calls; instanceId is not used by this
		// class.
		_context = aContext;
	}
		
    // ----------------------------------------------------------
    // Service API reference management 
    // ---------------------------------------------------------- 
	/**
     * Get Api Instance key
     * @return ApiInstanceKey The current result from the ApiLauncherFactory interface
	 */
	@Override
	public ApiInstanceKey getApiInstanceKey() {
		return ApiInstanceKey.PUSH_NOTIFICATION;
	}
	
	@Override
	public void registerObserver(PushNotificationObserver anObserver) throws PushNotificationException {
		if (LOCAL_DEBUG) {
		    Log.d(CoreConfig.TAG_APP, TAG+"registerObserver");
		}
	    
	    // A null observer is rejected with INVALID_PARAMETER before the list is touched.
	    if (anObserver == null) {
	    	throw new PushNotificationException(PushNotificationException.INVALID_PARAMETER);
	    }
	    
	    _observerList.add(anObserver);
	}

	@Override
	public void unregisterObserver(PushNotificationObserver anObserver) throws PushNotificationException {
		if (LOCAL_DEBUG) { 
			Log.d(CoreConfig.TAG_APP, TAG+"unregisterObserver");
		}
		
	    if (anObserver == null) {
	    	throw new PushNotificationException(PushNotificationException.INVALID_PARAMETER);
	    }
	    
	    // The empty check runs before removal, so unregistering from an empty list throws
	    // NO_REGISTERED_OBSERVER, while with a non-empty list the observer is passed to remove
	    // whether or not it was ever added.
	    if (_observerList.isEmpty()) {
	    	throw new PushNotificationException(PushNotificationException.NO_REGISTERED_OBSERVER);
	    }
	    
	    _observerList.remove(anObserver);		
	}
	
    public void notifyState(PushNotificationState pushNotificationState, Map<PushNotificationStateKey, Object> map) {
    	
    	if (LOCAL_DEBUG) { 
    		Log.d(CoreConfig.TAG_APP, TAG+"notifyState - State="+pushNotificationState);
    	}
		
    	// The state is not checked here, so a null state, which PushNotificationApiTools returns
    	// for unmapped values, reaches observers as is.
    	_observerList.notifyObservers(pushNotificationState, map);
	} 
 
	@Override
	protected void close() {
		if (LOCAL_DEBUG) { 
			Log.d(CoreConfig.TAG_APP, TAG+"close");
		}
		
		// Resets the service-started flag on the inherited service observer list before dropping
		// all push observers.
		_serviceObserverList._bServiceStarted = false;		

	    if (_observerList != null) {
	    	_observerList.clear();
	    }
	}
	
	@Override
	public void initPush() {
        // The intent carries only the INIT_GCM command name, sent to the PushNotificationManager
        // target with the context from init.
        Intent intent = new Intent().putExtra("com.vallevel.service.command", "pushnotification_cmd.INIT_GCM");
		DeviceServiceApi.sendCommand(_context,
				                     "PushNotificationManager",
				                     intent);
	}

	// pushNotification
	/**
	 * Handle push notification received
	 */ 
	@Override
	public void onPushNotificationReceived(Bundle aBundle) throws PushNotificationException {
		if (CoreConfig.DEBUG) { 
			Log.d(CoreConfig.TAG_APP, TAG+"onPushNotificationReceived");
		}
		
		// bundle data arguments
		if (aBundle == null) {
	    	// A null bundle throws INVALID_PARAMETER, so nothing is forwarded.
	    	throw new PushNotificationException(PushNotificationException.INVALID_PARAMETER);
	    }

		// custom type: the whole bundle is forwarded to the service
		String notiftype = aBundle.getString(INTENT_PARAM_TYPE);
		// isEmpty guards a missing TYPE before equalsIgnoreCase; for example TYPE "1" takes this
		// branch, while TYPE "2" or no TYPE falls to the body path.
		if (!TextUtils.isEmpty(notiftype) && notiftype.equalsIgnoreCase(TYPE_CUSTOM)) {
			Intent intentService = new Intent();
			// Copying every extra lets the service read any key of the custom payload, not only
			// the body.
			intentService.putExtras(aBundle);
			
			DeviceServiceApi.sendCommand(_context,
	                "PushNotificationManager",
	                intentService.putExtra("com.vallevel.service.command", "pushnotification_cmd_RECEIVE_DATA"));
		} else {
			// message gcm
			String body = aBundle.getString(INTENT_PARAM_BODY);
			
			// Example: a bundle with no body but BODY="hello" yields body "hello"; with both
			// missing, body stays null.
			if (TextUtils.isEmpty(body)) {
				// old push
				body = aBundle.getString(INTENT_PARAM_BODY_U);
			}
			
			String from = aBundle.getString(INTENT_PARAM_FROM);
	
			if (CoreConfig.DEBUG) { 
				Log.d(CoreConfig.TAG_APP, TAG+"onPushNotificationReceived - "
						+ "receive body="+body+" from="+from);
			}	
			
			// Only null is rejected here, so an empty BODY value after an empty body is still
			// forwarded.
			if (body != null) {
				Intent intentService = new Intent();
				intentService.putExtra(PARAM_GCM_DATA, body);
	
				DeviceServiceApi.sendCommand(_context,
		                "PushNotificationManager",
		                intentService.putExtra("com.vallevel.service.command", "pushnotification_cmd_RECEIVE_DATA"));
			} else {
				// A payload without body text is dropped with a warning and no exception.
				Log.w(CoreConfig.TAG_APP,
                      TAG+"onPushNotificationReceived - Received message with no data.");
			}
		}
	}
	
	// -------------------------------------------------------------------------------
	// onEvent : Implements an "OuputEvent" method
	// -------------------------------------------------------------------------------
	@Override
	public void onReceiveEvent(Intent intent) {
		if (LOCAL_DEBUG) { 
			Log.d(CoreConfig.TAG_APP, TAG+"onReceiveEvent - onReceive");
		}
		
		String outputCommandName = intent.getStringExtra("pushnotification_verb");
		
		// Events without a verb extra are ignored, and no observer is called.
		if (TextUtils.isEmpty(outputCommandName)) {
			return;
		}
		
		Map<PushNotificationStateKey, Object> map = new HashMap<PushNotificationStateKey, Object>();
		
		// A missing retcode extra defaults to 0, which maps to NO_ERROR; any other value maps to
		// null.
		PushNotificationRetCode pushNotificationRetCode = PushNotificationApiTools.getPushNotificationRetCode(intent.getIntExtra("pushnotification_retcode", 0));
		map.put(PushNotificationStateKey.ERROR_CODE, pushNotificationRetCode);
		// The intent must carry a PushNotificationCommand under pushnotification_cmd, because
		// getPushNotificationCommand switches on it and a null switch value throws
		// NullPointerException.
		map.put(PushNotificationStateKey.CMD, PushNotificationApiTools.getPushNotificationCommand((PushNotificationManager.PushNotificationCommand) intent.getSerializableExtra("pushnotification_cmd")));

		// A missing state extra defaults to 0, giving PUSH_NOTIFICATION_PARSING; 1 gives
		// PROCESSING and other values null.
		PushNotificationState pushNotificationState = PushNotificationApiTools.getPushNotificationState(intent.getIntExtra("pushnotification_state", 0));
		notifyState(pushNotificationState, map);
	}
}
