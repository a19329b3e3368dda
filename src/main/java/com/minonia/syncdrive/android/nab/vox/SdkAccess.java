package com.minonia.syncdrive.android.nab.vox;

import android.content.Context;

import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.util.Log;
import com.vallevel.api.ApiException;
import com.vallevel.api.ApiInstance;
import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.ApiLauncherFactory;
import com.vallevel.api.contactsimport.impl.ContactsImportTool;
import com.vallevel.api.pushnotification.PushNotification;
import com.vallevel.api.pushnotification.PushNotificationException;
import com.vallevel.api.remoteaccess.RemoteAccess;
import com.vallevel.api.remoteaccess.RemoteAccessException;
import com.vallevel.api.remoteaccess.RemoteAccessFactory;
import com.vallevel.api.sync.launcher.ServiceObserver;
import com.vallevel.api.sync.launcher.SyncDatabase;
import com.vallevel.api.sync.launcher.SyncException;
import com.vallevel.api.sync.launcher.SyncLauncher;
import com.vallevel.api.sync.launcher.SyncProfile;
import com.vallevel.api.sync.launcher.SyncType;
import com.vallevel.api.userdirectory.UserDirectory;
import com.vallevel.api.userdirectory.UserDirectoryException;
import com.vallevel.api.userdirectory.UserDirectoryFactory;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Access to the device service APIs for the address-book front: starts the service with the
 * nab_servicefactory config, tells the connect observer once the service has started, and hands
 * out the sync launcher, user directory, push notification, remote access and contacts import
 * APIs.
 */
public class SdkAccess implements ServiceObserver {

    /** Told when the device service stops. */
    public interface SdkListener {
        void onSdkDisconnected();
    }

    private static final String TAG = "Nab" + SdkAccess.class.getSimpleName();

    private final Context mContext;

    private final Log mLog;

    private final CopyOnWriteArrayList<SdkListener> mListeners = new CopyOnWriteArrayList<SdkListener>();

    private ApiInstance mApiInstance;

    private IOperationObserver mConnectObserver;

    private String mAccountFilePath;

    public SdkAccess(Context context, Log log) {
        mContext = context;
        mLog = log;
    }

    public void connect(IOperationObserver observer) {
        mLog.d(TAG, "connect");
        mConnectObserver = observer;
        try {
            mApiInstance = ApiLauncherFactory.createInstance(mContext, R.xml.nab_servicefactory, R.xml.nab_account);
            mApiInstance.registerServiceObserver(this);
        } catch (ApiException e) {
            mLog.e(TAG, "connect", e);
            endConnect(3);
        }
    }

    public void disconnect() {
        mLog.d(TAG, "disconnect");
        mConnectObserver = null;
        if (mApiInstance != null) {
            try {
                mApiInstance.unregisterServiceObserver(this);
                ApiLauncherFactory.closeInstance(mContext, true);
            } catch (ApiException e) {
                mLog.e(TAG, "disconnect", e);
            }
            mApiInstance = null;
        }
    }

    @Override
    public void onServiceStarted() {
        mLog.d(TAG, "onServiceStarted");
        if (mAccountFilePath != null && getSynclauncher() != null) {
            getSynclauncher().setAccountFilePath(mAccountFilePath);
        }
        endConnect(0);
    }

    @Override
    public void onServiceStopped() {
        mLog.d(TAG, "onServiceStopped");
        endConnect(3);
        for (SdkListener listener : mListeners) {
            listener.onSdkDisconnected();
        }
    }

    private void endConnect(int code) {
        IOperationObserver observer = mConnectObserver;
        mConnectObserver = null;
        if (observer != null) {
            observer.onEnd(new OperationResult(code));
        }
    }

    public void registerListener(SdkListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void unregisterListener(SdkListener listener) {
        mListeners.remove(listener);
    }

    public SyncLauncher getSynclauncher() {
        try {
            return (SyncLauncher) ApiLauncherFactory.getInstance(ApiInstanceKey.SYNC);
        } catch (ApiException e) {
            mLog.e(TAG, "getSynclauncher", e);
            return null;
        }
    }

    public UserDirectory getUserDirectory() {
        try {
            return UserDirectoryFactory.getInstance();
        } catch (UserDirectoryException e) {
            mLog.e(TAG, "getUserDirectory", e);
            return null;
        }
    }

    public PushNotification getPushNotification() throws PushNotificationException {
        try {
            return (PushNotification) ApiLauncherFactory.getInstance(ApiInstanceKey.PUSH_NOTIFICATION);
        } catch (ApiException e) {
            throw new PushNotificationException(3);
        }
    }

    public RemoteAccess getRemoteAccess() throws RemoteAccessException {
        return RemoteAccessFactory.getInstance();
    }

    public ContactsImportTool getContactImport() {
        return new ContactsImportTool(mContext, R.xml.nab_account);
    }

    public void setAccountFilePath(String accountFilePath) {
        mAccountFilePath = accountFilePath;
        // the contacts import keeps it too (in its preferences), for the next services' imports
        new ContactsImportTool(mContext, R.xml.nab_account).setAccountFilePath(accountFilePath);
        SyncLauncher launcher = getSynclauncher();
        if (launcher != null) {
            launcher.setAccountFilePath(accountFilePath);
        }
    }

    /**
     * Starts a contacts sync with the given profile; an alarm start is a scheduled sync, any other a
     * manual one. When asked, the last suspended sync is resumed instead, unless a new sync is
     * forced.
     */
    public void startSync(SyncProfile profile, boolean startedFromAlarm, boolean manualStartConfirmed, boolean forceResumeLastSync,
            boolean forceNewSync) throws SyncException {
        SyncLauncher launcher = getSynclauncher();
        if (launcher == null) {
            throw new IllegalStateException("no sync launcher");
        }
        mLog.d(TAG, "startSync " + profile + " alarm " + startedFromAlarm + " confirmed " + manualStartConfirmed);
        if (forceResumeLastSync && !forceNewSync && launcher.resumeLastSync()) {
            return;
        }
        launcher.startSync(profile, new SyncDatabase[] {SyncDatabase.CONTACT},
                startedFromAlarm ? SyncType.SYNC_TYPE_MODE_SCHEDULED : SyncType.SYNC_TYPE_MODE_MANUAL);
    }

    public void getPendingCount() {
        SyncLauncher launcher = getSynclauncher();
        if (launcher != null) {
            try {
                launcher.getPendingCount(new SyncDatabase[] {SyncDatabase.CONTACT});
            } catch (SyncException e) {
                mLog.e(TAG, "getPendingCount", e);
            }
        }
    }
}
