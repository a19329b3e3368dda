package com.vallevel.service.pushnotification.parameters;

/**
 * Commands of a GCM data push; the push carries the ordinal.
 */
public enum GcmPushCommand {
	SEND_MESSAGE,
	MESSAGE_RECEIVED,
	MESSAGE_SENT,
	CALL_LOG_RECEIVED,
	REFRESH_DEVICE_INFO,
	REFRESH_CALL_LOG,
	REFRESH_MESSAGES,
	CALL
}
