/*
 * Signals user directory errors, and getMessage picks the text: a non-empty message from
 * ApiException wins, otherwise a text is chosen from the inherited error type _id and kept in
 * _message for later calls.
 */
package com.vallevel.api.userdirectory;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.app.CoreConfig;

public class UserDirectoryException extends ApiException
{
    private static final long serialVersionUID = 2;
    
    private static final String TAG = "UserDirectoryException - ";
    
    public static final int INVALID_AUTHENTICATION = 5;
    
    public UserDirectoryException(int p_errorType)
    {
        super(p_errorType);
    }
    
    @Override
    public String getMessage()
    {
        if (CoreConfig.DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "getMessage");
        }
        
        if (TextUtils.isEmpty(super.getMessage()))
        {
            // _message is filled once and reused, so the switch runs only while it is still empty.
            if (TextUtils.isEmpty(_message))
            {
                switch (_id)
                {
                case INVALID_AUTHENTICATION:
                    _message = "The authentication parameter is invalid or not defined.";
                    break;

                // Any other type, such as the 3 that UserDirectoryFactory throws, gets this
                // generic text.
                default:
                    _message = "An unknown error occured! Please check error logs for more information - errorType = ";
                    break;
                }
            }

            return _message;
        }

        return super.getMessage();
    }
}
