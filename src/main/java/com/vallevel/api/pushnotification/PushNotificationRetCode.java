package com.vallevel.api.pushnotification;

/**
 * Result of a push notification's processing.
 */
public enum PushNotificationRetCode {
	NO_ERROR
}
