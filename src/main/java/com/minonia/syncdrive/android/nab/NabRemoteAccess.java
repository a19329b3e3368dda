/*
 * Sends remote-access requests to the NAB service (setting the push token, fetching remote
 * accounts, refreshing activity) and keeps the activity-per-period map cached in memory and in a
 * private app file. Each request runs in its own WsgRemoteServiceAsyncTask, which calls the remote
 * access API with itself as observer, so the service answers through onEnd. The constructor loads
 * the map from the file, getActivity reloads it if it is still null, and a successful refresh
 * replaces it and rewrites the file. An expired-token result triggers a token refresh through
 * NabManager and a replay of the same call, counted in a field shared by every task of this
 * instance.
 */
package com.minonia.syncdrive.android.nab;

import android.content.Context;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;
import com.minonia.syncdrive.android.nab.api.ENabActivityPeriod;
import com.minonia.syncdrive.android.nab.api.INabActivityPeriod;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class NabRemoteAccess {

    private static final String TAG = NabRemoteAccess.class.getSimpleName();

    /**
     * Name of the file in the app's private files directory that holds the serialized activity
     * map; loadActivities and saveOperations both use it.
     */
    private static final String ACTIVITIES_STORE_FILE = "ACTIVITIES_STORE_FILE";

    /**
     * Stays null until a load from the file or a successful refresh sets it, so readers such as
     * getActivity must handle null.
     */
    private Map<ENabActivityPeriod, INabActivityPeriod> mListINabActivityPeriod;
    /**
     * Key under which setPushToken stores the token and the background task reads it back.
     */
    private static final String PARAM_TOKEN = "token";

    private final Context mContext;
    private final Log mLog;
    private final NabManager mNabManager;
    /**
     * Counts consecutive expired-token results across all tasks of this instance; any other result
     * resets it to 0, and so does passing the retry limit.
     */
    private int mRefreshTokenRetryCount = 0;


    public NabRemoteAccess(Context context, Log log, NabManager manager) {
        super();
        mContext = context;
        mLog = log;
        mNabManager = manager;
        // A failed read is only logged, leaving the map null so that getActivity tries the load
        // again later.
        try {
            loadActivities();
        } catch (IOException e) {
            mLog.e(TAG, "NabRemoteAccess loadActivities ", e);
        }
    }

    public void close() {}

    /**
     * Empties the map and rewrites the file so that a later load returns an empty map rather than
     * stale periods; while the map is still null nothing is written.
     */
    public void clear() {
        if (mListINabActivityPeriod != null) {
            mListINabActivityPeriod.clear();
            try {
                saveOperations();
            } catch (IOException e) {
                mLog.e(TAG, "clear - saveOperations failed", e);
            }
        }
    }

    public void setPushToken(String pushToken, NabResultHandler handler) {
        mLog.d(TAG, "setPushToken");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(PARAM_TOKEN, pushToken);
        makeServiceCall(NabActions.SET_PUSH_TOKEN, params, handler);
    }

    public void retrieveRemoteAccounts(NabResultHandler handler) {
        mLog.d(TAG, "retrieveRemoteAccounts");
        makeServiceCall(NabActions.GET_REMOTE_ACCOUNTS, null, handler);
    }

    /**
     * Returns null when the map can't be loaded or holds no entry for the period.
     */
    public INabActivityPeriod getActivity(ENabActivityPeriod period) {
        mLog.d(TAG, "getActivity : " + period);
        if (mListINabActivityPeriod == null) {
            try {
                loadActivities();
            } catch (IOException e) {
                mLog.e(TAG, "getActivity : loadActivities failed", e);
            }
        }

        if (mListINabActivityPeriod != null && mListINabActivityPeriod.containsKey(period)) {
            return mListINabActivityPeriod.get(period);
        }
        return null;
    }

    public void refreshActivity(NabResultHandler handler) {
        mLog.d(TAG, "refreshActivity : ");
        makeServiceCall(NabActions.REFRESH_ACTIVITY, null, handler);
    }

    protected void refreshActivity() {
        mLog.d(TAG, "refreshActivity protected: ");
        makeServiceCall(NabActions.REFRESH_ACTIVITY);
    }

    /**
     * Each call starts a new task; with a null handler no outcome is reported back to the caller.
     */
    public void makeServiceCall(NabActions action, Map<String, Object> params, NabResultHandler
        handler) {
        mLog.d(TAG, "makeServiceCall : " + action);
        new WsgRemoteServiceAsyncTask(action, params, handler).execute();
    }

    private void makeServiceCall(NabActions action) {
        mLog.d(TAG, "makeServiceCall : " + action);
        new WsgRemoteServiceAsyncTask(action, null, null).execute();
    }

    /**
     * A missing file leaves the map untouched. If the stored object's class can't be found or
     * isn't a map, the error is logged and the map keeps its previous value; an IOException from
     * reading goes to the caller after both streams are closed.
     */
    private void loadActivities() throws IOException {
        if (mContext != null) {
            File file = mContext.getFileStreamPath(ACTIVITIES_STORE_FILE);
            if (file != null && file.exists()) {
                ObjectInputStream ois = null;
                FileInputStream fis = null;

                try {
                    fis = mContext.openFileInput(ACTIVITIES_STORE_FILE);
                    ois = new ObjectInputStream(fis);
                    mListINabActivityPeriod = (Map<ENabActivityPeriod, INabActivityPeriod>)
                            ois.readObject();
                } catch (ClassNotFoundException e) {
                    mLog.e(TAG, "loadActivities ClassNotFoundException ", e);
                } catch (ClassCastException e) {
                    mLog.e(TAG, "loadActivities ClassCastException", e);
                } finally {
                    if (ois != null) {
                        ois.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                }
            }
        } else {
            mLog.e(TAG, "loadActivities mContext invalid");
        }
    }

    /**
     * Replaces the file's previous content with the whole current map (openFileOutput in
     * MODE_PRIVATE truncates); a null map is written as null.
     */
    private void saveOperations() throws IOException {
        if (mContext != null) {
            File file = mContext.getFileStreamPath(ACTIVITIES_STORE_FILE);
            if (file != null) {
                if (!file.exists()) {
                    file.createNewFile();
                }
                ObjectOutputStream oos = null;
                try {
                    oos = new ObjectOutputStream(mContext.openFileOutput(ACTIVITIES_STORE_FILE,
                            Context.MODE_PRIVATE));
                    // Clears the stream's table of already written objects before the map is
                    // written.
                    oos.reset();
                    oos.writeObject(mListINabActivityPeriod);
                } finally {
                    if (oos != null) {
                        oos.close();
                    }
                }
            } else {
                mLog.d(TAG, "saveOperations - file is null");
            }
        } else {
            mLog.e(TAG, "saveOperations mContext invalid");
        }
    }

    /**
     * Runs one NabActions request for this instance and is itself the observer whose onEnd
     * receives the service result; it reads and updates the outer class's map and retry counter.
     */
    private class WsgRemoteServiceAsyncTask extends WsgServiceAsyncTask {
        public WsgRemoteServiceAsyncTask(NabActions action, Map<String, Object> params, NabResultHandler
                handler) {
            super(NabRemoteAccess.this.mLog, action, params, handler, NabRemoteAccess.this.mNabManager);
        }

        @Override
        protected OperationResult doInBackground() {
            // A non-null result from initTaskInBackground means no call is made and that result is
            // returned as is; on null the call is dispatched and null is returned.
            OperationResult result = initTaskInBackground(true);
            if (result == null) {
                try {
                    switch (mAction) {
                        case GET_REMOTE_ACCOUNTS:
                            // Each call gets this task as its observer, so the answer arrives
                            // later through onEnd, not as a return value.
                            mNabProxy.getRemoteAccess().getRemoteAccounts(this);
                            break;
                        case REFRESH_ACTIVITY:
                            mNabProxy.getRemoteAccess().refreshActivity(this);
                            break;
                        case SET_PUSH_TOKEN:

                            // The token was put into the params under PARAM_TOKEN by setPushToken.
                            mNabProxy.getRemoteAccess().setPushToken((String)
                                    mParams.get(PARAM_TOKEN), this);
                            break;
                    }
                } catch (NabException e) {
                    // A NabException here, such as failing to obtain the remote access API, goes
                    // to the result handler if there is one; otherwise it is only logged.
                    NabRemoteAccess.this.mLog.e(TAG, "Operation Result Code " + e.getErrorCode(), e);
                    if (hasResultHandler()) {
                        onNabCallFail(e);
                    }
                }
            }
            return result;
        }

        @Override
        public void onEnd(OperationResult operationResult) {
            NabRemoteAccess.this.mLog.d(TAG, "onEnd : " + mAction);
            try {
                if (operationResult != null) {
                    NabRemoteAccess.this.mLog.d(TAG, "onEnd - Operation Result Code " + operationResult.getCode());
                    // 7: authentication token expired
                    if (operationResult.getCode() == OperationResult.RESULT_TOKEN_EXPIRED) {
                        NabRemoteAccess.this.mLog.d(TAG, "RESULT_TOKEN_EXPIRED " + mRefreshTokenRetryCount);
                        // The counter goes 1, 2, 3 on consecutive expired results, each starting a
                        // token refresh; the fourth makes it 4, fails the call and resets it to 0,
                        // so at most three refreshes happen in a row.
                        mRefreshTokenRetryCount++;
                        if (mRefreshTokenRetryCount <= 3) {
                            // The replay happens only from this wrapper's success callback, so
                            // with no result handler null is passed and the command is not re-sent
                            // from here.
                            NabResultHandler handler = null;
                            if (hasResultHandler()) {
                                final NabResultHandler resultHandler = getResultHandler();
                                handler = new NabResultHandler() {
                                    @Override
                                    public void onNabCallSuccess(NabActions action, Map<String,
                                            Object> params) {
                                        NabRemoteAccess.this.mLog.d(TAG, "onEnd - onNabCallSuccess - Token refreshed, "
                                                + "we redo the command : " + mAction);
                                        // Re-sends the same action and params as a new task with
                                        // the caller's original handler, so the replay's outcome
                                        // reaches that handler.
                                        NabRemoteAccess.this.makeServiceCall(mAction, mParams, resultHandler);
                                    }

                                    @Override
                                    public void onNabCallFail(NabException e) {
                                        NabRemoteAccess.this.mLog.d(TAG, "onEnd - onNabCallFail -Token refresh failed "
                                                + "for " + mAction);
                                        WsgRemoteServiceAsyncTask.this.onNabCallFail(resultHandler, e);
                                    }
                                };
                            }
                            // The wrapper handler receives the outcome of the token refresh, not
                            // of the original call.
                            mNabManager.getNewAuthenticationToken(mParams, handler, false);
                        } else {
                            mRefreshTokenRetryCount = 0;
                            NabRemoteAccess.this.mLog.d(TAG, "onEnd - Operation nb of token retries reached");
                            if (hasResultHandler()) {
                                onNabCallFail(new NabException(operationResult.getCode()));
                            }
                        }
                    } else {
                        // Any result other than an expired token ends a retry run, so the next
                        // expiry starts counting from 1 again.
                        mRefreshTokenRetryCount = 0;
                        // Without a handler, only REFRESH_ACTIVITY is handled, and a successful
                        // result is still stored in the map and the file.
                        if (hasResultHandler() || mAction == NabActions.REFRESH_ACTIVITY) {
                            switch (mAction) {
                                case REFRESH_ACTIVITY:
                                    if (operationResult.getCode() == OperationResult.RESULT_SUCCEEDED &&
                                            operationResult.getData() != null) {
                                        // The service's map replaces the cached one only on
                                        // success with data; a failure keeps the old map and file.
                                        mListINabActivityPeriod = (Map< ENabActivityPeriod,
                                                INabActivityPeriod>)
                                                operationResult.getData
                                                        ();
                                        try {
                                            // A write failure is only logged; the new map stays in
                                            // memory and the handler is still told of success.
                                            saveOperations();
                                        } catch (IOException e) {
                                            NabRemoteAccess.this.mLog.e(TAG, "onEnd - Operation Result " +
                                                    "serialization failed", e);
                                        }
                                        if (hasResultHandler()) {
                                            onNabCallSuccess(mAction, (HashMap<String, Object>)
                                                    operationResult.getData());
                                        }
                                    } else if (hasResultHandler()) {
                                        onNabCallFail(new NabException(operationResult
                                                        .getCode()));
                                    }
                                    break;
                                default:
                                    // For GET_REMOTE_ACCOUNTS and SET_PUSH_TOKEN the result extras
                                    // go to the handler; this branch is reached only when a
                                    // handler exists.
                                    if (operationResult.getCode() == OperationResult.RESULT_SUCCEEDED) {
                                        onNabCallSuccess(mAction, operationResult.getExtras());
                                    } else {
                                        onNabCallFail(new NabException(operationResult.getCode()));
                                    }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                NabRemoteAccess.this.mLog.e(TAG, "onEnd - Exception:", e);
            } finally {
                // Runs on every path, including right after a retry has been started, because the
                // replay uses a new task.
                disconnect();
            }
        }
    }
}
