/*
 * Formats and parses timestamps as text, either in the default time zone without an offset or in
 * UTC with a numeric zone offset, and renders a millisecond duration as short hour, minute and
 * second text. Each method builds its own SimpleDateFormat, so no formatter is shared between
 * calls.
 */
package com.minonia.p2p.helpers;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utils
{
	static final String LOCAL_FORMAT =  "yyyy-MM-dd'T'HH:mm:ss.SSS";
	static final String UTC_FORMAT =  "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	public static String fromDate( final Date date )
	{
		SimpleDateFormat sdf = new SimpleDateFormat( LOCAL_FORMAT);
		return sdf.format( date);
	}

	public static String fromDate( final long time )
	{
		SimpleDateFormat sdf = new SimpleDateFormat( LOCAL_FORMAT);
		return sdf.format( time);
	}

	public static String toUtcDateFormat( final Date date )
	{
		SimpleDateFormat sdf = new SimpleDateFormat( UTC_FORMAT);
		
		TimeZone tz = TimeZone.getTimeZone("UTC");
		sdf.setTimeZone(tz);
		return sdf.format( date);
	}
	
	public static Date toDate( final String date )
	{
		SimpleDateFormat sdf = new SimpleDateFormat( LOCAL_FORMAT);
		// Parsing through a ParsePosition returns null on unparseable text instead of throwing.
		return sdf.parse(date, new ParsePosition(0));
	}

	public static Date toUtcDate( final String date )
	{
		SimpleDateFormat sdf = new SimpleDateFormat( UTC_FORMAT);
		return sdf.parse(date, new ParsePosition(0));
	}
	
	
	/**
	 * Hours wrap at 24, so whole days are dropped, and seconds appear only below five minutes with
	 * no hours; 125000 ms gives "2 mins 5 secs " with a trailing space, and 0 gives an empty
	 * string.
	 */
	public static String formatEta( final long millSeconds )
	{
		long seconds = ( millSeconds / 1000) % 60;
		long minutes = ( millSeconds / ( 60 * 1000)) % 60;
		long hours = ( millSeconds / ( 60 * 60 * 1000)) % 24;
		StringBuilder sb = new StringBuilder();
		if ( hours != 0 )
			sb.append( hours)
					.append(  hours > 1 ? " hrs " : " hr " );
		if ( minutes > 0 )
			sb.append( minutes)
					.append(  minutes > 1 ? " mins " : " min " );
		if ( ( seconds > 0) && ( hours == 0 ) && ( minutes < 5 ) )
			sb.append( seconds)
					.append(  seconds > 1 ? " secs " : " sec ");
		return sb.toString();
	}
	
}
