package com.vallevel.api.pushnotification;

/**
 * States of a push notification's processing.
 */
public enum PushNotificationState {
	PUSH_NOTIFICATION_PARSING,
	PUSH_NOTIFICATION_PROCESSING
}
