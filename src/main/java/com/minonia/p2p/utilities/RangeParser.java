/*
 * Converts between "from-to" range text and Range objects, with -1 marking a missing bound.
 */
package com.minonia.p2p.utilities;

public class RangeParser
{
	public static class Range
	{
		public static final long UNDEFINED = -1;
		
		public static final String SPLITTER = "-";

		long from;

		long to;

		public Range(long from, long to)
		{
			this.from = from;
			this.to = to;
		}

		public long getFrom()
		{
			return from;
		}

		public long getTo()
		{
			return to;
		}
		
		public long getLength()
		{
			return to - from;
		}

		@Override
		public String toString()
		{
			StringBuilder range = new StringBuilder();
			// With from undefined the result is empty even if to is set, and with only to
			// undefined just from is written. Range(100, -1) gives "100", and Range(0, 499) gives
			// "0-499".
			if (from != Range.UNDEFINED)
			{
				range.append(from);
				if (to != Range.UNDEFINED)
				{
					range.append(Range.SPLITTER).append(to);
				}
			}
			return range.toString();
		}
	}	

	public static String toString(long from, long to)
	{
		return new Range(from, to).toString();
	}
	
	public static String toString(long from)
	{
		return toString(from, -1);
	}
	
	public static Range parse(String rangeString)
	{
		if (rangeString != null)
		{
			// "100-" splits to ["100"] and yields Range(100, -1). "-500" splits to ["", "500"],
			// fails parseLong and returns null, and three or more parts also return null.
			String ranges[] = rangeString.split(Range.SPLITTER);
	
			if (ranges != null && ranges.length > 0 && ranges.length <= 2)
			{
				try
				{
					return new Range(Long.parseLong(ranges[0]), ranges.length == 2 ? Long.parseLong(ranges[1]) : Range.UNDEFINED);					
				}
				catch (NumberFormatException e)
				{
					// Range is garbage
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Unlike Range.toString, both numbers are always written, including -1.
	 */
	public static String createRange(long from, long to)
	{
		StringBuilder range = new StringBuilder();
        range.append(from).append("-").append(to);
        return range.toString();
	}
}
