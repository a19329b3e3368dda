package com.minonia.mct.sdk.messaging.android.telephony;

/**
 * One received SMS as the SMS receiver hands it on: sender, body, service centre and the time
 * the service centre stamped on it, read from the PDU by the platform.
 */
public class SmsMessage {

    private final android.telephony.SmsMessage mMessage;

    private SmsMessage(android.telephony.SmsMessage message) {
        mMessage = message;
    }

    /**
     * @return the message, or null when the PDU cannot be read
     */
    public static SmsMessage createFromPdu(byte[] pdu, String format) {
        android.telephony.SmsMessage message = android.telephony.SmsMessage.createFromPdu(pdu, format);
        return message == null ? null : new SmsMessage(message);
    }

    public static SmsMessage from(android.telephony.SmsMessage message) {
        return message == null ? null : new SmsMessage(message);
    }

    public String getOriginatingAddress() {
        return mMessage.getOriginatingAddress();
    }

    public String getMessageBody() {
        return mMessage.getMessageBody();
    }

    public String getServiceCenterAddress() {
        return mMessage.getServiceCenterAddress();
    }

    public long getTimestampMillis() {
        return mMessage.getTimestampMillis();
    }
}
