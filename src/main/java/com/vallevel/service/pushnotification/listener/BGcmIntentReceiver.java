/*
 * Receives push data intents and keeps a push registration id for the app. onCreate must come
 * first, because it stores the listener and context, opens the preferences file and reads the
 * sender id. initGCM then reuses a stored registration id if it was saved under the current app
 * version code. Otherwise it registers on a background thread, stores the new id with that version
 * and passes it to the listener. receiveData routes each intent to the listener either as
 * SMS-style text or as the raw intent.
 */
package com.vallevel.service.pushnotification.listener;

import static com.vallevel.app.CoreConfig.DEBUG;
import static com.vallevel.app.CoreConfig.TAG_APP;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.vallevel.service.pushnotification.parameters.SmsParameters;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.Utils;
import com.vallevel.tools.VersionTools;

import java.io.IOException;
import java.util.Map;

public class BGcmIntentReceiver {
    private final static String TAG = "BGcmIntentReceiver - ";
    private final static boolean LOCAL_DEBUG = false;
    private final static String PREFS_FILE_NAME = "BGcmIntentReceiverprefsfile";
    private final static String PREFS_APP_VERSION = "appVersion";
    private final static String SENDER_ID = "SenderId";
    public final static String PREFS_REG_ID = "registration_id";
    private Context _context = null;
    /**
     * Stays null unless the creation parameters hold a non-empty SenderId.
     */
    private String _senderId = null;
    private BGcmListener _GcmListener = null;
    private SharedPreferencesManager _sharedPreferencesManager = null;

    public void onCreate(Context context, Map<String, String> parameters, BGcmListener gcmListener) {
        if (LOCAL_DEBUG)
            Log.v(TAG_APP, TAG + "onCreate");
        _context = context;
        _GcmListener = gcmListener;
        _sharedPreferencesManager = new SharedPreferencesManager(_context, PREFS_FILE_NAME);

        String newSenderId = parameters.get(SENDER_ID);
        if ((newSenderId != null) && (newSenderId.length() > 0)) {
            _senderId = newSenderId;
        }

        if (LOCAL_DEBUG)
            Log.d(TAG_APP, TAG + "GCMIntentManager - " + "SenderId = " + _senderId);
    }

    public void onDestroy() {
        if (LOCAL_DEBUG)
            Log.v(TAG_APP, TAG + "onDestroy");

    }

    /**
     * A non-empty gcmdata extra is wrapped as an SmsParameters body for onSmsData. An intent
     * without it, or with an empty one, goes to onData unchanged. With no listener the intent is
     * only logged and dropped.
     */
    protected void receiveData(Intent intent) {
        if (DEBUG)
            Log.v(TAG_APP, TAG + "receiveData, action = " + intent.getAction());

        String data = intent.getStringExtra("gcmdata");

        if (_GcmListener != null) {
            if (!TextUtils.isEmpty(data)) {
                SmsParameters smsParameters = new SmsParameters();
                smsParameters._body = data;
                _GcmListener.onSmsData(smsParameters);
            } else {
                _GcmListener.onData(intent);
            }
        } else {
            Log.w(TAG_APP, TAG + "receiveData, gcm listener is null");
        }

    }

    /**
     * Does nothing when Utils.checkPlayServices returns false. Any exception is logged and
     * swallowed, including one from a preferences manager that onCreate never created, so the
     * caller gets no signal of failure.
     */
    protected void initGCM(Context context) {
        if (LOCAL_DEBUG)
            Log.v(TAG_APP, TAG + "initGCM");

        if (context == null) {
            Log.e(TAG_APP, TAG + "initGCM - Error: context is null.");
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            Log.e(TAG_APP, TAG + "initGCM - Error: platform doesn't support GCM.");

        } else {
            // Make sure the device has the proper dependencies.
            try {
                if (Utils.checkPlayServices(context)) {
					String gcmToken = getRegistrationId();
					if (gcmToken == null || gcmToken.equals("")) {
						registerInBackground();
						if (LOCAL_DEBUG)
							Log.v(TAG_APP, TAG + "Performed local registration : " + _senderId);
					} else {
						setGcmToken(gcmToken);
					}
				}
            } catch (Exception e) {
                Log.e(TAG_APP, TAG + "initGCM - exception during initialization", e);
            }
        }
    }

    private void setGcmToken(String gcmToken) {
        if (LOCAL_DEBUG)
            Log.d(TAG_APP, TAG + "setGcmToken");

        if (_GcmListener != null)
            _GcmListener.setGcmToken(gcmToken);
    }

    /**
     * Returns an empty string when no id is stored or when the stored version code differs from
     * the current one. A missing version reads as Integer.MIN_VALUE, which forces re-registration.
     */
    private String getRegistrationId() {
        String registrationId = _sharedPreferencesManager.getString(PREFS_REG_ID, "");

        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // If the app version changed, the stored registration ID is discarded.
		int registeredVersion = _sharedPreferencesManager.getInt(PREFS_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = VersionTools.getVersionCodeInt(_context);
		if (registeredVersion != currentVersion) {
			if (DEBUG) {
				Log.d(TAG_APP, TAG + "App version changed.");
			}
            return "";
        }
        return registrationId;
    }

    /**
     * Saves the id together with the current version code, which getRegistrationId compares
     * against on later starts.
     */
    private void storeRegistrationId(String regId) {
        int appVersion = VersionTools.getVersionCodeInt(_context);
        if (LOCAL_DEBUG)
            Log.d(TAG_APP, TAG + "storeRegistrationId Saving regId on app version " + appVersion);
        _sharedPreferencesManager.putString(PREFS_REG_ID, regId);
        _sharedPreferencesManager.putInt(PREFS_APP_VERSION, appVersion);
        _sharedPreferencesManager.commit();
    }

    /**
     * Runs on a new thread, so initGCM returns before registration finishes, and the listener's
     * setGcmToken is called on that thread. On IOException nothing is stored, so the next initGCM
     * tries to register again.
     */
    private void registerInBackground() {

        new Thread(new Runnable() {
            public void run() {

                String msg = "";
                try {

                    GoogleCloudMessaging gcmObj = GoogleCloudMessaging.getInstance(_context);
                    String regId = gcmObj.register(_senderId);
                    msg = "Device registered";

                    if (DEBUG)
                        Log.d(TAG_APP, TAG + " " + msg);

                    // The listener receives the token before it is persisted.
                    setGcmToken(regId);
                    storeRegistrationId(regId);

                } catch (IOException ex) {
                    msg = "Error :";
                    Log.e(TAG_APP, TAG + msg, ex);
                }
            }
        }).start();

    }

}
