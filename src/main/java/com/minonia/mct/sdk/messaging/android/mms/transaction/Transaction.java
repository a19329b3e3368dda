package com.minonia.mct.sdk.messaging.android.mms.transaction;

import android.content.Context;

/**
 * An MMS operation run by TransactionService. It reports its end through notifyObservers, with
 * its state telling success or failure.
 */
public abstract class Transaction extends Observable {
    public static final int NOTIFICATION_TRANSACTION = 0;
    public static final int RETRIEVE_TRANSACTION = 1;

    protected final Context mContext;
    protected final int mServiceId;
    protected final TransactionState mTransactionState = new TransactionState();

    protected Transaction(Context context, int serviceId) {
        mContext = context;
        mServiceId = serviceId;
    }

    public int getServiceId() {
        return mServiceId;
    }

    public TransactionState getState() {
        return mTransactionState;
    }

    public abstract int getType();

    /**
     * True when the other transaction does the same work, so only one of them has to run.
     */
    public abstract boolean isEquivalent(Transaction transaction);

    public abstract void process();
}
