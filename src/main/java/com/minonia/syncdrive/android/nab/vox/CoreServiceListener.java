package com.minonia.syncdrive.android.nab.vox;

import com.minonia.util.Log;
import com.vallevel.api.userdirectory.UserDirectory;
import com.vallevel.api.userdirectory.UserDirectoryException;
import com.vallevel.api.userdirectory.UserDirectoryObserver;

/**
 * Base of the NabServiceImpl listeners: registers a UserDirectoryObserver on the user directory of
 * the SDK and removes it again.
 */
public class CoreServiceListener {

    private static final String TAG = "Nab" + CoreServiceListener.class.getSimpleName();

    protected final Log mLog;

    protected final SdkAccess mSdkAccess;

    public CoreServiceListener(Log log, SdkAccess sdkAccess) {
        mLog = log;
        mSdkAccess = sdkAccess;
    }

    public void register(UserDirectoryObserver observer) {
        UserDirectory userDirectory = mSdkAccess.getUserDirectory();
        if (userDirectory != null) {
            try {
                userDirectory.registerObserver(observer);
            } catch (UserDirectoryException e) {
                mLog.e(TAG, "register", e);
            }
        }
    }

    public void unregister(UserDirectoryObserver observer) {
        UserDirectory userDirectory = mSdkAccess.getUserDirectory();
        if (userDirectory != null) {
            try {
                userDirectory.unregisterObserver(observer);
            } catch (UserDirectoryException e) {
                mLog.e(TAG, "unregister", e);
            }
        }
    }
}
