package com.vallevel.service.pushnotification;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;

import java.util.Iterator;
import java.util.Set;

/**
 * This class handles GCM messages. <br>
 * <br>
 * The messages are translated into intents that are broadcast to the application
 * with the action ACTION_CGM_RECEIVED_DATA
 */
public class GCMIntentService extends IntentService {
    private static final String TAG = "GCMIntentService - ";
    private static final boolean LOCAL_DEBUG = PushNotificationManager.LOCAL_DEBUG;
    private static final String TYPE_GCM = "gcm";

    /**
     * @brief Parameter used in the ACTION_CGM_RECEIVED_DATA intents containing
     *        the body received when the type is not "custom".
     */
    public static final String PARAM_GCM_DATA = "gcmdata";

    /**
     * @brief Action for new cgm message receive.
     */
    public static final String ACTION_CGM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * @brief Parameter for the senderId.
     */
    public static final String SENDERID = "SenderId";

    /**
     * @brief Parameter for the registration id (gcm token).
     */
    public static final String PARAM_REGISTRATION_ID = "registration_id";

    /**
     * @brief Type of GCM message. Type custom.
     */
    public static final String TYPE_CUSTOM = "1";

    /**
     * @brief Parameter for the type of GCM message
     */
    public static final String INTENT_PARAM_TYPE = "TYPE";
    /**
     * @brief Action for new cgm data receive.
     */
    public static final String ACTION_CGM_RECEIVED_DATA = "service.pushnotification.cgm.receiveddata";

    /**
     * @brief Parameter for the sender
     */
    public static final String INTENT_PARAM_FROM = "from";

    /**
     * @brief Parameter for the body message
     */
    public static final String INTENT_PARAM_BODY = "body";

    /**
     * @brief Parameter for the body message
     */
    public static final String INTENT_PARAM_BODY_U = "BODY";

    /**
     * @brief Default constructor
     */
    public GCMIntentService() {
	super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	onMessage(intent);
	// Releases the wake lock held by the receiver; it must be called after handling, whatever the
	// outcome.
	BGcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Broadcasts the data of a received GCM message to the application.
     */
    private void onMessage(Intent intent) {
	if (LOCAL_DEBUG) {
	    Log.d(CoreConfig.TAG_APP, TAG + "onMessage - " + intent);
	}
	// check Intent
	if (intent != null) {
	    if (LOCAL_DEBUG) {
		Bundle b = intent.getExtras();
		if (b != null) {
		    Set<String> cles = b.keySet();
		    Iterator<String> it = cles.iterator();
		    while (it.hasNext()) {
			String cle = it.next();
			Object valeur = b.get(cle);
			if (valeur != null) {
			    if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG + "onMessage - receive " + cle + " = "
					+ valeur.toString());
			    }
			}
		    }
		}
	    }

	    Bundle extras = intent.getExtras();
	    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

	    if (gcm != null) {
		// Get the message type
		String messageType = gcm.getMessageType(intent);

		// Empty extras are ignored for every message type, and send-error and deleted types are
		// only logged.
		if (extras != null && !extras.isEmpty()) {
		    if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			if (CoreConfig.DEBUG)
			    Log.d(CoreConfig.TAG_APP, TAG + "Send error: " + extras.toString());
		    } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			if (CoreConfig.DEBUG)
			    Log.d(CoreConfig.TAG_APP, TAG + " Deleted messages on server: " + extras.toString());
		    } else if (TYPE_GCM.equals(messageType)) {
			String json;
			String type = intent.getStringExtra(INTENT_PARAM_TYPE);

			// Custom messages (TYPE "1", any case) are forwarded with all extras copied; others
			// forward only the body under PARAM_GCM_DATA.
			if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase(TYPE_CUSTOM)) {
                Intent cgmIntent = new Intent();
                cgmIntent.putExtras(extras);
                DeviceServiceApi.sendBroadcast(this, ACTION_CGM_RECEIVED_DATA, cgmIntent);
			} else {
			    // Falls back to the upper-case "BODY" key when "body" is missing or empty.
			    json = intent.getStringExtra(INTENT_PARAM_BODY);
			    if (TextUtils.isEmpty(json))
				json = intent.getStringExtra(INTENT_PARAM_BODY_U);

			    String from = intent.getStringExtra(INTENT_PARAM_FROM);
			    if (CoreConfig.DEBUG) {
			    	Log.d(CoreConfig.TAG_APP, TAG + "onMessage - receive body=" + json + " from=" + from);
			    }

			    // An empty body is still broadcast; only a missing one is dropped.
			    if (json != null) {
                    Intent cgmIntent = new Intent();
                    cgmIntent.putExtra(PARAM_GCM_DATA, json);
                    DeviceServiceApi.sendBroadcast(this, ACTION_CGM_RECEIVED_DATA, cgmIntent);
			    } else {
				Log.w(CoreConfig.TAG_APP, TAG + "onMessage - Received message with no data.");
			    }
			}
		    }
		}
	    } else {
		Log.w(CoreConfig.TAG_APP, TAG + "onMessage - no GCM instance (surely a stub).");
	    }
	} else {
	    Log.w(CoreConfig.TAG_APP, TAG + "onMessage - Received message with no intent.");
	}
    }
}
