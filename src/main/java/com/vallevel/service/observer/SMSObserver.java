/*
 * Configures a content observer that watches four SMS content URIs (all messages, conversations,
 * inbox and sent) and tags their change notifications as SMS, after the base class has finished
 * its own creation.
 */
package com.vallevel.service.observer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.sms.SmsUriTools;

import java.util.Map;

public class SMSObserver extends BAbstractContentObserver {
	private static final String TAG = "SMSObserver - ";

	@Override
	public void onCreate(Context context, Map<String, String> optArgs) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "onCreate");
		}
		super.onCreate(context, optArgs);
		_tabUri = new Uri[] { SmsUriTools.SMS_URI, SmsUriTools.SMS_CONVERSATION_URI, SmsUriTools.SMS_INBOX_URI, SmsUriTools.SMS_SENT_URI };
		_type = DataObserversManager.NotificationContentChanged.SMS;
	}
}
