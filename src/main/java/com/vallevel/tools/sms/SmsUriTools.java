package com.vallevel.tools.sms;

import android.net.Uri;

/**
 * Content URIs of the SMS provider.
 */
public class SmsUriTools
{
	public static final Uri SMS_URI = Uri.parse("content://sms");
	public static final Uri SMS_CONVERSATION_URI = Uri.parse("content://sms/conversations");
	public static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
	public static final Uri SMS_SENT_URI = Uri.parse("content://sms/sent");
}
