package com.vallevel.service.pushnotification.listener;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.vallevel.service.pushnotification.parameters.SmsParameters;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns the SMS of a received-SMS command into SmsParameters for the registered listeners; the
 * first listener that handles a message stops its delivery.
 */
public class BSmsReceiver {

	public interface ISmsEventListener {
		boolean handleSms(SmsParameters data);
	}

	private final CopyOnWriteArrayList<ISmsEventListener> _listeners = new CopyOnWriteArrayList<ISmsEventListener>();

	public BSmsReceiver(Context a_Context, Map<String, String> a_Params) {
	}

	public void registerSmsEventListener(ISmsEventListener a_Listener) {
		_listeners.addIfAbsent(a_Listener);
	}

	public void unregisterSmsEventListener(ISmsEventListener a_Listener) {
		_listeners.remove(a_Listener);
	}

	public void onNewCommand(Intent a_Intent) {
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(a_Intent);
		if (messages == null) {
			return;
		}
		for (SmsMessage message : messages) {
			if (message == null) {
				continue;
			}
			SmsParameters parameters = new SmsParameters();
			parameters._body = message.getMessageBody();
			for (ISmsEventListener listener : _listeners) {
				if (listener.handleSms(parameters)) {
					break;
				}
			}
		}
	}

	public void close() {
		_listeners.clear();
	}
}
