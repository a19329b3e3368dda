package com.vallevel.api.pushnotification;

/**
 * Commands a push notification carries.
 */
public enum PushNotificationCmd {
	INIT_GCM,
	SYNC
}
