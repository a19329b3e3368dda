package com.vallevel.sync.client.pim.api;

import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Repetition of an event: a frequency, an interval, an end (a count or a date), the days, weeks
 * and months it falls on, and the dates excepted.
 *
 * Field ids are bit flags, so a set of fields can be tested with one mask; DAY_IN_WEEK values are
 * ORed day flags.
 */
public class RepeatRule
{
	// fields
	public static final int FREQUENCY = 0;
	public static final int DAY_IN_MONTH = 1;
	public static final int DAY_IN_WEEK = 2;
	public static final int DAY_IN_YEAR = 4;
	public static final int MONTH_IN_YEAR = 8;
	public static final int WEEK_IN_MONTH = 16;
	public static final int COUNT = 32;
	public static final int END = 64;
	public static final int INTERVAL = 128;

	// frequencies
	public static final int DAILY = 0x10;
	public static final int WEEKLY = 0x11;
	public static final int MONTHLY = 0x12;
	public static final int YEARLY = 0x13;

	// days in week
	public static final int SATURDAY = 0x400;
	public static final int FRIDAY = 0x800;
	public static final int THURSDAY = 0x1000;
	public static final int WEDNESDAY = 0x2000;
	public static final int TUESDAY = 0x4000;
	public static final int MONDAY = 0x8000;
	public static final int SUNDAY = 0x10000;

	private final LinkedHashMap<Integer, Integer> _ints = new LinkedHashMap<Integer, Integer>();
	private Long _end;
	private final Vector<Date> _exceptDates = new Vector<Date>();

	public int getInt(int field)
	{
		if (field == END)
			throw new IllegalArgumentException("END is a date field");
		Integer value = _ints.get(field);
		if (value == null)
			throw new FieldEmptyException("field " + field + " is not set");
		return value;
	}

	public void setInt(int field, int value)
	{
		if (field == END)
			throw new IllegalArgumentException("END is a date field");
		_ints.put(field, value);
	}

	public long getDate(int field)
	{
		if (field != END)
			throw new IllegalArgumentException("only END is a date field");
		if (_end == null)
			throw new FieldEmptyException("END is not set");
		return _end;
	}

	public void setDate(int field, long value)
	{
		if (field != END)
			throw new IllegalArgumentException("only END is a date field");
		_end = value;
	}

	/** The fields holding a value. */
	public int[] getFields()
	{
		int[] fields = new int[_ints.size() + (_end != null ? 1 : 0)];
		int i = 0;
		for (Integer field : _ints.keySet())
			fields[i++] = field;
		if (_end != null)
			fields[i] = END;
		return fields;
	}

	public void addExceptDate(long date)
	{
		Date d = new Date(date);
		if (!_exceptDates.contains(d))
			_exceptDates.add(d);
	}

	public Enumeration<Date> getExceptDates()
	{
		return _exceptDates.elements();
	}

	/** A field was read that holds no value. */
	public static class FieldEmptyException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		public FieldEmptyException(String message)
		{
			super(message);
		}
	}
}
