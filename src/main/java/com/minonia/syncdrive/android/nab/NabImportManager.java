/*
 * Runs a SIM-contact import on a background task and reports the outcome through a
 * NabResultHandlerEx. importSim goes through makeServiceCall, which starts a new
 * WsgImportAsyncTask. Its doInBackground calls initTaskInBackground and starts the service import
 * only when that returns null, passing the task itself as both callback arguments. Progress
 * callbacks are forwarded to the handler, and onEnd reports success or failure and then
 * disconnects.
 */
package com.minonia.syncdrive.android.nab;

import android.content.Context;

import com.bridato.syncdrive.android.model.nab.NabResultHandlerEx;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;
import com.minonia.syncdrive.android.nab.api.IContactsImportProgressListener;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.util.Log;

import java.util.HashMap;
import java.util.Map;

public class NabImportManager {

    private NabManager mNabManager;

    private static final String TAG = "NabImportManager";

    private final Log mLog;

    public NabImportManager(final Context context, final Log log, final NabManager nabManager) {
        super();

        this.mLog   = log;
        this.mNabManager = nabManager;
    }

    /**
     * The action is only logged here. Each call builds and executes a new task, so repeated calls
     * run separate imports.
     */
    private void makeServiceCall(final NabActions action, final Map<String, Object> data, final NabResultHandlerEx handler) {
        mLog.d(TAG, "makeServiceCall : " + action);
        new WsgImportAsyncTask(data, handler).execute();
    }

    public void importSim(Map<String, Object> bundle, final NabResultHandlerEx handler) {
        mLog.d(TAG, "importSim");
        makeServiceCall(NabActions.IMPORT_SIM_CONTACTS, bundle, handler);
    }

    private class WsgImportAsyncTask extends WsgServiceAsyncTask implements IContactsImportProgressListener {

        public WsgImportAsyncTask(Map<String, Object> data, NabResultHandlerEx handler) {
            super(NabImportManager.this.mLog, null, data, handler, NabImportManager.this.mNabManager);
        }

        @Override
        protected OperationResult doInBackground() {
                // A null setup result lets the import start. Any non-null result skips the import
                // and is returned unchanged. After a successful import, doInBackground therefore
                // returns null.
                final OperationResult setupResult = initTaskInBackground(false);
                try{
                    if (setupResult == null) {
                        mNabProxy.getNabServiceApi().importSim(mParams, this, this);
                    }
                } catch (final NabException e) {
                    mLog.e(TAG, "Import Operation Result Code "+e.getErrorCode(),e);
                    if (setupResult != null) {
                        setupResult.setCode(OperationResult.RESULT_FAILED);
                    } else {
                        // When the import throws, a fresh result marked RESULT_FAILED is returned
                        // in place of the null setup result.
                        OperationResult result = new OperationResult();
                        result.setCode(OperationResult.RESULT_FAILED);
                        return result;
                    }
                }
                return setupResult;
        }

        /**
         * If the result handler is defined, this method will take care to return back the
         * data to the caller (implemented inside the handler) and close the connection.
         */
        @Override
        public void onEnd(final OperationResult opResult) {
            mLog.d(TAG, "onEnd : IMPORT_SIM_CONTACTS");
                // Nothing is reported when there is no handler or no result, but disconnect()
                // below still runs.
                if (hasResultHandler() && opResult != null) {
            	try{
            		mLog.d(TAG, "Import Operation Result Code "+opResult.getCode());
                    if (opResult.getCode() == OperationResult.RESULT_SUCCEEDED) {
                        // The extras are cast to HashMap without a check. Any exception from the
                        // cast or from the handler callbacks is caught and logged below, so
                        // disconnect() is still reached.
                        onNabCallSuccess(NabActions.IMPORT_SIM_CONTACTS, (HashMap<String, Object>)opResult.getExtras());
                    } else {
                    	mLog.e(TAG, "onNabCallFail ");
                    	// A code other than RESULT_SUCCEEDED is wrapped in a NabException and
                    	// passed to the failure path.
                    	onNabCallFail(new NabException(opResult.getCode()));
                    }
            	}catch(Exception e){
            		mLog.e(TAG, "onEnd ",e);
            	}
                }
                // Runs on every path, including a null result and callback errors.
                disconnect();
        }


        /**
         * Casts the stored handler to NabResultHandlerEx and passes the counts and the contact id
         * string through unchanged.
         */
        @Override
        public void onContactsImportProgress(long totalCount, long importedCount, String contactIdList) {
            ((NabResultHandlerEx)getResultHandler()).onNabCallProgress(totalCount, importedCount, contactIdList);
        }
    }

}
