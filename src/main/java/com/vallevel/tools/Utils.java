package com.vallevel.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.vallevel.app.CoreConfig;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class holds the constants, basic configuration of the application and reusable methods.
 *
 */
public class Utils {
	/*----------------------------------------------
	 *
	 * Constants
	 *
	 * -------------------------------------------*/
	public static final String HTTP_PREFIX = "http://";
	public static final String HTTPS_PREFIX = "https://";
	
	/*----------------------------------------------
	 *
	 * Attributes
	 *
	 * -------------------------------------------*/
	private static final String TAG = "Utils - ";
	private static final boolean LOCAL_DEBUG=false;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 4501;
	
	/**
	 * Matches the whole input only, 6 to 24 characters long. Inside brackets the '|' is a literal
	 * character, so a password may contain '|'.
	 */
	public final static Pattern PASSWORD_DEFAULT_PATTERN = Pattern.compile("[a-z|A-Z|0-9|\ufffd|\ufffd|\ufffd|\ufffd]{6,24}");

	/*----------------------------------------------
	 *
	 * Public methods
	 *
	 * -------------------------------------------*/
	/**
	 * Get current OS version 
	 * @return 
	 */
	public static int getOsVersion()
	{
		if (CoreConfig.DEBUG)
			Log.d(CoreConfig.TAG_APP, "RELEASE = " + Build.VERSION.RELEASE);
		return VersionTools.getPlateformSdkVersion();
	}
		
	/**
	 * create a java object based on it's full java name
	 * @param a_Cls
	 * @return null if creation is impossible
	 */
	public static Object createInstance(final String a_Cls) {
		Object createdObject = null;
		java.lang.ClassLoader classloader;
		java.lang.Class classInstance = null;

		//get the classloader from the thread
		classloader = Thread.currentThread().getContextClassLoader();
		if (null == classloader) {
			//get the classloader from the system
			classloader=java.lang.ClassLoader.getSystemClassLoader();
		}

		if (null == classloader) {
			Log.v(CoreConfig.TAG_APP, "Classloader is null");
		} else {
			try {
				classInstance = classloader.loadClass(a_Cls);
			}
			catch (final java.lang.ClassNotFoundException e) {
				Log.e(CoreConfig.TAG_APP, "ClassNotFoundException : "+e.getMessage());
			}
		}
		//--- create a new instance
		if (null != classInstance) {
			try {
				createdObject = classInstance.newInstance();
			}
			catch (final InstantiationException e) {
				Log.e(CoreConfig.TAG_APP, "InstantiationException : "+e.getMessage());
			}
			catch (final IllegalAccessException e) {
				Log.e(CoreConfig.TAG_APP, "IllegalAccessException : "+e.getMessage());
			}
		}

		return createdObject;
	}

	/**
	 * convert an epoch date into UTC
	 * @param a_Date epoch date in ms
	 * @param a_TZ timezone, can be null
	 * @return UTC format date, or the local time without Z for a zone other than GMT
	 */
	public static String toUtc(final long a_Date, final TimeZone a_TZ) {
		SimpleDateFormat format;
		String transformedOutput;

		// The 'Z' is literal text, so it is written only for GMT. Any other zone gives its local
		// wall time without Z, which toDate reads back with the same zone.
		if (null == a_TZ || a_TZ.hasSameRules(TimeZone.getTimeZone("GMT"))) {
			format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.getDefault());
		} else {
			format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault());
		}
		if (null != a_TZ) {
			format.setTimeZone(a_TZ);
		} else {
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
		}

		transformedOutput = format.format(new Date(a_Date));

		return transformedOutput;
	}

	public static Date toDate(final String utcDate) {
		return Utils.toDate(utcDate, null);
	}

	public static Date toDate(final String utcDate, TimeZone a_TZ) {
		SimpleDateFormat format;

		if (null==utcDate)
			return null;

		// The layout is chosen by length alone: 8 characters is a date only, 15 is a date and time
		// with no suffix, and anything else must carry a trailing literal Z or the parse fails.
		if (utcDate.length() == 8)
		{
			format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			// a date without time is always read as GMT
			a_TZ = null;
		}
		else if (utcDate.length() == 15)
		{
			format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault());
		}
		else
		{
			format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.getDefault());
		}

		if (null != a_TZ) {
			format.setTimeZone(a_TZ);
		} else {
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
		}

		Date transformedOutput;
		try {
			// A ParseException becomes null, so callers must treat null as "unparseable" as well
			// as "no input".
			transformedOutput = format.parse(utcDate);
		} catch (ParseException e) {
			transformedOutput = null;
		}

		return transformedOutput;
	}


	/**
	 * convert an epoch date into UTC
	 * @param a_Date epoch date in ms
	 * @return UTC format date
	 */
	public static String toUtc(final long a_Date) {
		String transformedOutput;

		transformedOutput = toUtc(a_Date, null);

		return transformedOutput;
	}

	/**
	 * dump HEAP data to SD, filename is unique for a millisec.
	 */
	public static void dumpHprofDataToSd() {
		// The name is the current time in ms, so two dumps within the same millisecond would
		// target the same file.
		final File hprofFile = new File(Environment.getExternalStorageDirectory(), Long.toString(System.currentTimeMillis()));
		final String heapPath = hprofFile.getAbsolutePath()+".hprof";
		Log.w(CoreConfig.TAG_APP, TAG+"Dumping the heap to "+heapPath);
		try {
			Debug.dumpHprofData(heapPath);
		} catch (final IOException e) {
			Log.e(CoreConfig.TAG_APP, TAG+"Cannot dump the heap", e);
		}
	}
	
	public static boolean isEmailAdr(String email){
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG+"isEmailAdr = "+email);
		if (!TextUtils.isEmpty(email)) {
			// This only checks for '@'. Something like "a@" counts as an address, and there is no
			// format validation.
			if (email.contains("@")) {
				if (CoreConfig.DEBUG)
					Log.d(CoreConfig.TAG_APP, TAG+"isEmailAdr this is a email adr");
				return true;
			}
		} else {
			if (CoreConfig.DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG+"isEmailAdr empty");
		}
		return false;
	}
	
	
	
	/**
	 * Check if the password is correct<br>
	 * If the regex is empty use default pattern
	 * @param a_password
	 * @return true if the password is correct (regex)
	 */
	public static boolean isPasswordValid(String a_password, String a_regex) {
	    // Compiles the given regular expression into a pattern.
	    Pattern pattern;
	    
	    // A caller regex is compiled on every call, and an invalid one throws
	    // PatternSyntaxException. A null password throws when matched.
	    if (!TextUtils.isEmpty(a_regex))
	    	pattern = Pattern.compile(a_regex);
	    else
	    	pattern = PASSWORD_DEFAULT_PATTERN;
	    
	    // Match the given input against this pattern
	    Matcher m = pattern.matcher(a_password);
	    return m.matches();
	}
	
	public static String urlToName(final String a_url) {
		final StringBuilder name = new StringBuilder(300);

		name.append("DO_");
		if (a_url != null) {
			// Example: a hash of -42 gives "DO_URL_B42" and a hash of 42 gives "DO_URL_A42". A
			// hash of 0 also gets "B". Integer.MIN_VALUE stays negative under Math.abs, giving
			// "B-2147483648".
			final int h=a_url.hashCode();
			name.append("URL_");
			if (h>0) {
				name.append("A");
			} else {
				name.append("B");
			}
			name.append(Math.abs(h));

		} else {
			Log.e(CoreConfig.TAG_APP, TAG+"urlToName, no url");
		}	
		// A null url still yields the fixed name "DO_.tmp", so every null input maps to the same
		// file.
		name.append(".tmp");

		return name.toString();
	}
	
	public static float convertAsPixel(final Context a_Context,final int a_Dip) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG+"convertAsPixel a_Dip "+a_Dip);
		// With no context, the dip value is returned unchanged, with no density scaling.
		float pixelValue=a_Dip;
				 
		if (a_Context!=null) {
			pixelValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelValue,
					a_Context.getResources().getDisplayMetrics());
		}
		
		return pixelValue;
	}

	/** 
	 * check that the current package has a given permission
	 * @param a_context a valid context
	 * @param a_permission non null permission.
	 * @return true if the permission is granted
	 */
	public static boolean checkPermission(Context a_context, String a_permission) {
		// The context must be non-null or this throws NullPointerException.
		return (a_context.getPackageManager().checkPermission(a_permission, a_context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Check if a String is a valid URL
	 * @param a_url
	 * @return true if the URL is correct
	 */
	public static boolean isValidUrl(String a_url) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG+"isValidUrl");
		boolean ret=false;
		
		if (a_url==null) {
		} else {
			if (a_url.length()==0) {
			} else {
				if (a_url.equalsIgnoreCase(HTTP_PREFIX)) {
				} else if (a_url.equalsIgnoreCase(HTTPS_PREFIX)){
				} else{ 
					ret=(a_url.startsWith(HTTP_PREFIX) || a_url.startsWith(HTTPS_PREFIX)); 
				}
			}
		}
		return ret;
	}
	
	/**
	 * Return the locale from the MCC.<br>
	 * @param a_Context a valid context, can be null
	 * @param a_Mcc a valid mcc (mobile country code)
	 * @return locale or null
	 */
	public static String getLocaleFromMCC(final Context a_Context, final String a_Mcc) {
		String locale=null;
		
		if ((a_Context==null)||(TextUtils.isEmpty(a_Mcc))) {
			Log.e(CoreConfig.TAG_APP, TAG+"getLocaleFromMCC invalid parameter");
		} else {
			Configuration config;
			config=a_Context.getResources().getConfiguration();
			if ((config==null) || (config.locale==null)) {
			} else {
				// Only input longer than 3 characters is parsed; exactly "208" maps to 0 and falls
				// to the device locale. Non-digit leading characters throw NumberFormatException.
				final int mcc = (a_Mcc.length() > 3) ? Integer.parseInt(a_Mcc
						.substring(0, 3)) : 0;
				switch (mcc) {
					case 208: /* France */
						locale = Locale.FRANCE.toString();
						break;
					case 310: /* United states */
						locale = Locale.US.toString();
						break;
					case 234: /* GB */
						locale = Locale.UK.toString();
						break;
					case 222: /* Italy */
						locale = Locale.ITALY.toString();
						break;
					case 202: /* Greece */
						locale = "el_GR";
						break;
					case 230: /* Czech Republic */
						locale = "cs_CZ";
						break;
					case 268: /* Portugal */
						locale = "pt_PT";
						break;
					case 262: /* Germany */
						locale = Locale.GERMANY.toString();
						break;
					case 232: /* Austria */
						locale = "de_AT";
						break;
					case 505: /* Australia */
						locale = "en_AU";
						break;
					case 530: /* New Zealand */
						locale = "en_NZ";
						break;
					case 272: /* Ireland */
						locale = "en_IE";
						break;
					case 216: /* Hungary */
						locale = "hu_HU";
						break;
					case 214: /* Spain */
						locale = "es_ES";
						break;
					case 226: /* Romania */
						locale = "ro_RO";
						break;
					case 404: /* India */
						locale = "en_IN";
						break;
					case 655: /* South Africa */
						locale = "en_ZA";
						break;
					case 284: /* BULGARIA */
						locale = "bg_BG";
						break;
					case 278: /* Malta */
						locale = "en_MT";
						break;
					case 219: /* Croatia */
						locale = "hr_HR";
						break;
					case 276: /* Albania */
						locale = "sq_AL";
						break;
					// Unlisted codes use the device configuration locale, so the result is
					// non-null whenever config.locale is.
					default:
						locale = config.locale.toString();
						break;
				}
			
			}
		}
		
		return locale;
	}
	
	/**
	 * Currently get the timeZone from system
	 * @param a_Context a context can be null
	 * @return can be null
	 */
	public static String getTimeZone(Context a_Context) {
		// The context is only checked for null and is never used otherwise. A null context gives
		// null, not the system zone.
		String result=null;
		
		if (a_Context!=null) {
			TimeZone timeZone=TimeZone.getDefault();
			if (timeZone!=null)
				result=timeZone.getID();
		}
		return result;
	}
	
	public static boolean checkPlayServices(Context a_Context) {
		 int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(a_Context);
		 boolean ret=true;
		 // Any non-SUCCESS code, including ones the user could resolve, returns false, and no
		 // resolution dialog is shown.
		 if (resultCode != ConnectionResult.SUCCESS) {
		         Log.e(CoreConfig.TAG_APP, TAG+"This device is not supported.");
		         ret=false;
		 }
		 return ret;
	}
}
