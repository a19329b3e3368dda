/*
 * Runs MMS transactions on a background HandlerThread and broadcasts each transaction's final
 * state. onStartCommand posts the intent to ServiceHandler, which calls onNewIntent; that wraps
 * the extras in a TransactionBundle and posts it back as a transaction request. The handler builds
 * a NotificationTransaction, and processTransaction skips it if an equivalent one is already held,
 * otherwise records it in mProcessing, attaches the service as observer and starts it. When the
 * transaction notifies, update removes it, broadcasts its state and stops the service for that
 * start id. Locks on mProcessing cover both transaction lists.
 */
package com.minonia.mct.sdk.messaging.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.messaging.MessagingNotification;
import com.minonia.mct.sdk.messaging.android.mms.transaction.NotificationTransaction;
import com.minonia.mct.sdk.messaging.android.mms.transaction.Observable;
import com.minonia.mct.sdk.messaging.android.mms.transaction.Observer;
import com.minonia.mct.sdk.messaging.android.mms.transaction.Transaction;
import com.minonia.mct.sdk.messaging.android.mms.transaction.TransactionBundle;
import com.minonia.mct.sdk.messaging.android.mms.transaction.TransactionState;

import java.util.ArrayList;

/**
 * Processes MMS transactions on a background handler thread and broadcasts
 * their results when they complete.
 */
public class TransactionService extends Service implements Observer {

    public static final String STATE_URI    = "uri";
    public static final String STATE        = "state";
    public static final String TRANSACTION_COMPLETED_ACTION = "android.intent.action.TRANSACTION_COMPLETED_ACTION";
    public static final String ACTION_ONALARM = "android.intent.action.ACTION_ONALARM";
    public static final String ACTION_ENABLE_AUTO_RETRIEVE =
        "android.intent.action.ACTION_ENABLE_AUTO_RETRIEVE";

    private static final String TAG = "TransactionService";
    private static final int EVENT_TRANSACTION_REQUEST = 1;
    private static final int EVENT_CONTINUE_MMS_CONNECTIVITY = 3;
    private static final int EVENT_HANDLE_NEXT_PENDING_TRANSACTION = 4;
    private static final int EVENT_NEW_INTENT = 5;
    private static final int EVENT_QUIT = 100;
    
    /**
     * 30 * 1000 ms = 30 seconds, the delay of the connectivity event that processTransaction
     * schedules and handleMessage then ignores.
     */
    private static final int APN_EXTENSION_WAIT     = 30 * 1000;

    private PowerManager.WakeLock mWakeLock;
    private Looper                mServiceLooper;
    private ServiceHandler        mServiceHandler;
    /**
     * Holds each transaction from the moment processTransaction starts it until update removes it;
     * together with mPending it is the set checked for equivalent transactions.
     */
    private final ArrayList<Transaction> mProcessing  = new ArrayList<Transaction>();
    private final ArrayList<Transaction> mPending     = new ArrayList<Transaction>();

    private MessagingNotification mMessagingNotification = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mMessagingNotification = new MessagingNotification( this.getApplicationContext() );
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();

        mServiceLooper            = thread.getLooper();
        mServiceHandler           = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent posts nothing, so no transaction is requested for that start.
        if (intent != null) {
            Message msg = mServiceHandler.obtainMessage(EVENT_NEW_INTENT);
            msg.arg1 = startId;
            msg.obj = intent;
            mServiceHandler.sendMessage(msg);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents arrive.
        return Service.START_NOT_STICKY;
    }

    /**
     * Handle an intent that is passed in by turning its extras into a
     * transaction request for the handler thread.
     */
    public void onNewIntent(Intent intent, int serviceId) {
    	// Runs on the handler thread; the bundle is posted again as EVENT_TRANSACTION_REQUEST, so
    	// request handling is a separate message taken in queue order.
    	launchTransaction(serviceId, new TransactionBundle(intent.getExtras()), false);
    }

    private void launchTransaction(int serviceId, TransactionBundle txnBundle,
            boolean noNetwork) {
        Message msg = mServiceHandler.obtainMessage(EVENT_TRANSACTION_REQUEST);
        msg.arg1 = serviceId;
        msg.obj = txnBundle;
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public void onDestroy() {
        mPending.isEmpty();

        // Tell the handler thread to quit its looper.
        mServiceHandler.sendEmptyMessage(EVENT_QUIT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void update(Observable observable) {
        // Only Transaction observables are expected; any other type throws here, before the try,
        // so no stopSelf runs.
        Transaction transaction = (Transaction) observable;
        int serviceId = transaction.getServiceId();

        try {
            synchronized (mProcessing) {
                // Once removed, an equivalent transaction can again pass the duplicate check in
                // processTransaction.
                mProcessing.remove(transaction);
                mPending.size();
            }

            Intent intent = new Intent(TRANSACTION_COMPLETED_ACTION);
            TransactionState state = transaction.getState();
            int stateInt           = state.getState();
            // STATE always carries the raw state; only state 1 also adds STATE_URI below.
            intent.putExtra( STATE, stateInt );

            // state 1: the transaction succeeded
            if (stateInt == 1) {
                intent.putExtra(STATE_URI, state.getContentUri());
                int type = transaction.getType();
                // notification (0) and retrieve (1) transactions update the new message indicator
                if (type == 0 || type == 1) {
                    mMessagingNotification.blockingUpdateNewMessageIndicator( state.getContentUri() );
                }
            }

            MCTBroadcastManager.getInstance(this).sendBroadcast(intent);
        } finally {
            // Runs even if building or sending the broadcast throws; stopSelf(startId) stops the
            // service only when serviceId is the latest start id, so a newer start keeps it alive.
            transaction.detach(this);
            stopSelf(serviceId);
        }
    }

    @SuppressLint("HandlerLeak")
	private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // arg1 carries the start id for both intent and request messages.
            int serviceId = msg.arg1;
            Transaction transaction = null;

            switch (msg.what) {

            case EVENT_NEW_INTENT:
                onNewIntent((Intent)msg.obj, serviceId);
                break;

            case EVENT_TRANSACTION_REQUEST:
                try {
                    TransactionBundle txnBundle = (TransactionBundle) msg.obj;
                    int transactionType = txnBundle.getTransactionType();

                    // Only type 0 with a non-null uri yields a transaction; anything else leaves
                    // it null, so the finally block stops the service for this start id.
                    switch ( transactionType ) {
                        // notification transaction
                        case 0:
                            String uri = txnBundle.getUri();
                            if (uri != null) {
                                transaction = new NotificationTransaction(TransactionService.this, serviceId, uri);
                            }
                            break;
                        default:
                            // Do nothing
                        break;
                    }

                    if (transaction != null) {
                        if (!processTransaction(transaction)) {
                            transaction = null;
                        }
                    }
                } catch (Exception e) {
                    // Undoes the attach and the mProcessing entry for a transaction that failed
                    // after creation; clearing the reference makes the finally block call
                    // stopSelf.
                    if (transaction != null) {
                        try {
                            transaction.detach(TransactionService.this);
                            if (mProcessing.contains(transaction)) {
                                synchronized (mProcessing) {
                                    mProcessing.remove(transaction);
                                }
                            }
                        } catch (Exception ignored) {
                            // cleanup failures are ignored; the service is stopped below
                        } finally {
                            transaction = null;
                        }
                    }
                } finally {
                    // A start id with no running transaction is stopped here; one with a running
                    // transaction is stopped by update when it completes.
                    if (transaction == null) {
                        stopSelf(serviceId);
                    }
                }
                break;
            case EVENT_CONTINUE_MMS_CONNECTIVITY:
            case EVENT_HANDLE_NEXT_PENDING_TRANSACTION:
                // nothing to do
                break;
            case EVENT_QUIT:
                // quit discards messages still queued, including a pending delayed connectivity
                // event, and ends the HandlerThread's loop.
                getLooper().quit();
                return;

            default:
                return;
            }
        }

        /**
         * Internal method to begin processing a transaction.
         * @param transaction the transaction. Must not be {@code null}.
         * @return always {@code true}; an equivalent transaction that is already
         * pending or processing is not started again.
         */
        private boolean processTransaction(Transaction transaction) {
            // Check if transaction already processing
            synchronized (mProcessing) {
                // An equivalent transaction in either list makes this return true without adding,
                // attaching or processing the new one.
                for (Transaction t : mPending) {
                    if (t.isEquivalent(transaction)) {
                        return true;
                    }
                }
                for (Transaction t : mProcessing) {
                    if (t.isEquivalent(transaction)) {
                        return true;
                    }
                }

                mProcessing.add(transaction);
            }

            // Schedule a connectivity check, then start the transaction.
            sendMessageDelayed(obtainMessage(EVENT_CONTINUE_MMS_CONNECTIVITY),
                               APN_EXTENSION_WAIT);
            // The service is attached before process() so it is already registered when the
            // transaction reports completion to update.
            transaction.attach(TransactionService.this);
            transaction.process();
            return true;
        }
    }
}
