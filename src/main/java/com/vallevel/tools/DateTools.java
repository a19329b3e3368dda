package com.vallevel.tools;

import com.vallevel.app.CoreConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static date helpers; every "now" or default zone below is the JVM default time zone unless GMT
 * is asked for.
 */
public class DateTools
{
	private static boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
	private static final String TAG = "DateTools - ";
	
	
    
	public static final int DAY = 0;
	
	public static final int WEEK = 10;
	
	public static final int MONTH = 20;
	
	public static final int YEAR = 40;
	
	
	
	/**
	 * Conversion d'une date au format String (ddMMyyyy) et renvoie le Calendar associé
	 * @param strValue
	 * @return
	 */
	public static Calendar toCalendar(String strValue)
	{
		Calendar cal = null;
		// Any length other than 8 returns null; a non-digit character makes parseInt throw
		// NumberFormatException.
		if(strValue != null && strValue.length() == 8)
		{
			cal = Calendar.getInstance();
			
			String day = strValue.substring(0, 2);
			int dayInt = 0;
			if(null != day && day.length() > 0)
				dayInt = Integer.parseInt(day);
			else return null;
			
			String month = strValue.substring(2, 4);
			int monthInt = 0;
			if(null != month && month.length() > 0)
				monthInt = Integer.parseInt(month) - 1;
			else return null;
			
			String year = strValue.substring(4);
			int yearInt =0;
			if(null != year  && year.length() > 0)
				yearInt = Integer.parseInt(year);
			else return null;
			
			// Only year, month and day are set, so hour, minute, second and millisecond keep the
			// current time of day; each call yields a different instant for the same string.
			cal.set(yearInt, monthInt, dayInt);

		}
		return cal;
	}
	
	
	/**
	 * Conversion d'une date en string UTC sans les heures : 
	 * format: yyyyMMdd'T'
	 * @param date
	 * @return
	 */
	public static String dateToUTCWithoutHS(Date date)
	{
		// The first 9 characters are yyyyMMdd plus 'T', taken from the GMT form, so near midnight
		// the date may differ from the local date.
		return dateToUTC(date).substring(0, 9);
	}
	
	
	
	
	public static String dateToUTC(Date date)
	{
		return dateToUTC(date, true);
		
	}
	
	
	
	
	/**
	 * Conversion d'une date en string : partie date en heure locale (yyyyMMdd'T')
	 * suivie de l'heure passée en paramètre
	 * @param date
	 * @param hour
	 * @param withoutHS
	 * @return
	 */
	public static String dateToUTC(Date date, String hour, boolean withoutHS)
	{
		// The date part is local time while the label says UTC; withoutHS is not read and the hour
		// text is appended as given.
		String hours = dateToUTC(date, false).substring(0, 9);
		hours += hour;
		return hours;
	}
	
	
	
	/**
	 * Conversion d'une date en string au format : 
	 * yyyyMMdd'T'HHmmss'Z' (en GMT si gmt vaut true, sinon en heure locale)
	 * @param date
	 * @param gmt
	 * @return
	 */
	public static String dateToUTC(Date date, boolean gmt)
	{
		Calendar cal = Calendar.getInstance();
		String strInt = null;
		StringBuilder strCal = new StringBuilder(17);
		
		// Order fixes the output layout: month, day, then after day a 'T', then hour, minute,
		// second.
		int[] intCal = { Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };
		
		
		if(gmt)
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		cal.setTime(date);
		
		strCal.append(Integer.toString(cal.get(Calendar.YEAR)));


		for (int i = 0; i < intCal.length; i++)
		{
			if(i == 0)
			{
				// Calendar months start at 0, so January (0) is written as 01.
				strInt = Integer.toString(cal.get(intCal[i]) + 1);
			}
			else
			{
				strInt = Integer.toString(cal.get(intCal[i]));
			}
			if(strInt.length() == 1)
				strCal.append("0");

			strCal.append(strInt);
			
			// After the day field, giving e.g. 20240305T142501Z.
			if( i== 1)
				strCal.append("T");								
		}
		
	    strCal.append("Z"); 
		return strCal.toString();
	}


	// Convert a long containing a date in milliseconds to a string in ISO format (yyyy-MM-dd'T'HH:mm:ss.SSS'Z')
	// If the long is not positive, returns a null string
	public static String dateToISO(long time)
	{
		String iso = null;
		if (time > 0)
		{
			// Shifting by the local offset makes the formatters, which use the default zone, print
			// GMT wall time; e.g. with +1h offset, 10:00 local prints 09:00Z.
			int offset = TimeZone.getDefault().getOffset(time);
			Date d1 = new Date(time-offset);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
			iso = dateFormat.format(d1) + "T" + timeFormat.format(d1) + "Z";
		}
		return iso;
	}


	public static long convertDateFromISOformatToLong(String xsdString) throws ParseException
	{
		long parsedDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(xsdString).getTime();
		// Parsing treats the text as local time; adding the offset back turns it into the GMT
		// instant the 'Z' denotes.
		parsedDate += TimeZone.getDefault().getOffset(parsedDate);

		return parsedDate;
	}


	public static long convertDateFromGcmformatToLong(String xsdString) throws ParseException
	{
		long parsedDate = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'").parse(xsdString).getTime();
		parsedDate += TimeZone.getDefault().getOffset(parsedDate);

		return parsedDate;
	}

	
	
	//////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * Conversion d'une date en string au format UTC en Date : 
	 * formats acceptés :
	 *	YYYYMMDD
	 *	YYYYMMDDThhmmss
	 *	YYYYMMDDThhmmssZ
	 * 
	 * @param strDate
	 * @return
	 */
	public static Date UTCToDate(String strDate)
	{
		return UTCToDate(strDate, false, false);
	}
	
	
	
	/**
	 * Conversion d'une date en string au format UTC en Date : 
	 * formats acceptés :
	 * YYYYMMDD
	 * YYYYMMDDThhmmss
	 * YYYYMMDDThhmmssZ
	 * 
	 * @param strDate
	 * @param gmt
	 * @param local
	 * @return
	 */
	public static Date UTCToDate(String strDate, boolean gmt, boolean local)
	{
		Calendar cal = null;
		
		if(strDate != null)
		{
			// Length 16 is the form ending in Z, so it is read as GMT unless local is set.
			if(gmt || (!local && strDate.length() == 16))
				cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			else
				cal = Calendar.getInstance();
			
			switch(strDate.length())
			{
				/*Date avec heure : on positionne aussi l'heure, puis la date*/
				case 15:
				case 16:
				case 19:
					// No break: cases 15, 16 and 19 fall through into case 8 so the date is set
					// too. Length 8 keeps the current time of day, other lengths return now.
					cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(strDate.substring(9,11)).intValue());
					cal.set(Calendar.MINUTE, Integer.valueOf(strDate.substring(11,13)).intValue());
					cal.set(Calendar.SECOND, Integer.valueOf(strDate.substring(13,15)).intValue());
				case 8:
					cal.set(Calendar.YEAR, Integer.valueOf(strDate.substring(0,4)).intValue());
					cal.set(Calendar.MONTH, Integer.valueOf(strDate.substring(4,6)).intValue() - 1);
					cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(strDate.substring(6,8)).intValue());
					cal.set(Calendar.MILLISECOND, 0);
					break;
			}

		}
		else
			cal = Calendar.getInstance();
		return cal.getTime();
	}


	
	public static int getCurrentDayOfMonth()
	{
	    return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}
	
	public static int getCurrentDayOfWeek()
	{
	    return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	}
	
	public static int getCurrentDayOfYear()
	{
	    return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
	}	
	


}
