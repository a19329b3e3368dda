package com.vallevel.tools;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Every helper here is static; the record delimiter below is the ASCII record separator, so it can
 * join fields that hold ordinary text.
 */
public final class BUtils { 

    public static final char CHAR_DELIMITER   =  30; // ASCII 0x1E
    private static final String TAG = "BUtils - ";
    /**
     * The trailing "&& false" keeps the extra debug logging off even when CoreConfig.DEBUG is
     * true.
     */
    private static boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
    public static final String STRING_DELIMITER = String.valueOf(CHAR_DELIMITER);

    /** Loads a class regarding its name as a String passed as a parameter.
     * This method is needed for loading classes AT RUNTIME, without specifying them
     * in the code directly.
     * @param className the full name of the class, for example java.lang.String.
     * @return The loaded class, or null if it can't be loaded. */
    public static Class<?> createClass(String className) {
        try {
			// The thread context loader is tried first so classes visible to the calling thread's
			// loader can be found; the system loader is only a fallback when none is set.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
				loader = ClassLoader.getSystemClassLoader();
            }
            if (loader != null) {
            	return loader.loadClass(className);
            } else if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.TAG_APP, "SYNC - Classloader is null");
            }
		} catch (ClassNotFoundException e) {
            Log.e(CoreConfig.TAG_APP, "SYNC - ClassNotFoundException : " + e.getMessage());
		}
        // Null here means either that no loader was available or that the class was not found;
        // callers cannot tell the two apart.
        return null;                
    }

    /** CreateInstance creates a class, specifying its type.
     * Note that the class needs a public, parameterless constructor.
     * @param _class the class to instanciate.
     * @return A new instance created.    */
    public static Object CreateInstance(Class<?> _class)  {
        try {
			// Only instantiation and access errors are caught; an exception thrown by the
			// constructor itself still reaches the caller.
			return _class.newInstance();            
		} catch (InstantiationException e) {
            Log.e(CoreConfig.TAG_APP, "SYNC - InstantiationException : " + e.getMessage());
		} catch (IllegalAccessException e) {
            Log.e(CoreConfig.TAG_APP, "SYNC - IllegalAccessException : " + e.getMessage());
		}
        return null;
    }

    /** CreateInstance creates a class, specifying its name.
     * Note that the class needs a public, parameterless constructor.
     * @param classname the full name of the class to instanciate.
     * @return A new instance created.    */
    public static Object CreateInstance(String classname)  {

    	ClassLoader loader = null;
        Class<?> _class = null;
    	try {
            loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = ClassLoader.getSystemClassLoader();
            }
            if (loader != null) {
            	_class = loader.loadClass(classname);
            } else {
            	Log.e(CoreConfig.TAG_APP, "SYNC - Classloader is null");
            	return null;
            }
		} catch (ClassNotFoundException e) {
            Log.e(CoreConfig.TAG_APP, "SYNC - ClassNotFoundException : " + e.getMessage());
            return null;
		}
        // Loading and instantiation are kept in separate try blocks, so a missing class returns
        // before newInstance is ever called.
        try {
			return _class.newInstance();            
		} catch (InstantiationException e) {
            Log.e(CoreConfig.TAG_APP, "SYNC - InstantiationException : " + e.getMessage());
		} catch (IllegalAccessException e) {
            Log.e(CoreConfig.TAG_APP, "SYNC - IllegalAccessException : " + e.getMessage());
		}
        return null;
    }

    /** convert the date given in milliseconds to an UTC string (ex: 20100303T121100Z).
     * @param dateMs in ms to convert. */
    public static String dateToUTC(long dateMs) {
        return dateToUTC(dateMs, true, false, false);
    }

    /** convert the date given in milliseconds to a UTC LOCAL TIME string (ex: 20100303T131100Z).
     * @param dateMs in ms to convert. */
    public static String dateToUTCInLocalTime(long dateMs) {
        return dateToUTC(dateMs, false, false, false);
    }

    /** convert the date given in milliseconds to an UTC string (ex: 20100303T121100Z).    
     * @param dateMs in ms to convert.
     * @param isGmt If true the date is converted in the GMT time zone.
     * @param isSync If true delimiters are inserted (ex: 2010-03-03T12:11:00Z).
     * @param fullDate If true only year, month and day are written. */
    public static String dateToUTC(long dateMs, boolean isGmt, boolean isSync, boolean fullDate) {
        
        // Before the time zone is set, the calendar uses the device's default zone; with isGmt
        // false the fields below are local wall-clock values even though a "Z" is still appended.
        final Calendar date = Calendar.getInstance();
        
        // Fill out this Array with the format you need. To get the date-time, just try to get him from date   
        final int[] formatTableau = {Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND}; 
        int formatLength = formatTableau.length;
        // Limiting the loop to 2 keeps only month and day. With isSync this gives 2010-03-03;
        // without it, 20100303. No "T" or "Z" is written in this case.
        if (fullDate) {
        	formatLength = 2;
        }
        
        // 17 covers the sync form without fullDate, e.g. 2010-03-03T12:11:00Z has 20 characters,
        // so the builder may grow; the capacity is only a hint.
        final StringBuilder bufferedChaine = new StringBuilder(17); // 17 = size needed by the date
    	if (isGmt) {
	        date.setTimeZone(TimeZone.getTimeZone("GMT"));
    	}
        // The time zone must be set before the millis so that the fields read below are in the
        // chosen zone.
        date.setTimeInMillis(dateMs);
        
        bufferedChaine.append(Integer.toString(date.get(Calendar.YEAR)));
        if (isSync) { // Used for synchronization, in that case we have to insert delimiters.
        	bufferedChaine.append("-");
        }
        String aux;    
        for (int i = 0; i < formatLength; i++) {
            int date_i = date.get(formatTableau[i]);
            if (i == 0) {
                date_i++; // Month value starts from 0.
            }
            aux = Integer.toString(date_i);
            // If one digit number add a zero before.
            if(aux.length() == 1) {
                bufferedChaine.append("0");
            }
            bufferedChaine.append(aux);  
            // After the day, "T" takes the place of the date delimiter, so in sync mode the month
            // is followed by "-" but the day is followed only by "T".
            if (i == 1 && !fullDate) {
            	bufferedChaine.append("T"); // Add a date time separator T.
            } else if (isSync) { // Used for synchronization, in that case we have to insert delimiters.
    	        if ((i == 0)) {
    	        	bufferedChaine.append("-");
    	        } else if (i == 2 || i == 3) {
    	        	bufferedChaine.append(":");
    	        }
            }
        }

        if (!fullDate) {
        	bufferedChaine.append("Z"); //  Add a Zulu time mark Z.
        }
        return bufferedChaine.toString();
    }

    /** convert the date given in UTC string format (20100303T121100Z) to a java Date object. 
     * @param dateUTC The date as a string in UTC format. */
    public static Date UTCToDate(final String dateUTC) {
    	return UTCToDate(dateUTC, false, false);
    }

    /** convert the date given in UTC string format (20100303T121100Z) to a java Date object.
     * fullDate: true the date is always read in the GMT time zone.
     * onlyDay: true the date is read in the local time zone, unless fullDate is true.
     * @param dateUTC The date as a string in UTC format. */
    public static Date UTCToDate(final String dateUTC, boolean fullDate, boolean onlyDay) {

        Calendar tempcal;
        boolean isSync = false;

        if (dateUTC != null) {
        	// A string of exactly 16 characters (20110322T121100Z) is read in GMT. Every other
        	// length, or any string when onlyDay is set, is read in the default zone. fullDate
        	// forces GMT for all lengths.
        	if (!fullDate && (onlyDay || dateUTC.length() != 16)) {
                tempcal = Calendar.getInstance();
        	} else {
                tempcal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));//  Set to the GMT time.
        	}
            
            // Any hyphen selects the delimited layout, so the offsets used below depend on this
            // test.
            if (dateUTC.contains("-")) {
                isSync = true;
            }

            if (isSync) { // Used for synchronization, in that case we have to extract delimiters.
            	// Lengths not listed leave the calendar at the current time, so an unrecognized
            	// string returns "now" rather than failing. Non-numeric digits throw
            	// NumberFormatException.
            	switch (dateUTC.length()) {
            		case 10: // 2011-01-01
            			// Calendar.set keeps the current milliseconds, so they are cleared on the
            			// next line for a repeatable result.
            			tempcal.set(Integer.valueOf(dateUTC.substring(0, 4)).intValue(),   // Set the year
                                    Integer.valueOf(dateUTC.substring(5, 7)).intValue() - 1,   // set the month (January = 0)
                                    Integer.valueOf(dateUTC.substring(8, 10)).intValue(),      // set the day of month
                                    0, 0, 0);
            			tempcal.set(Calendar.MILLISECOND, 0);
            			break;
            		case 19: // 2011-01-01T11:12:13
            		case 20: // 2011-01-01T11:12:13Z
            			tempcal.set(Integer.valueOf(dateUTC.substring(0, 4)).intValue(),   // Set the year
                                    Integer.valueOf(dateUTC.substring(5, 7)).intValue() - 1,   // set the month (January = 0)
                                    Integer.valueOf(dateUTC.substring(8, 10)).intValue(),      // set the day of month
                                    Integer.valueOf(dateUTC.substring(11, 13)).intValue(),     // set the hour
                                    Integer.valueOf(dateUTC.substring(14, 16)).intValue(),     // set the minute    
                                    Integer.valueOf(dateUTC.substring(17, 19)).intValue());    // set the second
            			tempcal.set(Calendar.MILLISECOND, 0);
            			break;
            		default:
            			break;
            	}
            } else {
            	switch (dateUTC.length()) {
            		case 8: // 20110322
            			tempcal.set(Integer.valueOf(dateUTC.substring(0, 4)).intValue(),   // Set the year
                                    Integer.valueOf(dateUTC.substring(4, 6)).intValue() - 1,   // set the month (January = 0)
                                    Integer.valueOf(dateUTC.substring(6, 8)).intValue(),      // set the day of month
                                    0, 0, 0);
            			tempcal.set(Calendar.MILLISECOND, 0);
            			break;
            		// 15 and 16 characters share offsets; the trailing "Z" is ignored, and the
            		// zone was already chosen from the length above.
            		case 15: // 20110322T121100
            		case 16: // 20110322T121100Z
            			tempcal.set(Integer.valueOf(dateUTC.substring(0, 4)).intValue(),   // Set the year
                                    Integer.valueOf(dateUTC.substring(4, 6)).intValue() - 1,   // set the month (January = 0)
                                    Integer.valueOf(dateUTC.substring(6, 8)).intValue(),       // set the day of month
                                    Integer.valueOf(dateUTC.substring(9, 11)).intValue(),      // set the hour
                                    Integer.valueOf(dateUTC.substring(11, 13)).intValue(),     // set the minute    
                                    Integer.valueOf(dateUTC.substring(13, 15)).intValue());    // set the second
            			tempcal.set(Calendar.MILLISECOND, 0);
            			break;
            		default:
            			break;
            	}
            }
        } else {
        	// A null string also gives the current time.
        	tempcal = Calendar.getInstance();
        }

        return tempcal.getTime();
    }

    /** dateToString converts a date given in Milliseconds to a dateTime string.
     * @param dateMs The given time in milliseconds.
     * @return A datetime String as: 01/22 02:29 PM. */
    public static String dateToString(long dateMs) {
    	final String result = dateToString(dateMs, false);
    	if (LOCAL_DEBUG) {
    		Log.d(CoreConfig.TAG_APP, "SYNC - dateToString : " + dateMs + ", result = " + result);
    	}
        return result;
    }
    /** convert the date given in milliseconds to a string.
     * @param datInMs in ms to convert.
     * @param isMillis if true the seconds and milliseconds are added.
     * @return A datetime String as: 01/22 02:29 PM. */
    public static String dateToString(long datInMs, boolean isMillis) {

        final Calendar date = Calendar.getInstance();

        final StringBuilder bufferedChaine = new StringBuilder(20); // 20 = max size needed by the date

        date.setTimeInMillis(datInMs);

        // MONTH is 0-based, so values 0 to 8 are January to September and need a leading zero.
        if (date.get(Calendar.MONTH) < 9) { // Pad the month with a zero
            bufferedChaine.append("0");
        }
        bufferedChaine.append(date.get(Calendar.MONTH) + 1); //  Month value starts from 0.
        bufferedChaine.append("/");
        if (date.get(Calendar.DAY_OF_MONTH) < 10) {
            bufferedChaine.append("0");
        }
        bufferedChaine.append(date.get(Calendar.DAY_OF_MONTH));
        bufferedChaine.append(" ");
        /* if 12:00:00 then date.get(HOUR) returns 00. Change to 12 for better display. */
        if (date.get(Calendar.HOUR) == 0) {
            bufferedChaine.append("12");
        } else {
            if (date.get(Calendar.HOUR) < 10) {
                bufferedChaine.append("0");
            }
            bufferedChaine.append(date.get(Calendar.HOUR));            
        }
                
        bufferedChaine.append(":");
        if (date.get(Calendar.MINUTE) < 10) {
            bufferedChaine.append("0");
        }
        bufferedChaine.append(date.get(Calendar.MINUTE));

        if (isMillis) {
            bufferedChaine.append(":");
            if (date.get(Calendar.SECOND) < 10) {
                bufferedChaine.append("0");
            }
            bufferedChaine.append(date.get(Calendar.SECOND));
            bufferedChaine.append(".");
            // Milliseconds are not padded, so 5 ms is shown as ".5", not ".005".
            bufferedChaine.append(date.get(Calendar.MILLISECOND));
        }

        if (date.get(Calendar.AM_PM) == Calendar.AM) { // AM/PM mark.
            bufferedChaine.append(" AM"); 
        } else {
            bufferedChaine.append(" PM"); 
        }
                
        return bufferedChaine.toString();
    }

    /** convert the date given in java date format to a short string (ex: 03/01/09, no hours, no minuts).
     * @param dat in java date format to convert.
     * @return date as a string. */
    public static String dateToStringWithoutTime(Date dat) {

        final Calendar date = Calendar.getInstance();

        final StringBuilder bufferedChaine = new StringBuilder(20); // 20 = max size needed by the date

        // Read in the default time zone. A null date throws NullPointerException.
        date.setTime(dat);

        if (date.get(Calendar.DAY_OF_MONTH) < 10) {
            bufferedChaine.append("0");
        }
        bufferedChaine.append(date.get(Calendar.DAY_OF_MONTH));
        bufferedChaine.append("/");

        if (date.get(Calendar.MONTH) < 9) { // Pad the month with a zero
            bufferedChaine.append("0");
        }
        bufferedChaine.append(date.get(Calendar.MONTH) + 1); //  Month value starts from 0.
        bufferedChaine.append("/");
        // Keeps all but the first two digits of the year, e.g. 2009 gives 09; this gives two
        // digits only for four-digit years.
        bufferedChaine.append(String.valueOf(date.get(Calendar.YEAR)).substring(2));

        return bufferedChaine.toString();
    }

    /** Returns the current GMT time with a UTC format: ex: 20100305T163052Z.
     * return the current GMT time. */
    public static String getGmtTime() {
        // The result is the 16-character form that isUtc accepts, e.g. 20100305T163052Z.
        return dateToUTC(System.currentTimeMillis());
    }

    /** Returns the current local time as a datetime string: ex: 03/05 04:30 PM.
     * return the current local time. */
    public static String getDateTime() {
        return dateToString(System.currentTimeMillis());
    }
    
    /** split the string input into a table of string according to the delimiter given in input.
     * @param input String to split.
     * @param delimiter String to use as delimiter.
     * @param trimString if trimString = true the splited strings are trimmed.     
     * @return the splited strings as a Table of string. */
    public static String[] split(final String input, final char delimiter, boolean trimString) {
        // index is the start of the field being collected. A null input throws
        // NullPointerException.
        int index = 0;
        final Vector<Object> v = new Vector<Object>();
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == delimiter) {
                if (trimString) {
                    v.addElement(input.substring(index, i).trim());
                } else {
                    v.addElement(input.substring(index, i));
                }
                index = i + 1;
            }
        }

        final int taille = input.length();
        
        // When the input ends with the delimiter (or is empty), an empty last field is added, so
        // "a,b," gives three entries and "" gives one empty entry.
        if (index != taille) {
            if (trimString) {
                v.addElement(input.substring(index).trim());
            } else {
                v.addElement(input.substring(index));
            }
        } else {
            v.addElement("");
        }
        
        String output[];
        // At least one element is always added above, so the result always has one or more
        // entries.
        if (v.size() > 0) {
            output = new String[v.size()];
            v.copyInto(output);
        } else {
            output = new String[1];
            if (trimString) {
                output[0] = input.trim();
            } else {
                output[0] = input;
            }
        }
        return output;
    }

    /** split the string input into a table of string according to the delimiter given in input.
     * @param input String to split.
     * @param delimiter String to use as delimiter.
     * @param trimString if trimString = true the splited strings are trimmed.     
     * @return the splited strings as a Table of string. */
    public static String[] split(final String input, final String delimiter, boolean trimString) {
        int index = 0;
        final Vector<Object> v = new Vector<Object>();
        
        int i = 0;
        do {
            // The search resumes after the whole delimiter, so matches never overlap: splitting
            // "aaa" on "aa" gives "" and "a". An empty delimiter would match at the same index
            // forever.
            i = input.indexOf(delimiter, index);
            if (i > -1) {
                if (trimString) {
                    v.addElement(input.substring(index, i).trim());
                } else {
                    v.addElement(input.substring(index, i));
                }

                index = i + delimiter.length();
            }

        } while (i > -1);

        final int taille = input.length();

        if (index != taille) {
            if (trimString) {
                v.addElement(input.substring(index).trim());
            } else {
                v.addElement(input.substring(index));
            }
        } else {
            v.addElement("");
        }
        
        String output[];
        if (v.size() > 0) {
            output = new String[v.size()];
            v.copyInto(output);
        } else {
            output = new String[1];
            if (trimString) {
                output[0] = input.trim();
            } else {
                output[0] = input;
            }
        }
        return output;
    }

    /** insert a value in an ordered list the enumerationlist represents the value to be displayed.
     * @param dateList Vector where the element is inserted.
     * @param dateListSort Hashtable containing the key and the time that target the list position.
     * @param key key used for getting the time in the table.
     * @param time to set in Table.
     * @param invers boolean used for setting the most recent date first. */
    public static void addToSortList(Vector<Object> dateList, Hashtable<Object, Long> dateListSort, Object key, long time, boolean invers) {
        // dateListSort must hold a time for every key already in dateList; a missing key makes the
        // unboxing below throw NullPointerException.
        if (dateList.size() == 0) {
            dateList.addElement(key);
            dateListSort.put(key, time);
        } else {
            Enumeration<Object> en = dateList.elements();
            int i = 0;
            while (en.hasMoreElements()) {
                Object targetKey = en.nextElement();
                long targetTime = dateListSort.get(targetKey).longValue();
                // The loop stops at the first strictly later time (or strictly earlier one with
                // invers), so a new key goes after existing keys with the same time and their
                // relative order stays stable.
                if ((invers && (targetTime < time)) 
                		|| (!invers && (targetTime > time))) {
                    break;
                } else {
                    ++i;
                }                
            }
            // Inserting at i equal to the size appends at the end when no entry stopped the loop.
            dateList.insertElementAt(key, i);
            dateListSort.put(key, time);
        }
    }

    /** get a short time in string format from time in millis.
     * @param dateMs in ms to process
     * @return A short time String as MMddHHmmss: 0122142930 */
    public static String getShortTime(long dateMs) {

        // Same field order as dateToUTC, but with no year and no separators, always in the default
        // time zone: 10 digits, e.g. 0122142930.
        final int[] formatTableau = {Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND}; // Fill out this Array with the format you need. To get the date-time, just try to get him from date
        final Calendar date = Calendar.getInstance();
        final StringBuilder bufferedChaine = new StringBuilder(17);

        date.setTimeInMillis(dateMs);

        String aux;

        for (int i = 0; i < formatTableau.length; i++) {

            int date_i = date.get(formatTableau[i]);

            if (i == 0) {
                date_i++; // Month value starts from 0.
            }

            aux = Integer.toString(date_i);
            // If one digit number add a zero before.
            if (aux.length() == 1) {
                bufferedChaine.append("0");
            }
            bufferedChaine.append(aux);  
        }
        return bufferedChaine.toString();
    }

    /**
     * The information needed are:
     *   -username
     *   -realName
     *   -password
     */
    public static String getMD5Key(final String username, final String realname, final String password) {
       
    	// The first digest covers "username:realname", e.g. "bob:Bob B" for user bob and real name
    	// Bob B.
    	StringBuffer userPass = new StringBuffer(64);
    	userPass.append(username).append(":");
        userPass.append(realname);
        byte[] encodedMd5 = getMD5SValue(userPass.toString());
        String base64MD5 = new String(Base64.encodeBase64(encodedMd5));
        // The second digest covers the Base64 text of the first digest, then ":" and the password;
        // its Base64 text is the result. Both steps must keep this order to produce the same key.
        String base64packet = base64MD5 + ":" + password;
        encodedMd5 = getMD5SValue(base64packet);
        // getMD5SValue returns null on failure, and that null is passed on to Base64.encodeBase64.
        String finalpassword = new String(Base64.encodeBase64(encodedMd5));
        return finalpassword;
    }

    /**
     * Perform a md5 calculus.
     */
    private static byte[] getMD5SValue(final String s) {
        byte [] thedigest = null;
        MessageDigest md = null;
        try {
            // The text is encoded as UTF-8 so that the same characters always give the same
            // digest, whatever the device's default charset.
            byte[] source = s.getBytes("UTF-8");
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < source.length; i++) {
                hex.append(Integer.toHexString(0xFF & source[i]));
            }

            md = MessageDigest.getInstance("MD5");
            md.reset();
            thedigest = md.digest(source);
            StringBuffer md5hash = new StringBuffer();
            for (int j = 0; j < thedigest.length; j++) {
                md5hash.append(Integer.toHexString(0xFF & thedigest[j]));
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(CoreConfig.TAG_APP, "SYNC", e);
        } catch (Exception e) {
            Log.e(CoreConfig.TAG_APP, "SYNC", e);
        }
        // Null when the digest could not be computed; the caller must handle it.
        return thedigest;
    }

    public static String toUtc(final Date date) {
    	return toUtc(date, null);
    }

    public static String toExtendedUtc(final Date date) {
    	if (date == null) return null;
        // Adds milliseconds to the basic UTC form and always uses GMT, e.g. 20110322T121100123Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmssSSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
    	return format.format(date);
    }

    public static String toString(final Date date) {
    	if (date == null) return null;
        // Readable form in GMT, not in local time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
    	return format.format(date);
    }

    public static String toLocalTime(final String utc, TimeZone timezone) {
    	// The input is read as GMT; unparsable input is returned unchanged.
    	Date date = toDate(utc, TimeZone.getTimeZone("GMT"));
    	if (date == null) return utc;
    	
    	String localTime = toUtc(date, timezone);
        if (localTime != null && localTime.length() >= 15) {
        	// The first 15 characters drop the trailing "Z", giving the local form that
        	// isLocalTime accepts, e.g. 20110322T131100.
        	return localTime.substring(0, 15);
        }
    	return utc;
    }

    public static String toGmtTime(final String localTime, TimeZone timezone) {
    	// The input is read in the given zone; for a 15-character string this is the wall-clock
    	// time in that zone.
    	Date date = toDate(localTime, timezone);
    	if (date == null) return localTime;
    	
    	String utc = toUtc(date, TimeZone.getTimeZone("GMT"));
        // A normal result has exactly 16 characters; otherwise the input is returned unchanged.
        if (utc != null && utc.length() >= 16) {
        	return utc;
        }
    	return localTime;
    }

    public static String toUtc(final Date date, TimeZone timezone) {
    	if (date == null) return null;

    	// The "Z" is a literal, so with a non-GMT zone the text carries a "Z" although it shows
    	// local time; toLocalTime strips it for that reason.
    	SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        if (timezone != null) {
			format.setTimeZone(timezone);
		} else {
	        format.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
    	return format.format(date);
    }

    public static String toUtc(final long date) {
    	return toUtc(date, null);
    }

    /**
     * A null zone means GMT, the same rule as the Date overload.
     */
    public static String toUtc(final long date, TimeZone timezone) {
    	SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        if (timezone != null) {
			format.setTimeZone(timezone);
		} else {
	        format.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
    	return format.format(Long.valueOf(date));
    }

    public static Date toDate(final String utc) {
    	return toDate(utc, null , false);
    }

    public static Date toDate(final String utc, TimeZone timezone) {
    	return toDate(utc, timezone, false);
    }

    public static Date toDate(String utc, TimeZone timezone, boolean isSyncUtc) {
    	if (utc == null) return null;

        SimpleDateFormat format;
        if (!isSyncUtc) {
	    	switch (utc.length()) {
	    		case 8: // 20110322
	    	        format = new SimpleDateFormat("yyyyMMdd");
	    	        // A date alone is parsed in GMT, whatever zone the caller passes, because the
	    	        // null zone falls through to GMT below.
	    	        timezone = null;
	    			break;
	    		case 15: // 20110322T121100
	    	        format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
	    			break;
	    		case 16: // 20110322T121100Z
	    	        format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	    			break;
	    		// Unknown lengths are tried as the 16-character form; parsing then fails and null
	    		// is returned.
	    		default:
			        format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	    			break;
	    	}            
        } else {
	    	switch (utc.length()) {
	    		case 10: // 2011-01-01
	    	        format = new SimpleDateFormat("yyyy-MM-dd");
	    	        timezone = null;
	    			break;
	    		case 19: // 2011-01-01T11:12:13
	    	        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	    			break;
	    		case 20: // 2011-01-01T11:12:13Z
	    	        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	    			break;
	    		case 23: // 2011-01-01T11:12:13.456
	    	        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	    			break;
	    		// Unknown sync lengths are tried with milliseconds and "Z".
	    		case 24: // 2011-01-01T11:12:13.456Z
	    		default:
	    	        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	    			break;
	    	}
        }
        // Without a zone the text is read as GMT, including the 15- and 19-character forms that
        // carry no "Z".
        if (timezone != null) {
			format.setTimeZone(timezone);
		} else {
	        format.setTimeZone(TimeZone.getTimeZone("GMT"));
		}

		try {
	    	// SimpleDateFormat is lenient by default, so out-of-range fields such as month 13 roll
	    	// over instead of failing.
	    	return format.parse(utc);
		} catch (ParseException e) {
            Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}
    	return null;
    }

    public static long toLong(final String utc) {
    	return toLong(utc, null, false);
    }

    public static long toLong(final String utc, TimeZone timezone) {
    	return toLong(utc, timezone, false);
    }

    public static long toLong(final String utc, TimeZone timezone, boolean isSyncUtc) {
    	Date date = toDate(utc, timezone, isSyncUtc);
    	// 0 stands for both an unparsable string and the epoch itself; callers cannot tell them
    	// apart.
    	if (date == null) return 0;
    	return date.getTime();
    }

    public static boolean isUtc(final String utc) {
    	if (utc == null) return false;
    	// Only the length and the positions of "T" and "Z" are checked; the digits are not.
    	return utc.length() == 16 && utc.charAt(8) == 'T' && utc.charAt(15) == 'Z'; 
    }

    public static boolean isLocalTime(final String utc) {
    	if (utc == null) return false;
    	return utc.length() == 15 && utc.charAt(8) == 'T'; 
    }

    /**
     * Tells whether str equals prefix or starts with prefix followed by '/'.
     */
    static public boolean startsWith(String str, String prefix) {
    	// The prefix must end at a "/" boundary: "a/b" starts with "a", but "ab" does not. Null
    	// arguments throw NullPointerException.
    	return (str.compareTo(prefix) == 0) 
    		|| (str.startsWith(prefix) && str.charAt(prefix.length()) == '/');
    }

    public static String listToString(final List<String> list, final int ratio) {
    	if (list == null || list.isEmpty()) return null;
    	
    	boolean first = true;
    	// ratio is the expected characters per entry; it only sizes the buffer.
    	final StringBuilder buf = new StringBuilder(list.size() * ratio);
    	Iterator<String> it = list.iterator();

    	while (it.hasNext()) {
    		final String entry = it.next();
    		// Empty entries are skipped because StringTokenizer in stringToList would drop them
    		// anyway and shift the later entries.
    		if (entry.length() == 0) continue;
    		if (first) {
    			first = false;
    		} else {
        		buf.append(CHAR_DELIMITER);
    		}
    		buf.append(entry);
    	}
    	return buf.toString();
    }

    public static Map<String, String> stringToMap(final String buf) {
    	if (buf == null || buf.length() == 0) return null;
    	
    	// StringTokenizer never returns empty tokens, so keys and values only pair up correctly
    	// when none of them are empty; mapToString ensures this on write.
    	final StringTokenizer token = new StringTokenizer(buf, STRING_DELIMITER);
    	// Tokens come in key/value pairs, so half the token count, rounded up, fits all entries.
    	final Map<String, String> map = new HashMap<String, String>((token.countTokens() + 1) / 2);

    	while (token.hasMoreElements()) {
    		final String key = token.nextToken();
    		if (key == null || key.length() == 0) continue;

        	// A key with no value after it, at the end of an odd token list, is dropped.
        	if (token.hasMoreElements()) {
        		final String external_id = token.nextToken();
        		if (external_id == null || external_id.length() == 0) continue;
        		
        		map.put(key, external_id);
        	}
    	}
    	return map; 
    }

    public static List<String> stringToList(final String buf) {
    	if (buf == null || buf.length() == 0) return null;
    	
    	final StringTokenizer token = new StringTokenizer(buf, STRING_DELIMITER);
    	final ArrayList<String> list = new ArrayList<String>(token.countTokens() + 1);

    	while (token.hasMoreElements()) {
    		list.add(token.nextToken());
    	}
    	return list; 
    }

    public static String mapToString(final Map<String, String> map, final int ratio) {
    	if (map == null || map.isEmpty()) return null;
    	
    	boolean first = true;
    	final StringBuilder buf = new StringBuilder(map.size() * ratio);
    	Set<String> keySet = map.keySet();
    	Iterator<String> it = keySet.iterator();

    	while (it.hasNext()) {
    		final String key = it.next();
    		// Entries with an empty key or value are not written, so each entry always adds
    		// exactly two tokens.
    		if (key.length() == 0) continue;

    		final String external_id = map.get(key);
    		if (external_id == null || external_id.length() == 0) continue;
    		
    		if (first) {
    			first = false;
    		} else {
        		// Entries are joined by the same delimiter that separates key from value; the
        		// reader relies on strict alternation, not on a second kind of separator.
        		buf.append(CHAR_DELIMITER);
    		}
    		buf.append(key);
    		buf.append(CHAR_DELIMITER);
    		buf.append(external_id);
    	}
    	return buf.toString();
    }

    /**
     * Converts a byte array in INPUT to a readable Hexadecimal String in output.
     * @param bytes bytes entry
     * @return readable hexadecimal string.
     */
    public static StringBuffer bytesToHexa(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }

    	// About five characters per byte: three for the hex column, one for the text column, plus
    	// labels and line breaks; the buffer may still grow.
    	final StringBuffer sb = new StringBuffer(bytes.length * 5);  
    	String hexaValue;
    	// Integer Hexadecimal conversion  
    	sb.append("\r\n"); // Carriage retun 
    	int nLabel = 0;
    	long curPos = 0;
    	for (int i = 0; i < bytes.length; i++) {
    		// New line.
    		if (nLabel == 0) {
    			// Add label.
    			hexaValue = Long.toString(curPos);
    			for (int j = 0; j < 8 - hexaValue.length(); j++) {
    				sb.append("0");
    			}
    			sb.append(hexaValue);
    			sb.append(" ");
    		}
    		curPos += 1;

    		hexaValue = Integer.toHexString(0xFF & bytes[i]);  
    		// Make 00 in place of 0  
    		if (hexaValue.length() == 1) {
    			sb.append("0");
    		}
    		sb.append(hexaValue);
    		// Add space.
    		sb.append(" ");

    		// Increment label.
    		nLabel++;

    		// After 16 elements, change line and start back
    		if (nLabel > 15) {
    			nLabel = 0;
    			// Add separation
    			for (int j = i - 15; j <= i; j++) {
    				if (bytes[j] >= 32 && bytes[j] < 127) { // Printable character.
    					sb.append((char) bytes[j]);
    				} else {
    					sb.append(".");
    				}
    			}
    			// Add carriage.
    			sb.append("\r\n");
    		}
    	}

    	// Terminate end of line.
    	if (nLabel < 16 && nLabel != 0) {
    		// Add 3 spaces to atnd to splitter.
    		for (int i = nLabel; i < 16; i++) {
    			// Three spaces per missing byte match the width of "hh ", so the text column lines
    			// up with full lines. For 20 bytes, 12 columns are padded.
    			sb.append("   ");
    		}
    		// Add separation
    		for (int i = bytes.length - nLabel; i < bytes.length; i++) {
    			if (bytes[i] >= 32 && bytes[i] < 127) { // Printable character.
    				sb.append((char) bytes[i]);
    			} else {
    				sb.append(".");
    			}
    		}
    	}
    	// Final carriage.
    	sb.append("\r\n");
    	return sb;  
    }

    /**
     * Converts a byte array in INPUT to a readable Hexadecimal String written to an output stream.
     * The text is written to the stream at every new line after 16 hexadecimal values.
     * @param bytes bytes entry
     * @param os output stream.
     */
    public static void bytesToHexa(byte[] bytes, OutputStream os) { 
        if (bytes == null || bytes.length == 0) {
            return ;
        }

    	StringBuilder sb = new StringBuilder(100);  
    	String hexaValue;
    	// Integer Hexadecimal conversion  
    	sb.append("\r\n"); // Carriage return 
    	int nLabel = 0;
    	long curPos = 0;
    	for (int i = 0; i < bytes.length; i++) {
    		// New line.
    		if (nLabel == 0) {
    			// Add label.
    			hexaValue = Long.toString(curPos);
    			for (int j = 0; j < 8 - hexaValue.length(); j++) {
    				sb.append("0");
    			}
    			sb.append(hexaValue);
    			sb.append(" ");
    		}
    		curPos += 1;

    		hexaValue = Integer.toHexString(0xFF & bytes[i]);  
    		// Make 00 in place of 0  
    		if (hexaValue.length() == 1) {
    			sb.append("0");
    		}
    		sb.append(hexaValue);
    		// Add space.
    		sb.append(" ");

    		// Increment label.
    		nLabel++;

    		// After 16 elements, change line and start back
    		if (nLabel > 15) {
    			nLabel = 0;
    			// Add separation
    			for (int j = i - 15; j <= i; j++) {
    				if (bytes[j] >= 32 && bytes[j] < 127) { // Printable character.
    					sb.append((char) bytes[j]);
    				} else {
    					sb.append(".");
    				}
    			}
    			// Add carriage
    			sb.append("\r\n");
    			try {
					// Each full line is written and a new builder started, so memory stays at one
					// line for large arrays. A write error is logged and the dump continues.
					os.write(sb.toString().getBytes());
				} catch (IOException e) {
		            Log.e(CoreConfig.TAG_APP, "SYNC", e);
				}
    			sb = new StringBuilder(100);
    		}
    	}

    	// Last line.
    	if (nLabel < 16 && nLabel != 0) {
    		// Add 3 spaces to atnd to splitter.
    		for (int i = nLabel; i < 16; i++) {
    			sb.append("   ");
    		}
    		// Add separation
    		for (int i = bytes.length - nLabel; i < bytes.length; i++) {
    			if (bytes[i] >= 32 && bytes[i] < 127) { // Printable character.
    				sb.append((char) bytes[i]);
    			} else {
    				sb.append(".");
    			}
    		}
    	}
    	// Final carriage.
    	sb.append("\r\n");
		try {
			// The stream is not flushed or closed here; that remains with the caller.
			os.write(sb.toString().getBytes());
		} catch (IOException e) {
            Log.e(CoreConfig.TAG_APP, "SYNC", e);
		}
    	return ;
    }

    /**
     * Convert the given byte array to hex string raw (ex: 2c5c4952)
     */
    public static StringBuffer bytesToHexaRaw(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
        	return null;  
        }

    	// Exactly two characters per byte, e.g. {0x2c, 0x05} gives 2c05.
    	final StringBuffer sb = new StringBuffer(bytes.length * 2);  
    	String hexaValue;
    	// Integer Hexadecimal conversion  
    	for (int i = 0; i < bytes.length; i++) {
    		hexaValue = Integer.toHexString(0xFF & bytes[i]);  
    		// Make 00 in place of 0  
    		if (hexaValue.length() == 1) {
    			sb.append("0");
    		}
    		sb.append(hexaValue);
    	}
    	return sb;  
    }

    public static String convertHexToString(String hex){
        if (hex == null || hex.length() == 0) {
        	return null;
        }

        StringBuilder sb = new StringBuilder();

        // Stopping before the last index means an odd trailing character is ignored, e.g. "414"
        // gives "A". Non-hex pairs throw NumberFormatException.
        int limite = hex.length() - 1;

        //49204c6f7665204a617661 split into two characters 49, 20, 4c...

        for( int i=0; i < limite; i+=2 ){
            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));

            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);

            //convert the decimal to character
            sb.append((char) decimal);
        }
        return sb.toString();
    }

    public static int createHash(int hashcode, final String value) {
    	// -1 marks "no hash yet": the first value's hash is used as it is, and later values are
    	// mixed in through combineHash.
    	if (hashcode == -1 && value != null) {
    		hashcode = value.hashCode();
    	} else if (value == null) {
    		// A null value is mixed in as -1, so nulls still change the result.
    		return combineHash(hashcode, -1);
    	} else {
    		hashcode = combineHash(hashcode, value.hashCode());
    	}
    	return hashcode;
    }
    
    /**
     * The hash covers at most nBytesToParse bytes from the start, so files that differ only after
     * that point get the same hash.
     */
    public static final long createFileHash(File file, int nBytesToParse) {

		// Compute hashcode for file.
		long hashCode = 0;
		final long t0 = LOCAL_DEBUG ? System.currentTimeMillis() : 0;
		FileInputStream fis = null; 
		try {
			fis = new FileInputStream(file);
			// compute the hash code.
			int read = fis.read();
			int i = 0;
			while (i < nBytesToParse && read != -1) {
				// (h << 5) + h is h * 33, then the byte is added, e.g. starting from 0 with byte
				// 65 gives 65. The long wraps on overflow.
				hashCode = ((hashCode << 5) + hashCode) + (read & 0xff);
				read = fis.read();
				++i;
			}
			// One more multiply by 33 after the last byte. A file that cannot be opened leaves 0,
			// so 0 is also returned for a missing file.
			hashCode = ((hashCode << 5) + hashCode);
		} catch (FileNotFoundException e) {
			Log.e(CoreConfig.TAG_APP, TAG + "createFileHash: file not found " + file.getAbsolutePath(), e);
		} catch (IOException e) {
			Log.e(CoreConfig.TAG_APP, TAG + "createFileHash: IOException for " + file.getAbsolutePath(), e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Log.e(CoreConfig.TAG_APP, TAG + "createFileHash: failed to close file " + file.getAbsolutePath(), e);
				}
			}
		}
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "createFileHash: hashcode " + hashCode + " for file " + file.getAbsolutePath());
		}
		if (LOCAL_DEBUG) {
			final long duration = System.currentTimeMillis() - t0;
			Log.d(CoreConfig.TAG_APP, TAG + "createFileHash: duration = " + duration + " ms");
		}
		return hashCode;
	}

    public static String RandomPinGenerator()
    {       
        Integer[] pin = digitgenerator(4);
        // Retries until the PIN is not four equal digits, nor a run going up by one, nor a run
        // going down by one; 7777, 1234 and 4321 are rejected.
        while (((pin[0] == pin[1]) && (pin[1] == pin[2]) && (pin[2] == pin[3])) ||
        	   ((pin[0] + 1 == pin[1]) && (pin[1] + 1 == pin[2]) && (pin[2] + 1 == pin[3])) ||
        	   ((pin[0] == pin[1] + 1) && (pin[1] == pin[2] + 1) && (pin[2] == pin[3] + 1))) {
        	pin = digitgenerator(4);
        }        	
        
        String sPin = "";
        for (int i = 0; i < 4; i++) {
            sPin = sPin + pin[i].toString();
        }
        
        return sPin;
    }

    private static Integer[] digitgenerator(int nbdigit)
    {
        Integer[] digit;        
        digit = new Integer[nbdigit];
        // SecureRandom is used so that each digit from 0 to 9 is hard to predict.
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < nbdigit; i++)
            digit[i] = random.nextInt(10);

        return digit;
    }

    /**
     * Mixes numble in the first four rounds and hash in the last four, processing 8 bits per
     * round.
     */
    public static final int combineHash(int numble, final int hash) {
		// Mixes the bytes of numble, then of hash, into a single value.
		int h = 0;
	    for (int i = 7; i >= 0; --i) {
			if (i == 4) {
				numble = hash;
			}
	        // The char cast keeps the low 16 bits while the shift is only 8, so neighbouring bytes
	        // overlap from one round to the next; the int h wraps on overflow.
	        h = h * 21 + (char) numble;
	        numble >>>= 8;
	    }   
	    return h;
	}
}
