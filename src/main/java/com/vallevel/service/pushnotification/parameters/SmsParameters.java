package com.vallevel.service.pushnotification.parameters;

import java.io.Serializable;

/**
 * Text of a received push message (SMS or GCM data).
 */
public class SmsParameters implements Serializable {
	private static final long serialVersionUID = 1L;

	public String _body;
}
