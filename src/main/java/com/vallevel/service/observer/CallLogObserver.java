package com.vallevel.service.observer;

import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.Map;

public class CallLogObserver extends BAbstractContentObserver {

	private static final String TAG = "CallLogObserver - ";

	@Override
	public void onCreate(Context a_context, Map<String, String> a_parameters) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "onCreate");
		super.onCreate(a_context, a_parameters);

		// Only the call log provider URI is watched.
		Uri[] uri = { CallLog.Calls.CONTENT_URI };
		_tabUri = uri;
		// Listeners registered for CALLLOG receive this observer's notifications.
		_type = DataObserversManager.NotificationContentChanged.CALLLOG;
	}

}
