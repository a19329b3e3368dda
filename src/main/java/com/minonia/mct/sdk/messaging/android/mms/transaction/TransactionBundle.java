package com.minonia.mct.sdk.messaging.android.mms.transaction;

import android.os.Bundle;

/**
 * The extras that start a transaction: its type and the URI of the message it concerns.
 */
public class TransactionBundle {
    public static final String TRANSACTION_TYPE = "type";
    public static final String URI = "uri";

    private final Bundle mBundle;

    public TransactionBundle(Bundle bundle) {
        mBundle = bundle != null ? bundle : new Bundle();
    }

    public TransactionBundle(int transactionType, String uri) {
        mBundle = new Bundle();
        mBundle.putInt(TRANSACTION_TYPE, transactionType);
        mBundle.putString(URI, uri);
    }

    public Bundle getBundle() {
        return mBundle;
    }

    /** -1 when the bundle names no type. */
    public int getTransactionType() {
        return mBundle.getInt(TRANSACTION_TYPE, -1);
    }

    public String getUri() {
        return mBundle.getString(URI);
    }
}
