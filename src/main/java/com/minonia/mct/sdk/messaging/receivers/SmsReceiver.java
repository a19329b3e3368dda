package com.minonia.mct.sdk.messaging.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import com.minonia.mct.sdk.messaging.MessagingNotification;
import com.minonia.mct.sdk.messaging.android.telephony.SmsMessage;

/**
 * Receives incoming SMS (SMS_DELIVER) while this app is the default messaging app, which makes it
 * the one app that has to store them: each message is written to the SMS inbox, its parts joined
 * into one body.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(intent.getAction())) {
            return;
        }
        android.telephony.SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parts == null || parts.length == 0 || parts[0] == null) {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (android.telephony.SmsMessage part : parts) {
            if (part != null && part.getMessageBody() != null) {
                body.append(part.getMessageBody());
            }
        }
        SmsMessage first = SmsMessage.from(parts[0]);
        Uri uri = storeMessage(context, first, body.toString());
        if (uri != null) {
            new MessagingNotification(context.getApplicationContext()).blockingUpdateNewMessageIndicator(uri, first);
        }
    }

    static Uri storeMessage(Context context, SmsMessage message, String body) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, message.getOriginatingAddress());
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, System.currentTimeMillis());
        values.put(Telephony.Sms.DATE_SENT, message.getTimestampMillis());
        values.put(Telephony.Sms.SERVICE_CENTER, message.getServiceCenterAddress());
        values.put(Telephony.Sms.READ, 0);
        values.put(Telephony.Sms.SEEN, 0);
        values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
        return context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
    }
}
