package com.vallevel.api.remoteaccess;

import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.ApiLauncherFactory;
import com.vallevel.app.CoreConfig;

/**
 * This class allows to create an api controller for remote access.
 * 
 */
public class RemoteAccessFactory {
    private static final String TAG = "RemoteAccessFactory - ";

	/**
	 * Creates a new instance of {@link RemoteAccess}.
	 * 
	 * @return a {@link RemoteAccess} instance.
	 * @throws RemoteAccessException if the instance cannot be obtained.
	 */
    public static RemoteAccess getInstance() throws RemoteAccessException {       
       	if (CoreConfig.DEBUG) { 
			Log.d(CoreConfig.TAG_APP, TAG+" getInstance");
		}

		// The launcher's result is cast, so it must be registered as a RemoteAccess under
		// REMOTE_ACCESS.
		try {
			return (RemoteAccess) ApiLauncherFactory.getInstance(ApiInstanceKey.REMOTE_ACCESS);
		} catch (ApiException e) {
			// Every launcher failure becomes error 3 and the original ApiException is dropped.
			throw new RemoteAccessException(3);
		}
    }
}
