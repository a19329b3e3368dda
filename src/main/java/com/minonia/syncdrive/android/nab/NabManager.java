/*
 * Coordinates work against the NAB service: it authenticates, runs queued tasks, registers the
 * push token and logs out. Each operation gets a fresh NabProxy from the service factory, connects
 * it (waiting up to a timeout), makes its call and disconnects it. Several calls block the calling
 * thread on an observer's monitor until the service reports back. mAuthOk and mLoginCalled are
 * shared across these calls and gate the rest: a login is skipped when already authenticated, a
 * push token that arrives before authentication is held until login ends, and logout is skipped
 * when neither flag is set. Auth listeners are told of each outcome once and then dropped.
 */
package com.minonia.syncdrive.android.nab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.NabResultHandlerEx;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;
import com.minonia.auth.AuthModelException;
import com.minonia.auth.AuthenticationManager;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.NabExternalBattery;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.SneakyThrows;

/**
 * As a singleton, every injection site shares one instance, so the auth flags, cached tokens and
 * executor are common to all callers.
 */
@Singleton
@SuppressLint("UseSparseArrays")
public class NabManager {

    /**
     * getAction() lets execute() name the queued tasks in its log when the executor rejects a new
     * one.
     */
    public interface WsgRunnable extends Runnable {
        NabActions getAction();
    }

    /**
     * A registration lasts for a single notification, because notifyAuthListener() clears the list
     * after copying it.
     */
    public interface AuthListener {
        public void onAuthFinished();
    }

    private static final String TAG = "NabManager";

    protected static final int NB_RETRY_TOKEN_REFRESH = 0x03;

    /**
     * Timeouts are in milliseconds and are passed to Object.wait(): this one bounds resetApp's
     * wait for logout, 113 bounds tryToConnect's wait for binding, and 115 bounds doAuth's wait
     * for login.
     */
    private static final int SERVICE_LOGOUT_TIMEOUT = 10000;

    public static final int SERVICE_CONNECTION_TIMEOUT = 10000;

    public static final int SERVICE_LOGIN_TIMEOUT = 30000;

    /**
     * Last push registration id received; it is compared with each new id to skip repeats and is
     * sent in the login map under "nab_push_token".
     */
    private String mPushToken = null;

    /**
     * Set from the login map after every login attempt; doAutoAuth() reuses it to log in again
     * without a caller-supplied URL.
     */
    private String mNabUrl = null;

    private String mAuthToken = null;

    /**
     * True while a non-empty push token waits for login to finish; doAuth() replays the
     * registration once the wait ends.
     */
    private boolean mGcmRegistrationAfterLogin;

    private ThreadPoolExecutor mExecutor;

    private final Context mContext;

    private final Log mLog;

    private final NabServiceFactory mNabServiceFactory;

    private final INabParameter mNabParameter;

    private NabResultLauncher mResultLauncher;

    /**
     * The list object doubles as its own lock for registration, removal and notification.
     */
    private List<AuthListener> mAuthListener;

    /**
     * True once any login attempt has finished waiting, whatever its result; only resetApp() and
     * resetAuth() clear it.
     */
    private boolean mLoginCalled;

    private boolean mAuthOk;

    /**
     * Both helpers stay null when no service factory was injected.
     */
    private NabSyncManager mNabSyncManager;

    private NabRemoteAccess mNabRemoteAccess;

    private AuthenticationManager mAuthenticationManager;

    @Inject
    public NabManager(Context context, Log log, NabServiceFactory nabServiceFactory,
            AuthenticationManager authenticationManager, NabExternalBattery nabExternalBattery,
            INabParameter nabParameter) {
        mContext = context;
        mLog = log;
        mNabServiceFactory = nabServiceFactory;
        mAuthListener = new ArrayList<>();
        mAuthenticationManager = authenticationManager;
        mNabParameter = nabParameter;

        // One core thread, at most three threads, extra threads retired after 5 idle seconds, and
        // a queue of 20. Extra threads start only when the queue is full, so with 3 tasks running
        // and 20 queued, the 24th submission is rejected with RejectedExecutionException.
        mExecutor = new ThreadPoolExecutor(1, 3, 5, TimeUnit.SECONDS, new ArrayBlockingQueue<>(
                20));

        mResultLauncher = new NabResultLauncher();
        // Without a factory, newNabProxy() returns null, so most operations below log and return
        // early.
        if (mNabServiceFactory != null) {
            mNabSyncManager = new NabSyncManager(mContext, mLog, this, nabExternalBattery,
                    mNabParameter);
            mNabRemoteAccess = new NabRemoteAccess(mContext, mLog, this);
        }
    }

    /**
     * method to delegate execution of a task
     */
    public void execute(final WsgRunnable command, NabResultHandler callback) {
        // Neither rejection nor other submission errors reach the caller: both are logged with the
        // current auth flags and turned into a NabException sent through the result launcher to
        // the callback, if one is given.
        mLog.d(TAG, "execute Runnable");
        try {
            mExecutor.execute(command);
        } catch (RejectedExecutionException ree) {
            BlockingQueue<Runnable> queue = mExecutor.getQueue();
            // Builds a dash-joined list of the enum ordinals of queued WsgRunnable tasks, for
            // example "2-2-5"; the first flag keeps a dash from leading the list, and queued tasks
            // of other kinds are skipped.
            boolean first = true;
            StringBuilder actions = new StringBuilder();
            for (Runnable run : queue) {
                if (run instanceof WsgRunnable) {
                    if (first) {
                        first = false;
                    } else {
                        actions.append('-');
                    }
                    actions.append(((WsgRunnable) run).getAction().ordinal());
                }
            }
            mLog.e(TAG, "execute, " + mAuthOk + ", " + mLoginCalled + ", " + actions, ree);
            if (callback != null) {
                mResultLauncher.sendResult(callback, new NabException(ree));
            }
        } catch (Exception ex) {
            mLog.e(TAG, "execute, " + mAuthOk + ", " + mLoginCalled, ex);
            if (callback != null) {
                mResultLauncher.sendResult(callback, new NabException(ex));
            }
        }
    }

    public NabResultLauncher getResultLauncher() {
        return mResultLauncher;
    }

    /**
     * Each call wraps a new service instance, so callers own the proxy and must connect and
     * disconnect it themselves.
     */
    public NabProxy newNabProxy() {
        if (mNabServiceFactory != null) {
            return new NabProxy(mContext, mLog, mNabServiceFactory.newNabService());
        } else {
            return null;
        }
    }

    /**
     * A listener already in the list is not added twice, so it is notified only once.
     */
    public void registerListener(AuthListener listener) {
        synchronized (mAuthListener) {
            if (!mAuthListener.contains(listener)) {
                mAuthListener.add(listener);
            }
        }
    }

    public void unregisterListener(AuthListener listener) {
        synchronized (mAuthListener) {
            mAuthListener.remove(listener);
        }
    }

    /**
     * Only logs; the real connection is made per proxy in tryToConnect().
     */
    public synchronized void connect() {
        mLog.d(TAG, "connect");
    }

    /**
     * Creates a new import manager per call; a NabException from the import is only logged here
     * and is not passed to the handler by this method.
     */
    public void importSim(Map<String, Object> parameters, NabResultHandlerEx handler) {
        NabImportManager manager = new NabImportManager(mContext, mLog, this);
        try {
            manager.importSim(parameters, handler);            
        } catch (NabException e) {
            mLog.e(TAG, "NabException " + e.getErrorCode(), e);
        }
    }

    public NabSyncManager getSyncManager() {
        return mNabSyncManager;
    }

    public NabRemoteAccess getRemoteAccess() {
        return mNabRemoteAccess;
    }

    public boolean isLoginCalled() {
        return mLoginCalled;
    }

    public boolean isAuthOk() {
        return mAuthOk;
    }

    public void onNewGcmRegistrationId(String gcmRegistrationId) {
        mLog.d(TAG, "onNewGcmRegistrationId : new value " + gcmRegistrationId
                + " cached token " + mPushToken);
        // TextUtils.equals treats two nulls as equal, so repeating the same id, or null twice,
        // does nothing, while a change from a token to null counts as new.
        if (TextUtils.equals(mPushToken, gcmRegistrationId)) {
            mLog.d(TAG, "onNewGcmRegistrationId : The same token has been aleady pushed");
        } else {
            mPushToken = gcmRegistrationId;
            onNewGcmRegistrationId();
        }
    }

    private void onNewGcmRegistrationId() {
        mLog.d(TAG, "onNewGcmRegistrationId with " + mPushToken);
        // The pending flag is reset first and set again only when registration must wait for login
        // and there is a non-empty token to send.
        mGcmRegistrationAfterLogin = false;
        if (!mAuthOk) {
            mLog.d(TAG, "onNewGcmRegistrationId : will be done during doAuth");
            if (!TextUtils.isEmpty(mPushToken)) {
                mGcmRegistrationAfterLogin = true;
            }
        } else {
            try {
                // The proxy is connected here and disconnected by the handler on success or
                // failure, while the token itself is sent through mNabRemoteAccess; a failed
                // connection throws NabException(101), caught below.
                final NabProxy proxy = newNabProxy();
                if (proxy == null) {
                    mLog.d(TAG, "onNewGcmRegistrationId, no service nab");
                    return;
                }
                tryToConnect(proxy);

                NabResultHandler handler = new NabResultHandler() {

                    @Override
                    public void onNabCallSuccess(NabActions action, Map<String, Object> result) {
                        proxy.disconnect();
                    }

                    @Override
                    public void onNabCallFail(NabException nabException) {
                        proxy.disconnect();
                    }
                };
                mLog.d(TAG, "onNewGcmRegistrationId : calling setPushToken");
                mNabRemoteAccess.setPushToken(mPushToken, handler);
            } catch (NabException e) {
                mLog.e(TAG, "onNewGcmRegistrationId : exception " + e);
            }
        }
    }

    public void onNewGcmPushReceived(Bundle params) {
        mLog.d(TAG, "onNewGcmPushReceived");
        // A null bundle is rejected before any proxy is created or connected.
        if (params == null) {
            mLog.e(TAG, "onNewGcmPushReceived invalid parameter");
            return;
        }
        try {
            final NabProxy proxy = newNabProxy();
            if (proxy == null) {
                mLog.d(TAG, "onNewGcmPushReceived, no service nab");
                return;
            }
            tryToConnect(proxy);
            IOperationObserver callback = new IOperationObserver() {

                @Override
                public void onEnd(OperationResult result) {
                    // A sync refresh starts only when the service reports success with Integer
                    // data equal to 1 and auto-sync is on; in every case the proxy is disconnected
                    // once onEnd returns.
                    if (result != null
                            && result.getCode() == OperationResult.RESULT_SUCCEEDED
                            && result.getData() != null
                            && ((Integer) result.getData()).intValue() == 0x01) {
                        try {
                            if (mNabSyncManager.isAutoSyncEnabled()) {
                                mNabSyncManager.setSyncState(true);
                                mNabSyncManager.refreshState(proxy);
                            }
                        } catch (NabException e) {
                            mLog.e(TAG, "onNewGcmPushReceived - onEnd : exception " + e);
                        }
                    }
                    proxy.disconnect();
                }
            };
            proxy.getPushNotification().onPushNotificationReceived(params, callback);
        } catch (NabException e) {
            mLog.e(TAG, "onNewGcmPushReceived : exception " + e);
        }
    }

    private void doAutoAuth() {
        // The current token is first recorded as expired, then a fresh one is requested; if the
        // refresh throws, mAuthToken keeps its previous value and the login below uses that.
        final String unauthorizedToken = mAuthenticationManager.getAccessToken();
        if (!TextUtils.isEmpty(unauthorizedToken)) {
            mAuthenticationManager.addExpiredAccessToken(unauthorizedToken);
		}
        try {
            mAuthToken = mAuthenticationManager.refreshAccessToken();
        } catch (AuthModelException ame) {
            mLog.e(TAG, "renewAuthenticationToken exception" + ame);
        }
        // Logs in again with the URL saved by the last doAuth() and without refreshing remote
        // activity.
        doAuth(mNabUrl, mAuthToken, false);
    }

    /**
     * Uses the authentication manager's current token and refreshes remote activity after login.
     */
    public void doAuth(String nabUrl) {
        final String authToken = mAuthenticationManager.getAccessToken();
        doAuth(nabUrl, authToken, true);
    }

    public void synchronize(Map<String, Object> hsoptions, NabResultHandler callback) {
        mLog.d(TAG, "synchronize");
        // The login blocks this thread, for up to SERVICE_LOGIN_TIMEOUT, before the sync request
        // is passed on; the URL comes from the "sync-server-url" option.
        doAuth((String) hsoptions.get("sync-server-url"));
        if (mNabSyncManager != null) {
            mNabSyncManager.synchronize(hsoptions, callback);
        } else {
            mLog.e(TAG, "synchronize : invalid NabSyncManager");
            if (callback != null) {
                // Without a sync manager, the failure goes straight to the callback on this thread
                // as NabException(3).
                callback.onNabCallFail(new NabException(3));
            }
        }
    }

    private void doAuth(String nabUrl, String authToken, boolean bRefreshActivity) {
        mLog.d(TAG, "doAuth : nabUrl " + nabUrl + " hasAuthToken " + !TextUtils.isEmpty(authToken)
                + " bRefreshActivity " + bRefreshActivity);
        // An empty token or URL ends the call after logging: no login is tried and no auth
        // listener is notified.
        if (TextUtils.isEmpty(authToken)) {
            mLog.e(TAG, "doAuth no authentication token");
        } else if (TextUtils.isEmpty(nabUrl)) {
            mLog.e(TAG, "doAuth no NabUrl");
        } else {
            Map<String, Object> hsclient = new HashMap<>();
            hsclient.put("nab_auth_token", authToken);
            hsclient.put("nab_url", nabUrl);
            hsclient.put("nab_push_token", mPushToken);
            // The two client headers are added only when a parameter provider was injected; the
            // header names and values both come from it.
            if(mNabParameter != null) {
                Map<String, String> headers = new HashMap<>();
                headers.put(mNabParameter.getHeaderClientIdentifier(), mNabParameter.getIdentifier());
                headers.put(mNabParameter.getHeaderClientPlatform(), mNabParameter.getPlatform()) ;
                hsclient.put("nab_http_headers", headers);
            }
            doAuth(hsclient, bRefreshActivity);
        }
    }

    private void doAuth(Map<String, Object> result, boolean bRefreshActivity) {
        mLog.d(TAG, "doAuth : bRefreshActivity " + bRefreshActivity);
        // Already authenticated means no new login; resetAuth() must clear mAuthOk to force one.
        if (mAuthOk) {
            mLog.d(TAG, "doAuth already authenticated");
            return;
        }
        NabProxy proxy = newNabProxy();
        if (proxy == null) {
            mLog.d(TAG, "doAuth, no service nab");
            return;
        }
        tryToConnect(proxy);

        // The flag, set under the callback's lock, tells the waiter whether onEnd already ran, so
        // a login that completes before the wait begins does not cost the full 30-second timeout.
        final boolean[] loginEnded = new boolean[1];
        IOperationObserver callback = new IOperationObserver() {
            @Override
            public void onEnd(OperationResult result) {
                // mAuthOk is set, waiters are woken and listeners are notified while this
                // observer's lock is held.
                synchronized (this) {
                    loginEnded[0] = true;
                    mLog.d(TAG, "doAuth onEnd result " + result.getCode());
                    if (result.getCode() == OperationResult.RESULT_SUCCEEDED) {
                        mAuthOk = true;
                    } else {
                        mAuthOk = false;
                    }
                    notifyAll();
                    notifyAuthListener(result);
                }
            }
        };
        proxy.getNabServiceApi().login(result, callback);
        synchronized (callback) {
            while (true) {
                try {
                    // An interrupt is logged and the loop re-checks the flag and waits again;
                    // otherwise a single wait ends the loop, either on notification or after the
                    // timeout, and a timeout leaves mAuthOk unchanged.
                    if (!loginEnded[0]) {
                        callback.wait(SERVICE_LOGIN_TIMEOUT);
                    }
                    break;
                } catch (InterruptedException ie) {
                    mLog.e(TAG, "doAuth", ie);
                }
            }
        }
        // The token and URL are read back from the login map, so a later doAutoAuth() reuses
        // exactly what was sent.
        mLoginCalled = true;
        mAuthToken = (String) result.get("nab_auth_token");
        mNabUrl = (String) result.get("nab_url");
        mLog.d(TAG, "doAuth result " + mAuthOk + " mNabUrl " + mNabUrl + " hasAuthToken "
                + !TextUtils.isEmpty(mAuthToken));
        // Replays a push registration held back before login; if login failed, mAuthOk is still
        // false and the registration is held again.
        if (mGcmRegistrationAfterLogin) {
            onNewGcmRegistrationId();
        }
        // The sync state is refreshed with the same connected proxy before it is disconnected.
        mNabSyncManager.refreshState(proxy);
        proxy.disconnect();
        if (bRefreshActivity) {
            mNabRemoteAccess.refreshActivity();
        }
        mLog.d(TAG, "end doAuth");
        return;
    }

    public void resetApp(Map<String, Object> result, NabResultHandler callback)
            throws NabException {
        NabProxy proxy = newNabProxy();
        if (proxy == null) {
            mLog.d(TAG, "resetApp, no service nab");
            return;
        }
        // Nothing is sent when both flags are already clear, so repeated logouts are no-ops.
        if (!mLoginCalled && !mAuthOk) {
            mLog.d(TAG, "resetApp already logout");
            return;
        }
        mLog.d(TAG, "resetApp");
        // Flags are cleared before the logout call, so the manager counts as logged out whatever
        // the service answers.
        mLoginCalled = false;
        mAuthOk = false;
        tryToConnect(proxy);

        IOperationObserver logoutObserver = new IOperationObserver() {
            @Override
            public void onEnd(OperationResult result) {
                synchronized (this) {
                    notifyAll();
                    if (result.getCode() == OperationResult.RESULT_SUCCEEDED) {
                        mNabRemoteAccess.clear();
                        mLog.d(TAG, "resetApp, completed");
                    } else {
                        mLog.d(TAG, "resetApp, failed");
                    }
                }
            }
        };
        proxy.getNabServiceApi().logout(null, logoutObserver);
        synchronized (logoutObserver) {
            while (true) {
                try {
                    // Waits at most SERVICE_LOGOUT_TIMEOUT for the logout observer to notify; on
                    // success the observer also clears the remote-access state.
                    logoutObserver.wait(SERVICE_LOGOUT_TIMEOUT);
                    break;
                } catch (InterruptedException ie) {
                    mLog.e(TAG, "resetApp", ie);
                }
            }
        }
        proxy.disconnect();
        mLog.d(TAG, "end resetApp");
    }

    public void getNewAuthenticationToken(final Map<String, Object> hsoptions,
        final NabResultHandler callback, final boolean sync) {
        // Runs on the executor as GET_APP_TOKENS; if the executor rejects the task, execute()
        // reports the rejection to the callback.
        execute(new WsgRunnable() {

            @Override
            public void run() {
                try {
                    if (mNabSyncManager != null) {
                        mLog.d(TAG, "getNewAuthenticationToken");
                        // Clearing the flags first stops doAuth() from returning early because of
                        // an earlier successful login.
                        resetAuth();
                        doAutoAuth();
                        OperationResult result = new OperationResult();
                        // Success is judged by whether a token is now held, not by mAuthOk, and
                        // listeners receive that result after the optional synchronize call.
                        if (!TextUtils.isEmpty(mAuthToken)) {
                            mNabSyncManager.setSyncState(true);
                            if (sync)
                                mNabSyncManager.synchronize(hsoptions, callback);
                            result.setCode(OperationResult.RESULT_SUCCEEDED);
                        } else {
                            result.setCode(OperationResult.RESULT_FAILED);
                        }
                        notifyAuthListener(result);
                    }
                } catch (NabException nabex) {
                    mLog.e(TAG, "Operation Result Code " + nabex.getErrorCode(), nabex);
                    if (callback != null)
                        callback.onNabCallFail(nabex);
                }
            }

            @Override
            public NabActions getAction() {
                return NabActions.GET_APP_TOKENS;
            }
        }, callback);
    }

    public void setAccountFilePath(final String filePath, final NabResultHandler callback) {
        // The proxy is created and connected on the calling thread; the queued task makes the call
        // and then disconnects it.
        final NabProxy proxy = newNabProxy();
        if (proxy == null) {
            mLog.d(TAG, "NabAccount setAccountFilePath, no service nab");
            return;
        }
        mLog.d(TAG, "NabAccount setAccountFilePath");       
        tryToConnect(proxy);
        execute(new WsgRunnable() {

            @Override
            public void run() {
                try {
                    proxy.getNabServiceApi().setAccountFilePath(filePath);
                    if (callback != null)
                        callback.onNabCallSuccess(NabActions.SET_ACCOUNT_FILE_PATH, null);
                } catch (NabException nabEx) {
                    mLog.d(TAG, "NabAccount setAccountFilePath NabException " + nabEx.getMessage());
                    if (callback != null)
                        callback.onNabCallFail(nabEx);
                }
                mLog.d(TAG, "onPostExecute");
                proxy.disconnect();
            }

            @Override
            public NabActions getAction() {
                return NabActions.SET_ACCOUNT_FILE_PATH;
            }
        }, callback);
    }

    /**
     * NabException is unchecked, so NabException(101) leaves this method without a throws
     * clause; callers that catch NabException still get it.
     */
    @SneakyThrows
    private void tryToConnect(NabProxy proxy) {
        // A null proxy is only logged; nothing is thrown in that case.
        if (proxy != null) {
            IOperationObserver callback = new IOperationObserver() {

                @Override
                public void onEnd(OperationResult result) {
                    synchronized (this) {
                        notifyAll();
                    }
                }
            };
            // Wait for the service binding only when the proxy is not connected yet; a service
            // already started connects it within connect(), before any wait.
            if (!proxy.connect(callback)) {
                synchronized (callback) {
                    while (!proxy.isConnected()) {
                        try {
                            callback.wait(SERVICE_CONNECTION_TIMEOUT);
                            break;
                        } catch (InterruptedException ie) {
                            mLog.e(TAG, "tryToConnect first use", ie);
                        }
                    }
                }
                // After the bounded wait, a proxy that is still unconnected triggers a failed
                // notification to the auth listeners before NabException(101) is thrown to the
                // caller.
                if (!proxy.isConnected()) {
                    mLog.e(TAG, "tryToConnect cannot connect to the nab service");
                    OperationResult result = new OperationResult();
                    result.setCode(OperationResult.RESULT_FAILED);
                    notifyAuthListener(result);
                    throw new NabException(101);
                }
            }
        } else {
            mLog.e(TAG, "tryToConnect invalid parameter");
        }
    }

    private void notifyAuthListener(OperationResult result) {
        mLog.d(TAG, "notifyAuthListener code " + result.getCode());
        List<AuthListener> listeners;
        synchronized (mAuthListener) {
            // Listeners are called on a copy, outside the lock, so a listener that registers
            // during its callback joins the next notification rather than changing the list being
            // iterated.
            listeners = new ArrayList<>(mAuthListener);
            // Listeners are removed before they are called, so each registration is notified at
            // most once.
            mAuthListener.clear();
        }
        for (AuthListener listener : listeners) {
            listener.onAuthFinished();
        }
    }

    /**
     * Synchronized on the manager; clears both flags so that the next doAuth() performs a real
     * login.
     */
    private synchronized void resetAuth() {
        mLog.d(TAG, "resetAuth");
        mLoginCalled = false;
        mAuthOk = false;
    }
}
