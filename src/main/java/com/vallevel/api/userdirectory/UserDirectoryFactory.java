/*
 * Fetches the shared UserDirectory from ApiLauncherFactory under the USER_DIRECTORY key and turns
 * any ApiException into a UserDirectoryException.
 */
package com.vallevel.api.userdirectory;

import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.ApiLauncherFactory;
import com.vallevel.app.CoreConfig;

public class UserDirectoryFactory {
	
	private static final String TAG = "UserDirectoryFactory - ";
	
	public static UserDirectory getInstance()
	throws UserDirectoryException
	{
		if (CoreConfig.DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + " getInstance");
        }

        // Try to get the instance
        try
        {
            return (UserDirectory)ApiLauncherFactory.getInstance(ApiInstanceKey.USER_DIRECTORY);
        }
        catch (ApiException e)
        {
        	// Type 3 matches no case in UserDirectoryException, so callers get its generic message
        	// unless ApiException supplies one.
        	throw new UserDirectoryException(3);
        }
	}
}
