package com.vallevel.service.pushnotification.parameters;

import java.io.Serializable;

/**
 * A message or call event that a GCM push carries.
 */
public class MessageParameters implements Serializable {
	private static final long serialVersionUID = 1L;

	public GcmPushCommand _command;
	public long _guid;
	public String _to;
	public String _from;
	public String _body;
	public String _date;
	public long _duration;
	public int _status;
}
