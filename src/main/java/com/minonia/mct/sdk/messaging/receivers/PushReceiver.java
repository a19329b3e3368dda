package com.minonia.mct.sdk.messaging.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import com.minonia.mct.sdk.messaging.android.mms.transaction.Transaction;
import com.minonia.mct.sdk.messaging.android.mms.transaction.TransactionBundle;
import com.minonia.mct.sdk.messaging.services.TransactionService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Receives WAP push messages (WAP_PUSH_DELIVER) while this app is the default messaging app. An
 * MMS notification (M-Notification.ind) is stored in the MMS inbox with its sender, subject,
 * size, expiry and content location, and handed to TransactionService.
 */
public class PushReceiver extends BroadcastReceiver {

    static final int MESSAGE_TYPE_NOTIFICATION_IND = 0x82;
    static final int ADDR_TYPE_FROM = 137;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION.equals(intent.getAction())) {
            return;
        }
        byte[] pdu = intent.getByteArrayExtra("data");
        if (pdu == null) {
            return;
        }
        ContentValues values = new ContentValues();
        String from = parseHeaders(pdu, values);
        Integer messageType = values.getAsInteger("m_type");
        if (messageType == null || messageType != MESSAGE_TYPE_NOTIFICATION_IND) {
            return; // only notifications are stored; delivery and read reports are dropped
        }
        values.put("msg_box", Telephony.Mms.MESSAGE_BOX_INBOX);
        values.put("date", System.currentTimeMillis() / 1000L);
        values.put("read", 0);
        values.put("seen", 0);
        Uri uri = context.getContentResolver().insert(Telephony.Mms.Inbox.CONTENT_URI, values);
        if (uri == null) {
            return;
        }
        if (from != null) {
            ContentValues addr = new ContentValues();
            addr.put("address", from);
            addr.put("type", ADDR_TYPE_FROM);
            addr.put("charset", 106);
            context.getContentResolver().insert(Uri.parse("content://mms/" + uri.getLastPathSegment() + "/addr"), addr);
        }
        Intent service = new Intent(context, TransactionService.class);
        service.putExtras(new TransactionBundle(Transaction.NOTIFICATION_TRANSACTION, uri.toString()).getBundle());
        context.startService(service);
    }

    /**
     * Reads the headers of an M-Notification.ind PDU into provider columns (m_type, tr_id, v,
     * ct_l, m_size, exp, m_cls, sub) and returns the sender, or null. Reading stops at the first
     * header it does not know.
     */
    static String parseHeaders(byte[] pdu, ContentValues values) {
        ByteArrayInputStream in = new ByteArrayInputStream(pdu);
        String from = null;
        int field;
        while ((field = in.read()) != -1) {
            switch (field) {
                case 0x8C: // X-Mms-Message-Type
                    int type = in.read() & 0x7F;
                    values.put("m_type", type + 0x80);
                    break;
                case 0x98: // X-Mms-Transaction-Id
                    values.put("tr_id", readText(in));
                    break;
                case 0x8D: // X-Mms-MMS-Version
                    values.put("v", in.read() & 0x7F);
                    break;
                case 0x89: { // From
                    int length = readValueLength(in);
                    in.mark(0);
                    int token = in.read();
                    if (token == 0x80) {
                        from = readEncodedString(in);
                        int slash = from.indexOf("/TYPE=");
                        if (slash > 0) {
                            from = from.substring(0, slash);
                        }
                    } else {
                        in.skip(length - 1);
                    }
                    break;
                }
                case 0x96: // Subject
                    values.put("sub", readEncodedString(in));
                    break;
                case 0x8A: { // X-Mms-Message-Class
                    in.mark(0);
                    int c = in.read();
                    if (c >= 0x80) {
                        String[] classes = {"personal", "advertisement", "informational", "auto"};
                        values.put("m_cls", (c - 0x80) < classes.length ? classes[c - 0x80] : "personal");
                    } else {
                        in.reset();
                        values.put("m_cls", readText(in));
                    }
                    break;
                }
                case 0x8E: // X-Mms-Message-Size
                    values.put("m_size", readLongInteger(in));
                    break;
                case 0x88: { // X-Mms-Expiry
                    readValueLength(in);
                    int token = in.read();
                    long value = readLongInteger(in);
                    values.put("exp", token == 0x81 ? System.currentTimeMillis() / 1000L + value : value);
                    break;
                }
                case 0x83: // X-Mms-Content-Location
                    values.put("ct_l", readText(in));
                    break;
                default:
                    return from;
            }
        }
        return from;
    }

    private static int readValueLength(ByteArrayInputStream in) {
        int first = in.read();
        if (first < 31) {
            return first;
        }
        int value = 0;
        int b;
        do {
            b = in.read();
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    private static long readLongInteger(ByteArrayInputStream in) {
        int first = in.read();
        if (first >= 0x80) {
            return first & 0x7F;
        }
        long value = 0;
        for (int i = 0; i < first; i++) {
            value = (value << 8) | (in.read() & 0xFF);
        }
        return value;
    }

    private static String readText(ByteArrayInputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b = in.read();
        if (b == 0x7F) {
            b = in.read();
        }
        while (b > 0) {
            out.write(b);
            b = in.read();
        }
        return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }

    private static String readEncodedString(ByteArrayInputStream in) {
        in.mark(0);
        int first = in.read();
        if (first <= 31) {
            in.reset();
            readValueLength(in);
            in.read(); // character set, a short integer
            return readText(in);
        }
        in.reset();
        return readText(in);
    }
}
