/*
 * Sync API exception identified by an integer id taken from the constants below. Its message comes
 * from ApiException when that is non-empty. Otherwise a text for the id is built once, stored in
 * the inherited _message field and returned on every later call.
 */
package com.vallevel.api.sync.launcher;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.app.CoreConfig;

/**
 * this class allow the developer to handle all exception coming from the sync API
 */
public class SyncException extends ApiException {
	// Unique id required by Java
	private static final long serialVersionUID = 1L;

	private static final String TAG = "SyncException - ";

	/*-------------------------------------------------------------*
	 *  All Exceptions values are here                             *
	 *------------------------------------------------------------*/
	public static final int INVALID_DATABASE = 5;
	public static final int INVALID_ACCOUNT = 6;
	public static final int NOT_DECLARED_DATABASE = 7;
	public static final int SERVICE_UNAVAILABLE = 8;
	public static final int SYNC_CANNOT_START = 9;	
	public static final int INVALID_URL = 10;
	public static final int INVALID_SCHEDULE_PARAMETER = 11;


	/**
	 * The id should be one of the constants of this class; any other value still works but gets
	 * the generic unknown-error text.
	 */
	public SyncException(int id) {
		super(id);
	}

	@Override
	public String getMessage() {
		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "getMessage");

		// A non-empty message held by the superclass always wins, and the id lookup is skipped.
		if (TextUtils.isEmpty(super.getMessage())) {
			// The switch runs only while _message is empty, so a message stored earlier is reused
			// as is instead of being rebuilt from the id.
			if (TextUtils.isEmpty(_message))
				switch (_id) {
				case INVALID_DATABASE: _message = "The database you entered is null or does not exist"; break;
				case NOT_DECLARED_DATABASE: _message = "The database you entered is not declared in the servicefactory SDK file"; break;
				case SERVICE_UNAVAILABLE: _message = "The service has not started yet. No action can be run for now."; break;
				case SYNC_CANNOT_START: _message = "The synchronization cannot start. None of the specified databases has been previously registered."; break;
				case INVALID_ACCOUNT: _message = "There is no account in database"; break;
				case INVALID_URL: _message = "The URL is invalid"; break;
				case INVALID_SCHEDULE_PARAMETER: _message = "the Schedule parametr are invalid, check that " +
						"setScheduling has been correctly called"; break;
				// An unlisted id such as 42 produces a text ending with "errorType = 42".
				default: _message = "An unknown error occured! Please check error logs for more information - errorType = " + _id; break;
				}
			return _message;
		}
		else
			return super.getMessage();
	}
}
