package com.vallevel.api.pushnotification;

/**
 * Keys of the values sent with a PushNotificationState.
 */
public enum PushNotificationStateKey {
	ERROR_CODE,
	CMD
}
