/*
 * Listens for SMS events through a BSmsReceiver and hands each one to the inherited handleMessage.
 * onCreate relies on super.onCreate to set _context, builds the receiver with it and registers
 * this listener through enable(true). handleSms is the callback path, and onNewCommand forwards
 * SMS_RECEIVED service intents to the receiver. _bIsRegistered mirrors the registration so that
 * registers and unregisters alternate, and onDestroy unregisters before closing the receiver.
 */
package com.vallevel.service.pushnotification.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractObserversManager;
import com.vallevel.service.IDatabaseComponent;
import com.vallevel.service.pushnotification.PushNotificationManager;
import com.vallevel.service.pushnotification.parameters.SmsParameters;

import java.util.List;
import java.util.Map;

/**
 * Represents the SMS listener. Each synchronization SMS is sent to the sequence
 * manager in order to force the synchronization.
 */
public class BSmsListener extends BAbstractDataListener implements
	BAbstractObserversManager.INotificationObserver,BSmsReceiver.ISmsEventListener{

    /** The local trace value. */
    private final static boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;

    /** The tag. */
    private final static String TAG = "BSmsListener - ";

    /** The SMS receiver. */
    private BSmsReceiver _smsManager;

    /** The flag indicating whether or not the observer is registered. */
    private boolean _bIsRegistered = false;

	@Override
	public void onCreate(Context an_Context, Map<String,String> a_paramsHM) {
		if(LOCAL_DEBUG)
		    Log.v(CoreConfig.TAG_APP, TAG + "onCreate");

		super.onCreate(an_Context,a_paramsHM);
		
		// Must follow super.onCreate, since _context is only set there.
		_smsManager = new BSmsReceiver(_context,a_paramsHM);
		enable(true);
	}
	

    
    @Override
    public void enable(boolean an_EnabledFlag) {
    	
        // Registration changes only on a state change: calling enable(true) twice registers once,
        // and enable(false) on an unregistered listener does nothing.
        if (an_EnabledFlag && !_bIsRegistered) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG + "enable observer.");
            }
           
            _smsManager.registerSmsEventListener(this);
            _bIsRegistered = true;
        } else if (!an_EnabledFlag && _bIsRegistered) {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG + "disable observer.");
            }
            _smsManager.unregisterSmsEventListener(this);
            _bIsRegistered = false;
        } else {
            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.TAG_APP, TAG + "enable: observer already in that state="+an_EnabledFlag);
            }
        }
    }
    
    @Override
    public boolean isEnabled() {
    	if(LOCAL_DEBUG)
    		Log.d(CoreConfig.TAG_APP, TAG + "isEnabled "+_bIsRegistered);
    	return _bIsRegistered;
    }
    
    @Override
    public void onDestroy() {

    	// Unregisters before close so _bIsRegistered ends false along with the receiver's
    	// registration.
    	enable(false);
    	_smsManager.close();
    }

    @Override
    public void onNewCommand(Intent a_Intent) {
	if(LOCAL_DEBUG)
	    Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand");
	
	if (a_Intent != null) {
	    // Get the command.
	    String command = a_Intent.getStringExtra("com.vallevel.service.command");

	    if (command.equals("cmd.SMS_RECEIVED")) {
		if (CoreConfig.DEBUG) {
		    Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand cmd " + command);
		}

		// The null check covers a command that arrives before onCreate has built the receiver.
		if(this._smsManager != null){
			this._smsManager.onNewCommand(a_Intent);
		}
	}
	}
    }

    @Override
    public void setManager(BAbstractObserversManager a_Manager) {
	_pushNotificationManager = (PushNotificationManager) a_Manager;
    }

	@Override
	public boolean handleSms(SmsParameters data) {
	
		if(LOCAL_DEBUG)
		    Log.d(CoreConfig.TAG_APP, TAG + "handleSms: message="+data._body);
		    
	   // Returns handleMessage's result to the receiver, so it can see whether this listener
	   // handled the SMS.
	   return handleMessage(data);
	}


	public List<IDatabaseComponent> getDatabaseComponents() {
		
		return null;
	}

	public boolean isStarted() {
		return true;
	}

	public Object onBind(Intent intent) {
		return null;
	}

	public void onStart(Bundle bundle) {}

}
