/*
 * Immutable record of one call: type, number, date and duration in seconds or whatever unit the
 * caller used. The static helpers convert Type to and from the lowercase strings in the TYPE_
 * constants.
 */
package com.minonia.p2p.containers;

import java.io.Serializable;
import java.util.Date;

public class Call implements Serializable {
	
	public static final String TYPE_INCOMING = "incoming";
	public static final String TYPE_OUTGOING = "outgoing";
	public static final String TYPE_MISSED = "missed";
	
	public static enum Type { incoming, outgoing, missed }

	private String number;
	private Date date;
	private int duration;
	private Type type;
	
	public Call(Type type, String number, Date date, int duration)
	{
		this.type = type;
		this.number = number;
		this.date = date;
		this.duration = duration;
	}
	
	public static String typeAsString(Type type) {
		switch (type) {
			case incoming:
				return TYPE_INCOMING;
			case outgoing:
				return TYPE_OUTGOING;
			case missed:
				return TYPE_MISSED;
		}

		// Reached only for an enum constant not listed above. A null type throws
		// NullPointerException at the switch instead.
		return null;
	}

	public static Type stringAsType(String type) throws Exception {
		// The match is exact and case-sensitive, so "Incoming" throws. A null argument throws
		// NullPointerException from compareTo.
		if (TYPE_INCOMING.compareTo(type) == 0)
			return Type.incoming;
		if (TYPE_OUTGOING.compareTo(type) == 0)
			return Type.outgoing;
		if (TYPE_MISSED.compareTo(type) == 0)
			return Type.missed;
		else
			throw new Exception("Type cannot be parsed :" + type);
	}

	public String getNumber() {
		return number;
	}

	public Date getDate() {
		return date;
	}

	public int getDuration() {
		return duration;
	}
	
	public Type getType()
	{
		return this.type;
	}
}
