/*
 * Holds failed request handles, keyed by operation id, that are waiting to be sent again, and
 * resends each one by reading its stored row and passing it to the shared request object inside an
 * Intent. A caller reports a failure through addQueue. The handle is kept only when its retry
 * policy accepts the error type, or the error asks for an immediate retry, and only while its
 * attempt count is below the configured maximum. Immediate-retry errors are resent at once; the
 * rest wait until networkConnected takes the whole queue and resends it. Each resend raises the
 * handle's attempt count first and ships that count with the data, and every access to the map
 * locks on the map itself.
 */
package com.vallevel.service.request;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.util.SparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.impl.NetworkManager;

public class BRequestRetryController implements NetworkManager.NetworkEventListener {

    private static final String TAG = "BRequestRetryController - ";

    private static final boolean LOCAL_DEBUG = RequestManager.LOCAL_DEBUG;

    /**
     * Used only to read stored request rows through RequestTools; if it is null, getRequestData
     * returns null and no resend is made.
     */
    private Context _context = null;
    
    /** The map containing the request handle id and the request handle. **/
    protected SparseArray<RequestManager.TRequestHandle> _requestHandles = null;
    
    // the maximum number of attempts for a request
    private int _maxUnsuccessfulAttemps = 0;
    
    /**
     * Receives every resend as an Intent that carries the request row and the attempt count.
     */
    private RequestManager.RequestManagerShareObject _requestManagerShareObject = null;
    
    // Retry policies for requests.
    public static final int RETRY_POLICY_NONE = 0;
    /**
     * Accepts network-unavailable and communication errors, so those requests wait in the queue
     * for the next connection.
     */
    public static final int RETRY_POLICY_NETWORK_AVAILABLE = 1;
    public static final int RETRY_POLICY_SERVICE_AVAILABLE = 2;
    
    /**
     * The map is created before the listener is registered, so a networkConnected callback
     * arriving right after registration finds it ready. With a null register the error is only
     * logged and this instance is never registered.
     */
    public BRequestRetryController(Context a_Context, int a_MaxUnsuccessfulAttemps, NetworkManager.INetworkEventRegister a_NetworkEventRegister, RequestManager.RequestManagerShareObject a_RequestManagerShareObj) {
        
        _requestHandles = new SparseArray<RequestManager.TRequestHandle>();
        
        _context = a_Context;
        _maxUnsuccessfulAttemps = a_MaxUnsuccessfulAttemps;
        _requestManagerShareObject = a_RequestManagerShareObj;

        if (a_NetworkEventRegister != null) {
            // Register to the network event
            // the current instance implements the interface NetworkEventListener.
            a_NetworkEventRegister.registerNetworkEvent(this);
        } else {
            Log.e(CoreConfig.TAG_APP, TAG + "BRequestRetryManager: NetworkEventRegister null");
        }
    }

    /**
     * Maps the handle's retry policy to the error types it accepts. For example, a
     * server-unavailable error gives false under RETRY_POLICY_NETWORK_AVAILABLE but true under
     * RETRY_POLICY_SERVICE_AVAILABLE. A null handle or an unknown policy value is logged and
     * counts as no retry.
     */
    private boolean checkPolicy(RequestManager.TRequestHandle a_Operation, int a_ErrorType) {
        if (a_Operation == null) {
            Log.e(CoreConfig.TAG_APP, TAG + "checkPolicy: operation null");
            return false;
        }
                
        switch (a_Operation._retryPolicy) {
        case RETRY_POLICY_NONE:
            return false;

        case RETRY_POLICY_NETWORK_AVAILABLE:
            return (a_ErrorType == RequestManager.ERROR_NETWORK_UNAVAILABLE
                    || a_ErrorType == RequestManager.ERROR_COMMUNICATION);

        case RETRY_POLICY_SERVICE_AVAILABLE:
            // same errors as the network policy, plus error 503
            return (a_ErrorType == RequestManager.ERROR_NETWORK_UNAVAILABLE 
                    || a_ErrorType == RequestManager.ERROR_COMMUNICATION
                    || a_ErrorType == RequestManager.ERROR_SERVER_UNAVAILABLE);

        default:
            Log.e(CoreConfig.TAG_APP, TAG + "checkPolicy: unknown policy = " + a_Operation._retryPolicy);
            return false;

        }
    }

    /**
     * Returns true when the handle is kept for a retry, and false when it is null, neither check
     * passes, or its attempts already reached the maximum. With a maximum of 3, a handle at 2
     * attempts is stored; on an immediate-retry error it moves to 3 and is resent, and a later
     * report at 3 is refused.
     */
    public boolean addQueue(RequestManager.TRequestHandle a_Operation, int a_ErrorType) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "addQueue");
        }
        synchronized (_requestHandles) {

            if (a_Operation == null) {
                Log.e(CoreConfig.TAG_APP, TAG + "addQueue: operation null");
                return false;
            }

            // Either check is enough to go on: an immediate-retry error passes even when the
            // handle's policy is RETRY_POLICY_NONE.
            if (!checkPolicy(a_Operation, a_ErrorType) 
                    && !checkRetryNow(a_ErrorType)) {
                if( CoreConfig.DEBUG )  Log.d(CoreConfig.TAG_APP, TAG + "addQueue: policy doesn't apply = " + a_Operation._retryPolicy);
                return false;
            }
            
            // The limit is tested before the increment below, so a resend from this method can
            // bring the count up to the maximum but never past it.
            if (a_Operation._nbAttempts >= _maxUnsuccessfulAttemps) {
                if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "addQueue: number of attemps exceeded"); }
                return false;
            }

            // Keyed by operation id, so a second failure for the same id replaces the earlier
            // handle. The handle stays queued after an immediate resend, so the next connection
            // sends it again unless removeQueue drops it first.
            _requestHandles.put(a_Operation._operationId, a_Operation);
            
            if (checkRetryNow(a_ErrorType)) {
                TRequestData l_RequestData = getRequestData(_context, a_Operation._operationId);
                if (l_RequestData != null) {
                    a_Operation._nbAttempts++; // increase the number of retries
                    executeRequest(l_RequestData, a_Operation._nbAttempts);
                } else {
                    // A missing row leaves the handle queued and still returns true, with no
                    // resend.
                    Log.e(CoreConfig.TAG_APP, TAG + "addQueue: no data associate with operation id = " + a_Operation._operationId);
                }                
            }

            return true;
        }
    }

    /**
     * An operation id of 0 is rejected. Deleting an id that is not queued changes nothing but
     * still returns true.
     */
    public boolean removeQueue(int a_OpId) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "removeQueue");
        }
        synchronized (_requestHandles) {

            if (a_OpId == 0) {
                Log.e(CoreConfig.TAG_APP, TAG + "removeQueue: operation null");
                return false;
            }

            _requestHandles.delete(a_OpId);

            return true;
        }
    }

    /**
     * Copies the first row stored for the operation id into a new TRequestData, reading each
     * column by its index from RequestTables. Returns null when the context or cursor is null or
     * no row exists.
     */
    private TRequestData getRequestData(Context a_Context, int a_OpId) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + "getRequestData operation ID = " + a_OpId);
        }

        if (a_Context == null) {
            Log.e(CoreConfig.TAG_APP, TAG + "getRequestData: context null");
            return null;
        }

        Cursor l_RequestCursor = null;

        TRequestData l_Result = null;

        try {
            l_RequestCursor = RequestTools.getRequest(a_Context, a_OpId);

            if (l_RequestCursor == null) {
                Log.e(CoreConfig.TAG_APP, TAG + "getRequestData: cursor null");
            } else if (l_RequestCursor.moveToFirst()) {
                l_Result = new TRequestData();

                l_Result.RequestFactory = l_RequestCursor.getString(RequestTables.RequestData.REQUEST_FACTORY_COLUMN_INDEX);
                l_Result.OperationId = l_RequestCursor.getInt(RequestTables.RequestData.OPERATION_ID_COLUMN_INDEX);
                l_Result.RequestType = l_RequestCursor.getInt(RequestTables.RequestData.REQUEST_TYPE_COLUMN_INDEX);
                l_Result.RequestMode = l_RequestCursor.getInt(RequestTables.RequestData.REQUEST_MODE_COLUMN_INDEX);
                l_Result.StringParam1 = l_RequestCursor.getString(RequestTables.RequestData.STRING_PARAM1_COLUMN_INDEX);
                l_Result.StringParam2 = l_RequestCursor.getString(RequestTables.RequestData.STRING_PARAM2_COLUMN_INDEX);
                l_Result.StringParam3 = l_RequestCursor.getString(RequestTables.RequestData.STRING_PARAM3_COLUMN_INDEX);
                l_Result.StringParam4 = l_RequestCursor.getString(RequestTables.RequestData.STRING_PARAM4_COLUMN_INDEX);
                l_Result.StringParam5 = l_RequestCursor.getString(RequestTables.RequestData.STRING_PARAM5_COLUMN_INDEX);
                l_Result.IntegerParam1 = l_RequestCursor.getInt(RequestTables.RequestData.INTEGER_PARAM1_COLUMN_INDEX);
                l_Result.IntegerParam2 = l_RequestCursor.getInt(RequestTables.RequestData.INTEGER_PARAM2_COLUMN_INDEX);
                l_Result.IntegerParam3 = l_RequestCursor.getInt(RequestTables.RequestData.INTEGER_PARAM3_COLUMN_INDEX);
                l_Result.LongParam1 = l_RequestCursor.getLong(RequestTables.RequestData.LONG_PARAM1_COLUMN_INDEX);
                l_Result.LongParam2 = l_RequestCursor.getLong(RequestTables.RequestData.LONG_PARAM2_COLUMN_INDEX);

                l_Result.Status = l_RequestCursor.getInt(RequestTables.RequestData.STATUS_COLUMN_INDEX);
                l_Result.ResponseValue = l_RequestCursor.getString(RequestTables.RequestData.RESPONSE_VALUE_COLUMN_INDEX);
                l_Result.ErrorType = l_RequestCursor.getInt(RequestTables.RequestData.ERROR_TYPE_COLUMN_INDEX);
                
                l_Result.RetryPolicy = l_RequestCursor.getInt(RequestTables.RequestData.RETRY_POLICY_COLUMN_INDEX);
                l_Result.Retried = l_RequestCursor.getInt(RequestTables.RequestData.RETRIED_COLUMN_INDEX);
                l_Result.Created = l_RequestCursor.getInt(RequestTables.RequestData.CREATED_COLUMN_INDEX);

                l_Result.BundleParam = l_RequestCursor.getBlob(RequestTables.RequestData.BUNDLE_PARAM_COLUMN_INDEX);
            } else {
                Log.e(CoreConfig.TAG_APP, TAG + "getRequestData: cursor empty");
            }
        } finally {
            // The cursor is closed in finally, so it is released even if a column read throws.
            if (l_RequestCursor != null) {
                l_RequestCursor.close();
            }
        }

        return l_Result;
    }

    /**
     * Puts the row and attempt count under the extra keys _request_data and _retried; whatever
     * reads the Intent from the shared object must use those same keys.
     */
    private void executeRequest(TRequestData a_Data, int a_Retried) {
        if (a_Data == null) {
            Log.e(CoreConfig.TAG_APP, TAG + "executeRequest request datas null");
        }
        if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "executeRequest operation ID = " + a_Data.OperationId); }
        
        Intent l_Intent = new Intent();
        l_Intent.putExtra("_request_data", a_Data);
        l_Intent.putExtra("_retried", a_Retried);
        
        _requestManagerShareObject.addRequest(l_Intent);

    }

    /**
     * Copies and empties the queue under the lock, then resends outside it. Any addQueue call made
     * during the resends therefore lands in the fresh queue, not in this loop. The maximum is not
     * tested here; it is enforced only when addQueue is called again for a handle.
     */
    @Override
    public void networkConnected(int a_NetworkType) {
        if (CoreConfig.DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "networkConnected a_NetworkType " + a_NetworkType); }

        if (_requestHandles == null) {
            Log.e(CoreConfig.TAG_APP, TAG + "networkConnected - internal error: list of request handles not initialized");
            return;
        }

        // Save the existing request in the queue in a local object and clear the queue
        SparseArray<RequestManager.TRequestHandle> l_ArrayRequestHandles;
        synchronized (_requestHandles) {
            // The clone is a separate array, so clearing the field leaves the copy intact for the
            // loop below.
            l_ArrayRequestHandles = _requestHandles.clone();
            _requestHandles.clear();
        }

        // Foreach request in the local queue
        if (LOCAL_DEBUG) { Log.i(CoreConfig.TAG_APP, TAG + "networkConnected: will retry " + l_ArrayRequestHandles.size() + " requests."); }
        // SparseArray keeps its keys sorted, so handles are resent in ascending operation id
        // order.
        for (int it = 0; it < l_ArrayRequestHandles.size(); it++) {
            RequestManager.TRequestHandle l_RequestHandle = l_ArrayRequestHandles.valueAt(it);

            if (l_RequestHandle != null) {
                if (LOCAL_DEBUG) { Log.d(CoreConfig.TAG_APP, TAG + "networkConnected: retry handle id = " + l_RequestHandle._operationId); }

                // A handle whose row can no longer be read is logged and dropped, because the
                // queue was already cleared.
                TRequestData l_RequestData = getRequestData(_context, l_RequestHandle._operationId);
                if (l_RequestData != null) {
                    l_RequestHandle._nbAttempts++; // increase the number of retries
                    executeRequest(l_RequestData, l_RequestHandle._nbAttempts);
                } else {
                    Log.e(CoreConfig.TAG_APP, TAG + "networkConnected: no data associate with operation id = " + l_RequestHandle._operationId);
                }
            } else {
                Log.e(CoreConfig.TAG_APP, TAG + "networkConnected: operation null");
            }
        }
    }

    /**
     * A network switch leaves the queue untouched.
     */
    @Override
    public void networkSwitch(int a_OldNetworkType, int a_NewNetworkType) {
       
    }

    /**
     * Disconnection leaves the queue untouched; queued requests wait for the next
     * networkConnected.
     */
    @Override
    public void networkDisConnected(int a_NetworkType) {
       
    }
    
    // error type 26 triggers an immediate retry
    private boolean checkRetryNow(int a_ErrorType) {
        return a_ErrorType == RequestManager.ERROR_COMMUNICATION_RETRY;
    }
}
