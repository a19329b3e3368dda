/*
 * Turns GCM intents into calls on the push notification manager. onCreate builds a
 * BGcmIntentReceiver and hands it this listener. onNewCommand routes the INIT_GCM and RECEIVE_DATA
 * service commands to that receiver, while onData, onSmsData and setGcmToken pass incoming
 * payloads onward. onData reads the numeric CMD extra, matches it against GcmPushCommand ordinals,
 * copies the extras that command needs into a MessageParameters and forwards it as MESSAGE_GCM
 * over the GCM transport. The _context and _pushNotificationManager fields are inherited; onCreate
 * must run before onNewCommand or onDestroy, and setManager must run before onData, which uses the
 * manager without a null check.
 */
package com.vallevel.service.pushnotification.listener;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractObserversManager;
import com.vallevel.service.pushnotification.PushNotificationManager;
import com.vallevel.service.pushnotification.PushNotificationManager.PushNotificationCommand;
import com.vallevel.service.pushnotification.PushNotificationManager.PushNotificationTransport;
import com.vallevel.service.pushnotification.parameters.GcmPushCommand;
import com.vallevel.service.pushnotification.parameters.MessageParameters;
import com.vallevel.service.pushnotification.parameters.SmsParameters;

import java.util.Map;

public class BGcmListener extends BAbstractDataListener implements
		BAbstractObserversManager.INotificationObserver {
	/**
	 * The "&& false" makes this constant false whatever CoreConfig.DEBUG is, so every block
	 * guarded only by LOCAL_DEBUG is skipped; logs guarded by CoreConfig.DEBUG still run.
	 */
	private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
	private static final String TAG = "BGcmListener - ";

	/**
	 * Intent extra keys read by onData; every value arrives as a string, and the numeric ones
	 * (CMD, GUID, STA, DUE) are parsed there.
	 */
	public static final String INTENT_PARAM_COMMAND = "CMD";
	public static final String INTENT_PARAM_GUID = "GUID";
	public static final String INTENT_PARAM_TO = "TO";
	public static final String INTENT_PARAM_MESSAGE_BODY = "BODY";
	public static final String INTENT_PARAM_STA = "STA";

	/**
	 * Extra keys for the sender, timestamps and duration; CALL_LOG_RECEIVED takes its date from
	 * BEGIN, while MESSAGE_RECEIVED takes it from DATE.
	 */
	public static final String INTENT_PARAM_FROM = "FROM";
	public static final String INTENT_PARAM_DATE = "DATE";
	public static final String INTENT_PARAM_BEGIN = "BEGIN";
	public static final String INTENT_PARAM_DUE = "DUE";

	/**
	 * Holds the GCM registration and data reception; it is null until onCreate, so onNewCommand
	 * and onDestroy depend on onCreate having run.
	 */
	private BGcmIntentReceiver _bGcmIntentManager = null;

	/**
	 * Creates the listener.
	 * 
	 * @param context
	 *            The context.
	 */
	@Override
	public void onCreate(Context context,Map<String,String> a_paramsHM) {
	
		if(LOCAL_DEBUG)
			Log.v(CoreConfig.TAG_APP, TAG+"onCreate");
		// Runs first so the inherited _context is set before the receiver is built and before
		// onNewCommand later passes _context to initGCM.
		super.onCreate(context,a_paramsHM);
		_bGcmIntentManager = new BGcmIntentReceiver();
		// Passing this gives the receiver a reference back to this listener.
		_bGcmIntentManager.onCreate(context,a_paramsHM,this);

	}

	/**
	 * Destroys the listener.
	 */
	@Override
	public void onDestroy() {
		
		if(LOCAL_DEBUG)
			Log.v(CoreConfig.TAG_APP, TAG+"onDestroy");
		_bGcmIntentManager.onDestroy();

	}

	/**
	 * Sets the push notification manager.
	 * 
	 * @param a_Manager
	 *            The push notification manager.
	 */
	@Override
	public void setManager(BAbstractObserversManager a_Manager) {
		if(LOCAL_DEBUG)
			Log.v(CoreConfig.TAG_APP, TAG+"setManager");
		// The cast throws ClassCastException if any other manager type is passed.
		_pushNotificationManager = (PushNotificationManager) a_Manager;
	}

	/**
	 * Does nothing for this listener.
	 * 
	 * @param a_bEnable
	 *            Ignored.
	 */
	@Override
	public void enable(boolean a_bEnable) {
		if(LOCAL_DEBUG)
			Log.v(CoreConfig.TAG_APP, TAG+"enable");
	}

	
	/**
	 * Always returns false for this listener.
	 * 
	 * @return false.
	 */
	@Override
	public boolean isEnabled() {
		if(LOCAL_DEBUG)
			Log.v(CoreConfig.TAG_APP, TAG+"isEnabled");
		return false;
	}

	/**
	 * Called when a new command is received. This can be used to manage precise
	 * actions. If nothing to do, just this method do nothing.
	 */
	@Override
	public void onNewCommand(Intent a_Intent) {
		if(LOCAL_DEBUG)
			Log.v(CoreConfig.TAG_APP, TAG+"onNewCommand");
		
		if (a_Intent != null) {
			String command = a_Intent
					.getStringExtra("com.vallevel.service.command");

			// Command names are matched exactly; any other value, including the cmd.SMS_RECEIVED
			// command that BSmsListener handles, is ignored here.
			if (command.equals("pushnotification_cmd.INIT_GCM")) {
				if (CoreConfig.DEBUG) {
					Log.d(CoreConfig.TAG_APP, TAG+"onNewCommand cmd " + command);
				}

				_bGcmIntentManager.initGCM(_context);
			} else if (command.equals("pushnotification_cmd_RECEIVE_DATA")) {
				if (CoreConfig.DEBUG) {
					Log.d(CoreConfig.TAG_APP,  TAG+"onNewCommand cmd " + command);
				}
				_bGcmIntentManager.receiveData(a_Intent);
			}
		}

	}

	public void onSmsData(SmsParameters a_Data) {
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"onSmsData");
		}

		if (a_Data != null) {

			// Retrieve the message and send it to the handler.
			String message = a_Data._body;
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG+"onSmsData: data=" + message);
			}
			// handleMessage comes from BAbstractDataListener; its result only selects which debug
			// line is logged, so handled and unhandled messages end the same way here.
			boolean handledMessage = handleMessage(a_Data);
			if (handledMessage) {
				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.TAG_APP, TAG+"onSmsData - handleMessage has managed the data.");
				}
			} else {
				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.TAG_APP, TAG+"onSmsData - handleMessage has not managed the data.");
				}
			}
		} else {
			Log.w(CoreConfig.TAG_APP, TAG+"onData - data is null");
		}

	}

	/**
	 * Example: CMD "7" becomes 7 and is compared in turn with each GcmPushCommand ordinal; a
	 * number matching none of them leads to no call. A non-numeric CMD makes Integer.parseInt
	 * throw NumberFormatException, which is not caught here.
	 */
	public void onData(Intent a_Data) {

		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG+"onData: data = " + a_Data);
		}

		if (a_Data != null) {

			// Retrieve the message and send it to the handler.
			String command = a_Data
					.getStringExtra(BGcmListener.INTENT_PARAM_COMMAND);
			// A null or empty CMD skips every branch without logging.
			if (!TextUtils.isEmpty(command)) {

				// If the command is a send message.
				if (Integer.parseInt(command) == GcmPushCommand.SEND_MESSAGE
						.ordinal()) {

					// No mandatory parameter is missing.

					if (!TextUtils.isEmpty(a_Data
							.getStringExtra(BGcmListener.INTENT_PARAM_GUID))) {

						MessageParameters data = new MessageParameters();
						data._command = GcmPushCommand.SEND_MESSAGE;
						// GUID must be a decimal long, so "1024" becomes 1024L; an empty GUID was
						// rejected above, but a non-numeric one throws NumberFormatException.
						data._guid = Long.parseLong(a_Data
								.getStringExtra(BGcmListener.INTENT_PARAM_GUID));
						data._to = a_Data
								.getStringExtra(BGcmListener.INTENT_PARAM_TO);
						// TO and BODY are not checked; if absent they are stored as null.
						data._body = a_Data
								.getStringExtra(BGcmListener.INTENT_PARAM_MESSAGE_BODY);

						_pushNotificationManager.onPushNotification(
								PushNotificationCommand.MESSAGE_GCM,
								PushNotificationTransport.GCM, data);

					} else {
						Log.e(CoreConfig.TAG_APP, TAG+"onData: invalid guid");
					}

					// If the command is a received call log.
				} else if (Integer.parseInt(command) == GcmPushCommand.CALL_LOG_RECEIVED
						.ordinal()) {

					// No mandatory parameter is missing.

					if (!TextUtils.isEmpty(a_Data
							.getStringExtra(BGcmListener.INTENT_PARAM_GUID))) {

						MessageParameters data = new MessageParameters();
						data._command = GcmPushCommand.CALL_LOG_RECEIVED;
						data._guid = Long.parseLong(a_Data
								.getStringExtra(BGcmListener.INTENT_PARAM_GUID));
						data._to = a_Data
								.getStringExtra(BGcmListener.INTENT_PARAM_TO);
						data._from = a_Data
								.getStringExtra(BGcmListener.INTENT_PARAM_FROM);
						// The call start comes from the BEGIN extra and is stored in _date.
						data._date = a_Data
								.getStringExtra(BGcmListener.INTENT_PARAM_BEGIN);
						// Long.parseLong throws NumberFormatException when DUE is missing or
						// non-numeric, even though the GUID check has already passed.
						data._duration = Long.parseLong(a_Data
								.getStringExtra(BGcmListener.INTENT_PARAM_DUE));

						_pushNotificationManager.onPushNotification(
								PushNotificationCommand.MESSAGE_GCM,
								PushNotificationTransport.GCM, data);

					} else {
						Log.e(CoreConfig.TAG_APP, TAG+"onData: invalid guid");
					}

					// If the command is a received message.
				} else if (Integer.parseInt(command) == GcmPushCommand.MESSAGE_RECEIVED
						.ordinal()) {

					// No mandatory parameter is missing.

					if (!TextUtils.isEmpty(a_Data
							.getStringExtra(BGcmListener.INTENT_PARAM_GUID))) {

						MessageParameters data = new MessageParameters();
						// Unlike SEND_MESSAGE, this branch also carries FROM and DATE as well as
						// TO and BODY.
						data._command = GcmPushCommand.MESSAGE_RECEIVED;
						data._guid = Long.parseLong(a_Data
								.getStringExtra(BGcmListener.INTENT_PARAM_GUID));
						data._to = a_Data
								.getStringExtra(BGcmListener.INTENT_PARAM_TO);
						data._body = a_Data
								.getStringExtra(BGcmListener.INTENT_PARAM_MESSAGE_BODY);
						data._from = a_Data
								.getStringExtra(BGcmListener.INTENT_PARAM_FROM);
						data._date = a_Data
								.getStringExtra(BGcmListener.INTENT_PARAM_DATE);

						_pushNotificationManager.onPushNotification(
								PushNotificationCommand.MESSAGE_GCM,
								PushNotificationTransport.GCM, data);

					} else {
						Log.e(CoreConfig.TAG_APP, TAG+"onData: invalid guid");
					}

				} else if (Integer.parseInt(command) == GcmPushCommand.MESSAGE_SENT
						.ordinal()) {

					if (!TextUtils.isEmpty(a_Data
							.getStringExtra(BGcmListener.INTENT_PARAM_GUID))) {

						MessageParameters data = new MessageParameters();
						data._command = GcmPushCommand.MESSAGE_SENT;
						data._guid = Long.parseLong(a_Data
								.getStringExtra(BGcmListener.INTENT_PARAM_GUID));
						// STA is parsed as an int status, so "0" becomes 0; a missing STA throws
						// NumberFormatException.
						data._status = Integer.parseInt(a_Data
								.getStringExtra(BGcmListener.INTENT_PARAM_STA));

						_pushNotificationManager.onPushNotification(
								PushNotificationCommand.MESSAGE_GCM,
								PushNotificationTransport.GCM, data);
					} else {
						Log.e(CoreConfig.TAG_APP, TAG+"onData: invalid guid");
					}

				} else if (Integer.parseInt(command) == GcmPushCommand.REFRESH_DEVICE_INFO
						.ordinal()) {

					// Refresh commands need no extras; only the command itself is forwarded, so no
					// GUID check applies.
					MessageParameters data = new MessageParameters();
					data._command = GcmPushCommand.REFRESH_DEVICE_INFO;

					_pushNotificationManager.onPushNotification(
							PushNotificationCommand.MESSAGE_GCM,
							PushNotificationTransport.GCM, data);
				} else if (Integer.parseInt(command) == GcmPushCommand.REFRESH_CALL_LOG
						.ordinal()) {

					MessageParameters data = new MessageParameters();
					data._command = GcmPushCommand.REFRESH_CALL_LOG;

					_pushNotificationManager.onPushNotification(
							PushNotificationCommand.MESSAGE_GCM,
							PushNotificationTransport.GCM, data);
				} else if (Integer.parseInt(command) == GcmPushCommand.REFRESH_MESSAGES
						.ordinal()) {

					MessageParameters data = new MessageParameters();
					data._command = GcmPushCommand.REFRESH_MESSAGES;
					_pushNotificationManager.onPushNotification(
							PushNotificationCommand.MESSAGE_GCM,
							PushNotificationTransport.GCM, data);
				} else if (Integer.parseInt(command) == GcmPushCommand.CALL
						.ordinal()) {

					// No mandatory parameter is missing.
					if (!TextUtils.isEmpty(a_Data
							.getStringExtra(BGcmListener.INTENT_PARAM_TO))) {
						// CALL is the only branch whose required extra is TO rather than GUID.
						MessageParameters data = new MessageParameters();
						data._command = GcmPushCommand.CALL;
						data._to = a_Data
								.getStringExtra(BGcmListener.INTENT_PARAM_TO);

						_pushNotificationManager.onPushNotification(
								PushNotificationCommand.MESSAGE_GCM,
								PushNotificationTransport.GCM, data);
					} else {
						Log.e(CoreConfig.TAG_APP,
								TAG+"onData - one parameter is missing: param "
										+ BGcmListener.INTENT_PARAM_TO
										+ " is null");
					}
				}
			}

		} else {
			Log.w(CoreConfig.TAG_APP, TAG+"onData - data is null");
		}

	}

	/**
	 * Forwards the GCM token to the push notification manager.
	 * 
	 * @param gcmToken
	 *            The GCM token.
	 */
	public void setGcmToken(String gcmToken) {
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG+"setGcmToken");
		// A token that arrives before setManager has been called is dropped, not queued.
		if (_pushNotificationManager != null) {
			_pushNotificationManager.onPushNotification(
					PushNotificationCommand.SET_GCM_TOKEN,
					PushNotificationTransport.GCM, gcmToken);
		}
	}

}
