/*
 * Remote-access error type whose getMessage, when the base exception has no message, picks a text
 * from the error id and caches it in the inherited _message field for later calls.
 */
package com.vallevel.api.remoteaccess;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.app.CoreConfig;

public class RemoteAccessException extends ApiException {

	private static final long serialVersionUID = 2L;
	private static final String TAG = "RemoteAccessException - ";
	
	/*
	 * authentication parameter none or invalid
	 */
	public static final int INVALID_AUTHENTICATION = 5;	
		
	public RemoteAccessException(int errorType) {
		super(errorType);
	}
		
	@Override
	public String getMessage() {
		if (CoreConfig.DEBUG) { 
			Log.d(CoreConfig.TAG_APP, TAG+"getMessage");
		}
		
		if (TextUtils.isEmpty(super.getMessage())) {
			if (TextUtils.isEmpty(_message)) {
				// INVALID_AUTHENTICATION is the only id with its own text; any other id, inherited
				// ones included, gets the generic unknown-error text.
				switch(_id) {
	   					case INVALID_AUTHENTICATION: {
	   						_message = "The authentication parameter is invalid or not defined.";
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
