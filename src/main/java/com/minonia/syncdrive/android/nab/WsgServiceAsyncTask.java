package com.minonia.syncdrive.android.nab;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs one service call through the manager: waits for login, connects the proxy and its
 * synchronization, then hands any result to the handler through the manager's result launcher.
 */
public class WsgServiceAsyncTask implements NabManager.AuthListener, NabManager.WsgRunnable, IOperationObserver {

	private static final String TAG = WsgServiceAsyncTask.class.getSimpleName();
	
	// maximum time in milliseconds to wait for the authentication to finish
	public static final int WAIT_AUTH_TIMEOUT = 5 * 1000; 
	
	private final Log mLog;

	protected NabActions mAction;
	
	protected NabProxy mNabProxy;
	
	protected Map<String, Object> mParams;
	
	/**
	 * Monitor shared by waitAuthentication and onAuthFinished; it exists only to be waited on and
	 * notified.
	 */
	private Object mWaitAuthentication = new Object();

	private NabManager mNabManager;
	
	private NabResultHandler mResultHandler;
	
	@Override
	public NabActions getAction() {
		return mAction;
	}

	public WsgServiceAsyncTask(Log log, NabActions action, Map<String, Object> params, NabResultHandler resultHandler, NabManager nabManager){
		mLog = log;
		mAction = action;
		mParams = params;
		mResultHandler = resultHandler;
		mNabManager = nabManager;
		if (mParams == null) {
			mParams = new HashMap<String, Object>();
		}
	}

	@Override
	public void onAuthFinished(){
		synchronized(mWaitAuthentication){
			 mWaitAuthentication.notifyAll();
		 }
	 }

	/**
	 * Wait for Asynchronous authentication process with the {@link #WAIT_AUTH_TIMEOUT} timeout
	 */
	private void waitAuthentication(){
		// Returns at once when a login has already been called, so no listener is registered and
		// no wait happens.
		if (mNabManager.isLoginCalled()) {
			return;
		}
		// Registered before taking the monitor, and the unregister in the finally block runs on
		// every exit path, including an interrupted wait.
		mNabManager.registerListener(this);
		try{
			synchronized(mWaitAuthentication) {
		
				try {
						// A single timed wait of at most WAIT_AUTH_TIMEOUT (5000 ms); the method
						// then returns whether or not onAuthFinished fired, so callers must check
						// the auth state themselves.
						mWaitAuthentication.wait(WAIT_AUTH_TIMEOUT);
				} catch (InterruptedException e) {
					// The interrupt is logged and not restored; the method simply returns early.
					mLog.e(TAG, "waitAuthentication", e);
				} 
			}
		}finally{
			mNabManager.unregisterListener(this);
		}
	}

	/**
	 * Should be called in the background method to init the {@link NabProxy}
	 * @param checkAuth if true the call is not executed if the user is not authenticated 
	 * @return an error result if any, otherwise null
	 */
	protected OperationResult initTaskInBackground(boolean checkAuth){
		// The wait always happens first, even when checkAuth is false.
		waitAuthentication();
		if (checkAuth && !mNabManager.isAuthOk()) {
			OperationResult result = new OperationResult();
			result.setCode(OperationResult.RESULT_FAILED);
			return result;
		}
		
		OperationResult result = null;
		
		// A new proxy replaces any earlier one without disconnecting it.
		mNabProxy = mNabManager.newNabProxy();
		
		if (!tryToConnect()) { 
			mLog.e(TAG, "cannot connect to the nab service");
			result = new OperationResult();
			result.setCode(OperationResult.RESULT_FAILED);
			return result; 
		}
		
		try {
			if (!mNabProxy.getSynchronization().tryToConnect()) { 
				mLog.e(TAG, "cannot connect to the nab Sync");
				result = new OperationResult();
				result.setCode(OperationResult.RESULT_FAILED);
				return result; 
			}
		} catch (NabException e) {
			mLog.e(TAG, "Operation Result Code " + e.getErrorCode(), e);
			if (result == null) {
				result = new OperationResult();
			}
			result.setCode(OperationResult.RESULT_FAILED);
		}
		return result;
	}
	
	
	
	private boolean tryToConnect() {
		if (mNabProxy != null) {
			// The observer waits and notifies on itself, so the lock taken below must be the same
			// observer object.
			IOperationObserver observer = new IOperationObserver() {
				
				@Override
				public void onEnd(OperationResult result) {
					// notify the waiting connection thread
					synchronized (this) {
						this.notifyAll();
					}
				}
			};
	
			// A false return from connect means the connection is still pending, and the result
			// arrives later through onEnd, or has already come within connect() when the service
			// was started.
			if (!mNabProxy.connect(observer)) {
				// waits for the action end or for the timeout, waiting again when interrupted
				synchronized (observer) {
					// Each wait lasts up to 10000 ms, and an interrupt starts a fresh wait.
					// Connected or not, the state is read from isConnected afterwards.
					while (!mNabProxy.isConnected()) {
						try {
							observer.wait(10000L);
						} catch (InterruptedException ie) {
							mLog.e(TAG,"tryToConnect ", ie);
							continue;
						}
						break;
					}
				}
			}
			return mNabProxy.isConnected();
		} else {
			mLog.e(TAG, "tryToConnect invalid parameter");
			return false;
		}
	}
	
	/**
	 * Drops the proxy reference so tryToConnect reports failure until a new proxy is created.
	 */
	protected void disconnect() {
		if (mNabProxy != null) {
			mNabProxy.disconnect();
			mNabProxy = null;
		}
	}

	/**
	 * Should be overridden to process the service call in the background
	 * @return null in automatic success (with at least a {@link #onEnd(OperationResult)} callback), otherwise the operation result
	 */
	protected OperationResult doInBackground(){
		return null;
	}

	@Override
	public void run() {
		// A null result means the subclass reports its outcome through its own onEnd callback, so
		// onEnd is not called twice.
		OperationResult result = doInBackground();
		if (result != null) {
			onEnd(result);
		}
	}
	
	public void execute() {
		mNabManager.execute(this, mResultHandler);
	}

	@Override
	public void onEnd(OperationResult result) {
		// nothing to do
	}

	public boolean hasResultHandler() {
		return mResultHandler != null;
	}
	
	public NabResultHandler getResultHandler() {
		return mResultHandler;
	}
	
	public void onNabCallSuccess(NabActions action, Map<String, Object> params) {
		if (null != mResultHandler) {
			mNabManager.getResultLauncher().sendResult(mResultHandler, action, params);
		}
	}
	
	public void onNabCallFail(NabException exception) {
		onNabCallFail(mResultHandler, exception);
	}
	
	/**
	 * Nothing is sent when the handler is null, so failures are dropped silently without one.
	 */
	protected void onNabCallFail(NabResultHandler resultHandler, NabException exception) {
		if (null != resultHandler) {
			mNabManager.getResultLauncher().sendResult(resultHandler, exception);
		}
	}
}
