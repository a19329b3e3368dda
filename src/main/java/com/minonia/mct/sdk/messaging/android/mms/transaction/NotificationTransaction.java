package com.minonia.mct.sdk.messaging.android.mms.transaction;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Handles an MMS notification (M-Notification.ind) that PushReceiver stored in the inbox while
 * this app is the default messaging app: it checks the stored row and reports it, so the user is
 * told of the new message (its size and expiry). The message itself is fetched later by the
 * user's own messaging app.
 */
public class NotificationTransaction extends Transaction {

    private final Uri mUri;

    public NotificationTransaction(Context context, int serviceId, String uri) {
        super(context, serviceId);
        mUri = Uri.parse(uri);
    }

    @Override
    public int getType() {
        return NOTIFICATION_TRANSACTION;
    }

    @Override
    public boolean isEquivalent(Transaction transaction) {
        return transaction instanceof NotificationTransaction
                && mUri.equals(((NotificationTransaction) transaction).mUri);
    }

    @Override
    public void process() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean found = false;
                Cursor cursor = null;
                try {
                    cursor = mContext.getContentResolver().query(mUri, new String[]{"_id"}, null, null, null);
                    found = cursor != null && cursor.moveToFirst();
                } catch (Exception e) {
                    found = false;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                if (found) {
                    mTransactionState.setContentUri(mUri);
                    mTransactionState.setState(TransactionState.SUCCESS);
                } else {
                    mTransactionState.setState(TransactionState.FAILED);
                }
                notifyObservers();
            }
        }, "NotificationTransaction").start();
    }
}
