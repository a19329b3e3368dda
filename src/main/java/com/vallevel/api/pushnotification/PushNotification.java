package com.vallevel.api.pushnotification;

import android.os.Bundle;

/**
 * The push notification API: hands a received push to the device service and tells observers
 * how it is processed.
 */
public interface PushNotification {

	void registerObserver(PushNotificationObserver anObserver) throws PushNotificationException;

	void unregisterObserver(PushNotificationObserver anObserver) throws PushNotificationException;

	void initPush();

	void onPushNotificationReceived(Bundle aBundle) throws PushNotificationException;
}
