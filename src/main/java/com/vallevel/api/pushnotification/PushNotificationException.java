/*
 * Push-notification error type whose getMessage, when the base exception has no message, picks a
 * text from the error id and caches it in the inherited _message field so later calls reuse it.
 */
package com.vallevel.api.pushnotification;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.app.CoreConfig;

public class PushNotificationException extends ApiException {

	private static final long serialVersionUID = 2L;
	private static final String TAG = "PushNotificationException - ";
	
	/**
	 * token parameter none or invalid
	 */
	public static final int INVALID_TOKEN = 5;	
		
	public PushNotificationException(int errorType) {
		super(errorType);
	}
		
	@Override
	public String getMessage() {
		if (CoreConfig.DEBUG) { 
			Log.d(CoreConfig.TAG_APP, TAG+"getMessage");
		}
		
		if (TextUtils.isEmpty(super.getMessage())) {
			// Only INVALID_TOKEN has its own text; every other id, inherited ones included, gets
			// the generic unknown-error text.
			if (TextUtils.isEmpty(_message)) {
				switch(_id) {
	   					case INVALID_TOKEN: {
	   						_message = "The token parameter is invalid or not defined.";
	   						break;
	   					}					
	   					default: {
	   						_message = "An unknown error occured! Please check error logs for more information - "+"errorType = ";
	   						break;
	   					}	
				}
			}
			
			return _message;
		}
		else {
			return super.getMessage();
		}
	}	
}
