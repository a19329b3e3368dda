package com.vallevel.api.pushnotification;

import java.util.Map;

/**
 * Told of each state of a push notification's processing.
 */
public interface PushNotificationObserver {

	void onPushNotificationState(PushNotificationState state, Map<PushNotificationStateKey, Object> data);
}
