package com.minonia.mct.sdk.messaging.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The "respond via message" service a default messaging app must offer: the phone app uses it to
 * send a quick reply to a caller without showing any screen. The text is sent by SMS to the
 * smsto:/sms: recipients of the intent and stored in the sent box.
 */
public class NoConfirmationSendService extends IntentService {

    public static final String ACTION_RESPOND_VIA_MESSAGE = "android.intent.action.RESPOND_VIA_MESSAGE";

    public NoConfirmationSendService() {
        super(NoConfirmationSendService.class.getName());
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_RESPOND_VIA_MESSAGE.equals(intent.getAction())) {
            return;
        }
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        String recipients = getRecipients(intent.getData());
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(recipients)) {
            return;
        }
        SmsManager smsManager = SmsManager.getDefault();
        for (String recipient : recipients.split("[,;]")) {
            String address = recipient.trim();
            if (address.length() == 0) {
                continue;
            }
            ArrayList<String> parts = smsManager.divideMessage(text);
            smsManager.sendMultipartTextMessage(address, null, parts, null, null);
            ContentValues values = new ContentValues();
            values.put(Telephony.Sms.ADDRESS, address);
            values.put(Telephony.Sms.BODY, text);
            values.put(Telephony.Sms.DATE, System.currentTimeMillis());
            values.put(Telephony.Sms.READ, 1);
            values.put(Telephony.Sms.SEEN, 1);
            values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT);
            getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, values);
        }
    }

    /**
     * The recipients of an smsto:/sms:/mmsto:/mms: URI, "," or ";" separated.
     */
    static String getRecipients(Uri uri) {
        if (uri == null) {
            return null;
        }
        String recipients = uri.getSchemeSpecificPart();
        int query = recipients.indexOf('?');
        return query >= 0 ? recipients.substring(0, query) : recipients;
    }
}
