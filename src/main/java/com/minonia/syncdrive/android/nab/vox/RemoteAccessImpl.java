package com.minonia.syncdrive.android.nab.vox;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.minonia.syncdrive.android.nab.api.ENabActivityPeriod;
import com.minonia.syncdrive.android.nab.api.INabActivityPeriod;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.syncdrive.android.nab.api.RemoteAccessApi;
import com.minonia.util.Log;
import com.vallevel.api.remoteaccess.IContactActivity;
import com.vallevel.api.remoteaccess.RemoteAccess;
import com.vallevel.api.remoteaccess.RemoteAccessException;
import com.vallevel.api.remoteaccess.RemoteAccessObserver;
import com.vallevel.api.remoteaccess.RemoteAccessRetCode;
import com.vallevel.api.remoteaccess.RemoteAccessState;
import com.vallevel.api.remoteaccess.RemoteAccessStateKey;
import com.vallevel.api.userdirectory.UserDirectory;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.vallevel.api.userdirectory.UserDirectoryRetCode;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.api.userdirectory.UserStateKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Remote access through the SDK: remote accounts and push token go through the user directory,
 * the contacts activity of the last day, week and month through the remote access API.
 */
public class RemoteAccessImpl implements RemoteAccessApi {

    private static final String TAG = "Nab" + RemoteAccessImpl.class.getSimpleName();

    private final Log mLog;

    private final SdkAccess mSdkAccess;

    private IOperationObserver mObserver;

    private UserDirectoryObserver mUserListener;

    private RemoteAccessObserver mRemoteListener;

    public RemoteAccessImpl(Log log, SdkAccess sdkAccess) {
        mLog = log;
        mSdkAccess = sdkAccess;
    }

    private static class NabActivityPeriod implements INabActivityPeriod {
        private static final long serialVersionUID = 1L;

        private final long mDate;

        private final int mCount;

        private final ArrayList<String> mThumbnails;

        NabActivityPeriod(IContactActivity activity) {
            mDate = activity.getDatePeriod();
            mCount = activity.getCount();
            mThumbnails = activity.getThumbnails() != null ? new ArrayList<String>(activity.getThumbnails()) : new ArrayList<String>();
        }

        @Override
        public long getDate() {
            return mDate;
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public List<String> getThumbnails() {
            return mThumbnails;
        }
    }

    private synchronized void end(OperationResult result) {
        IOperationObserver observer = mObserver;
        mObserver = null;
        unregisterListeners();
        if (observer != null) {
            observer.onEnd(result);
        }
    }

    private void unregisterListeners() {
        try {
            UserDirectory userDirectory = mSdkAccess.getUserDirectory();
            if (mUserListener != null && userDirectory != null) {
                userDirectory.unregisterObserver(mUserListener);
            }
            if (mRemoteListener != null) {
                mSdkAccess.getRemoteAccess().unregisterObserver(mRemoteListener);
            }
        } catch (Exception e) {
            mLog.e(TAG, "unregisterListeners", e);
        }
        mUserListener = null;
        mRemoteListener = null;
    }

    private static int toCode(UserDirectoryRetCode code) {
        if (code == UserDirectoryRetCode.NO_ERROR) {
            return OperationResult.RESULT_SUCCEEDED;
        }
        return code == UserDirectoryRetCode.ERROR_AUTHENTICATION ? OperationResult.RESULT_TOKEN_EXPIRED : OperationResult.RESULT_FAILED;
    }

    /** Runs a user directory request and ends the observer on the state it reports. */
    private void userDirectoryCall(final UserState awaited, final IOperationObserver observer, final String token) throws NabException {
        final UserDirectory userDirectory = mSdkAccess.getUserDirectory();
        if (userDirectory == null) {
            throw new NabException(101);
        }
        mObserver = observer;
        mUserListener = new UserDirectoryObserver() {
            @Override
            public void onUserState(UserState state, Map<UserStateKey, Object> dataMap) {
                if (state != awaited) {
                    return;
                }
                OperationResult result = new OperationResult(toCode(dataMap == null ? null
                        : (UserDirectoryRetCode) dataMap.get(UserStateKey.ERROR_CODE)));
                if (dataMap != null && dataMap.get(UserStateKey.REMOTE_ACCOUNTS) != null) {
                    HashMap<String, Object> extras = new HashMap<String, Object>();
                    extras.put("remote_accounts", dataMap.get(UserStateKey.REMOTE_ACCOUNTS));
                    result.setExtras(extras);
                }
                end(result);
            }
        };
        try {
            userDirectory.registerObserver(mUserListener);
            if (awaited == UserState.SET_PUSH_TOKEN) {
                userDirectory.setPushToken(token);
            } else {
                userDirectory.retrieveRemoteAccounts();
            }
        } catch (Exception e) {
            mLog.e(TAG, "userDirectoryCall " + awaited, e);
            mObserver = null;
            unregisterListeners();
            throw new NabException(e);
        }
    }

    @Override
    public void getRemoteAccounts(IOperationObserver observer) throws NabException {
        mLog.d(TAG, "getRemoteAccounts");
        userDirectoryCall(UserState.RETRIEVE_REMOTE_ACCOUNTS, observer, null);
    }

    @Override
    public void setPushToken(String pushToken, IOperationObserver observer) throws NabException {
        mLog.d(TAG, "setPushToken");
        userDirectoryCall(UserState.SET_PUSH_TOKEN, observer, pushToken);
    }

    @Override
    public void refreshActivity(IOperationObserver observer) throws NabException {
        mLog.d(TAG, "refreshActivity");
        try {
            RemoteAccess remoteAccess = mSdkAccess.getRemoteAccess();
            mObserver = observer;
            mRemoteListener = new RemoteAccessObserver() {
                @Override
                public void onRemoteAccessState(RemoteAccessState state, Map<RemoteAccessStateKey, Object> data) {
                    if (state != RemoteAccessState.REFRESH_CONTACT_ACTIVITY_END) {
                        return;
                    }
                    RemoteAccessRetCode code = data != null ? (RemoteAccessRetCode) data.get(RemoteAccessStateKey.ERROR_CODE) : null;
                    OperationResult result = new OperationResult(OperationResult.RESULT_FAILED);
                    if (code == RemoteAccessRetCode.NO_ERROR || code == RemoteAccessRetCode.ERROR_NO_MODIFICATION) {
                        result.setCode(OperationResult.RESULT_SUCCEEDED);
                        HashMap<ENabActivityPeriod, INabActivityPeriod> periods = new HashMap<ENabActivityPeriod, INabActivityPeriod>();
                        Object value = data.get(RemoteAccessStateKey.RESPONSE_VALUE);
                        if (value instanceof List) {
                            List<?> activities = (List<?>) value;
                            ENabActivityPeriod[] keys = ENabActivityPeriod.values();
                            for (int i = 0; i < activities.size() && i < keys.length; i++) {
                                periods.put(keys[i], new NabActivityPeriod((IContactActivity) activities.get(i)));
                            }
                        }
                        result.setData(periods);
                    } else if (code == RemoteAccessRetCode.ERROR_AUTHENTICATION) {
                        result.setCode(OperationResult.RESULT_TOKEN_EXPIRED);
                    }
                    end(result);
                }
            };
            remoteAccess.registerObserver(mRemoteListener);
            remoteAccess.refreshContactsActivity();
        } catch (RemoteAccessException e) {
            mLog.e(TAG, "refreshActivity", e);
            mObserver = null;
            unregisterListeners();
            throw new NabException(e);
        }
    }

    public void disconnect() {
        mLog.d(TAG, "disconnect");
        mObserver = null;
        unregisterListeners();
    }
}
