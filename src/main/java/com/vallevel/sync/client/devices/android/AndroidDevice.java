/*
 * Maps contacts, tasks and calendar events for the sync client, and handles device identity and
 * date formats. init stores the Context, telephony service and device key, and must run before
 * getDeviceId, which reads them. getDeviceId builds an id once and caches it, preferring a
 * prefixed IMEI over ANDROID_ID or a hashed id. getFields fills a BFields with vCard or vCalendar
 * property names for one component type. Static helpers convert birthdays and event dates between
 * server form, where year 1604 means no year, and device form, with a millisecond variant on older
 * Motorola devices, and decide by manufacturer and locale whether first and family names are
 * swapped.
 */
package com.vallevel.sync.client.devices.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.pim.BFields;
import com.vallevel.sync.client.pim.api.PIMList;
import com.vallevel.tools.VersionTools;
import com.vallevel.tools.device.DeviceTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * AndroidDevice is in charge of manage the Android specific components.
 *         
 */
@SuppressWarnings("deprecation")
public class AndroidDevice {
	private static final String TAG = "AndroidDevice - ";
	
    /*
     *  **************************************************************************************
     *  Properties
     *  **************************************************************************************
     */
	private static boolean LOCAL_DEBUG = CoreConfig.DEBUG ? false : false;
    
    /**
     * Cached result of getDeviceId; once non-empty it only changes when a different IMEI appears.
     */
    private String _deviceId = null;

    private Context mContext;

    /**
     * Read once in init from DeviceTools; it also seeds the emulator id in getDeviceId.
     */
    private String _deviceKey;

    /**
     * Obtained in init; getDeviceId skips the IMEI lookup while this is null.
     */
    private TelephonyManager _manager;
    
    /**
     * Holds "IMEI.V:" followed by the telephony id, or stays null when no id could be read.
     */
    private String _imei;

    /*
     *  **************************************************************************************
     *  Public Methods
     *  **************************************************************************************
     */
    
    public void init(Context context) {

    	// getDeviceId later uses this context for the tablet check and the ANDROID_ID lookup, so a
    	// null context is never checked here.
    	mContext = context;
        
        _manager = (TelephonyManager) context
            .getSystemService(Context.TELEPHONY_SERVICE);
        
        _deviceKey = DeviceTools.getDeviceKey( );
        
        if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "DeviceKey = " + _deviceKey);
        
    }

    public String getDeviceKey() {
        return _deviceKey;
    }

    /**
     * Only registers names in the given BFields and reads nothing back; a componentType other than
     * 0, 1, 2, 3, 5 or 6 leaves fields untouched.
     */
    public void getFields(PIMList list, BFields fields, int componentType) {

    	/* 
    	 * PIMList can be null: the structured name field is then used
    	 */
    	
        if (componentType == 5) {

            // True when list is null or supports field 106: then 106 carries the structured "N"
            // with name components and 105 carries "FN"; otherwise 105 alone is sent as "N".
            if ((list != null && list.isSupportedField(106)) || list == null) {
                fields.addField(106, "N");
                // NAME_COMPONENTS is static, so it is already set up when this instance method
                // runs even though it is declared at the end of the class.
                fields.setComponents(106, NAME_COMPONENTS);
                fields.addField(105, "FN");
            } else {
                fields.addField(105, "N");
            }
            fields.addField(107, "X-NICKNAME");

            // VCard phonetic name extensions
            fields.addField(122,   "X-PHONETIC-FIRST-NAME");
            fields.addField(123,    "X-PHONETIC-LAST-NAME");
            fields.addField(124,  "X-PHONETIC-MIDDLE-NAME");
            
            // VCard 2.1 Anniversary extension
            fields.addField(101, "BDAY"); // VCARD TYPE
            fields.addField(118, "X-ANNIVERSARY"); // VCARD EXTENSION
            
            fields.addField(116, "TITLE"); // VCARD TYPE
            fields.addField(1315, "X-FAVORITE"); // VCARD EXTENSION
            
            fields.addField(109, "ORG");
            fields.setComponents(109, ORG_COMPONENTS);

            fields.addField(100, "ADR");
            fields.setComponents(100, ADDRESS_COMPONENTS);
            // ADR, EMAIL and URL share one location scheme: 8 for HOME, 512 for WORK and 32 for
            // X-OTHER.
            fields.addAttributes(100, 8, "HOME");
            fields.addAttributes(100, 512, "WORK");
            fields.addAttributes(100, 32, "X-OTHER");
            fields.setPreferred(100, true);

            fields.addField(114, "TEL");
            
            // Recommanded VCARD types for phone numbers
            fields.addAttributes(114, 8, "HOME,VOICE");
            // Combined types add a second value to the location one: 12 = 8 + 4 and 516 = 512 + 4
            // for FAX, 528 = 512 + 16 for CELL, 576 = 512 + 64 for PAGER, 4608 = 512 + 4096 for
            // X-MAIN.
            fields.addAttributes(114, 12, "HOME,FAX");
            fields.addAttributes(114, 512, "WORK,VOICE");
            fields.addAttributes(114, 516, "WORK,FAX");
            fields.addAttributes(114, 528, "WORK,CELL");
            fields.addAttributes(114, 576, "WORK,PAGER");
            fields.addAttributes(114, 4608, "WORK,X-MAIN");

            fields.addAttributes(114, 32, "X-OTHER,VOICE");
            fields.addAttributes(114, 36, "X-OTHER,FAX");
            
            // Extended VCARD types for phone numbers
            fields.addAttributes(114, 131072,   "X-CUSTOM"); // custom type
            // The extended types use single values without a location; 131072 marks a custom type
            // in TEL, EMAIL, IMPP, X-RELATED and X-DATE alike.
            fields.addAttributes(114, 1,     "X-UNTYPED,X-ASSISTANT");
            fields.addAttributes(114, 2,      "X-UNTYPED,CAR");
            fields.addAttributes(114, 16,          "X-IPHONE");
            // Value 16 is registered twice, first as "X-IPHONE" and then as "X-UNTYPED,CELL".
            fields.addAttributes(114, 16,          "X-UNTYPED,CELL");
            fields.addAttributes(114, 64,         "X-UNTYPED,PAGER");
            fields.addAttributes(114, 1024,          "X-UNTYPED,ISDN");
            fields.addAttributes(114, 2048,      "X-UNTYPED,X-CALLBACK");
            fields.addAttributes(114, 4096,          "X-MAIN");
            fields.addAttributes(114, 8192,         "X-UNTYPED,X-RADIO");
            fields.addAttributes(114, 16384,         "X-UNTYPED,X-TELEX");
            fields.addAttributes(114, 32768,        "X-UNTYPED,X-TTYTDD");
            fields.addAttributes(114, 65536,           "X-UNTYPED,X-MMS");
            
            fields.setPreferred(114, true);
            fields.addField(103, "EMAIL");
            fields.addAttributes(103, 8, "HOME");
            fields.addAttributes(103, 512, "WORK");
            fields.addAttributes(103, 32, "X-OTHER");
            fields.addAttributes(103, 16, "X-UNTYPED,CELL");
            fields.addAttributes(103, 131072, "X-CUSTOM"); // custom type
            fields.setPreferred(103, true);
            
            fields.addField(117, "URL"); // vCard TYPE
            fields.addAttributes(117, 8, "HOME");
            fields.addAttributes(117, 512, "WORK");
            fields.addAttributes(117, 32, "X-OTHER");
            fields.addAttributes(117, 1, "HOMEPAGE");
            fields.setPreferred(117, true);

            fields.addField(108, "NOTE");
            
            fields.addField(110, "PHOTO");
            fields.addAttributes(110, 1, "JPEG");
            fields.addAttributes(110, 2, "PNG");

            // Each IMPP value adds a service value to a location value, for example HOME,AIM is
            // 1048584 = 1048576 + 8; NETMEETING uses the sign bit, so HOME,NETMEETING is
            // -2147483640 = -2147483648 + 8.
            fields.addField(1100, "IMPP"); // VCard TYPE
            
            // Recommanded VCard types for instant messaging
            fields.addAttributes(1100, 1048584, "HOME,AIM");
            fields.addAttributes(1100, 8388616, "HOME,MSN");
            fields.addAttributes(1100, 67108872, "HOME,YAHOO");
            fields.addAttributes(1100, 1073741832, "HOME,SKYPE");
            fields.addAttributes(1100, 536870920, "HOME,QQ");
            fields.addAttributes(1100, 268435464, "HOME,GTALK");
            fields.addAttributes(1100, 2097160, "HOME,ICQ");
            fields.addAttributes(1100, 4194312, "HOME,JABBER");
            fields.addAttributes(1100, -2147483640, "HOME,NETMEETING");
            
            // WORK entries add 512 to the same service values, for example WORK,AIM is 1049088 =
            // 1048576 + 512.
            fields.addAttributes(1100, 1049088, "WORK,AIM");
            fields.addAttributes(1100, 8389120, "WORK,MSN");
            fields.addAttributes(1100, 67109376, "WORK,YAHOO");
            fields.addAttributes(1100, 1073742336, "WORK,SKYPE");
            fields.addAttributes(1100, 536871424, "WORK,QQ");
            fields.addAttributes(1100, 268435968, "WORK,GTALK");
            fields.addAttributes(1100, 2097664, "WORK,ICQ");
            fields.addAttributes(1100, 4194816, "WORK,JABBER");
            fields.addAttributes(1100, -2147483136, "WORK,NETMEETING");

            // X-OTHER entries add 32, for example X-OTHER,AIM is 1048608 = 1048576 + 32.
            fields.addAttributes(1100, 1048608, "X-OTHER,AIM");
            fields.addAttributes(1100, 8388640, "X-OTHER,MSN");
            fields.addAttributes(1100, 67108896, "X-OTHER,YAHOO");
            fields.addAttributes(1100, 1073741856, "X-OTHER,SKYPE");
            fields.addAttributes(1100, 536870944, "X-OTHER,QQ");
            fields.addAttributes(1100, 268435488, "X-OTHER,GTALK");
            fields.addAttributes(1100, 2097184, "X-OTHER,ICQ");
            fields.addAttributes(1100, 4194336, "X-OTHER,JABBER");
            fields.addAttributes(1100, -2147483616, "X-OTHER,NETMEETING");

            // Extended VCARD types for instant messaging
            fields.addAttributes(1100, 1310720, "X-UNTYPED,AIM");
            // X-UNTYPED entries add 262144, for example X-UNTYPED,AIM is 1310720 = 1048576 +
            // 262144.
            fields.addAttributes(1100, 8650752, "X-UNTYPED,MSN");
            fields.addAttributes(1100, 67371008, "X-UNTYPED,YAHOO");
            fields.addAttributes(1100, 1074003968, "X-UNTYPED,SKYPE");
            fields.addAttributes(1100, 537133056, "X-UNTYPED,QQ");
            fields.addAttributes(1100, 268697600, "X-UNTYPED,GTALK");
            fields.addAttributes(1100, 2359296, "X-UNTYPED,ICQ");
            fields.addAttributes(1100, 4456448, "X-UNTYPED,JABBER");
            fields.addAttributes(1100, -2147221504, "X-UNTYPED,NETMEETING");
            fields.addAttributes(1100, 131072, "X-CUSTOM"); // custom type
            
            fields.setPreferred(1100, true);
            
            // VCard extensions for custom label and sync account
            fields.addField(1400, "X-LABEL");
            fields.addField(1410, "X-SYNCACCOUNT-ID");

            fields.addField(125, "X-RELATED");

            // Recommanded VCARD types for Relation
            fields.addAttributes(125, 1, "ASSISTANT");
            fields.addAttributes(125, 2, "BROTHER");
            fields.addAttributes(125, 4, "CHILD");
            fields.addAttributes(125, 8, "DOMESTIC_PARTNER");
            fields.addAttributes(125, 16, "FATHER");
            fields.addAttributes(125, 32768, "FRIEND");
            fields.addAttributes(125, 64, "MANAGER");
            fields.addAttributes(125, 65536, "MOTHER");
            fields.addAttributes(125, 512, "PARENT");
            fields.addAttributes(125, 1024, "PARTNER");
            fields.addAttributes(125, 2048, "REFERRED_BY");
            fields.addAttributes(125, 4096, "RELATIVE");
            fields.addAttributes(125, 8192, "SISTER");
            fields.addAttributes(125, 16384, "SPOUSE");
            fields.addAttributes(125, 131072, "CUSTOM"); // custom type

            fields.addField(126, "X-DATE"); // not recommanded in VCard 2.1

            // Added TYPE attributes not recommanded in the VCard extensions
            fields.addAttributes(126, 32, "OTHER");  
            fields.addAttributes(126, 131072, "CUSTOM"); // custom type
            
        } else if (componentType == 6) {

            // Task ids overlap contact ids with other names (103 is "EMAIL" for contacts but "DUE"
            // here), so an id means something only together with componentType.
            fields.addField(103, "DUE");
            fields.addField(107, "SUMMARY");
            fields.addField(104, "DESCRIPTION");
            fields.addField(100, "CLASS");
            fields.addField(105, "PRIORITY");
            fields.addField(102, "COMPLETED");
            fields.addField(101, "STATUS");
            fields.addField(106, "LAST-MODIFIED");
            
        } else if (componentType == 0 ||
        		   componentType == 2 || 
        		   componentType == 1 ||
        		   componentType == 3) {

            // Event types 0, 1, 2 and 3 share one mapping; recurrence, exceptions, untimed flag
            // and entry type go through addExtendedField with ids 1100 to 1103.
            fields.addField(106, "DTSTART");
            fields.addField(102, "DTEND");
            fields.addField(107, "SUMMARY");
            fields.addField(104, "DESCRIPTION");
            fields.addField(101, "CLASS");
            fields.addField(100, "AALARM");
            fields.addField(103, "LOCATION");
            fields.addField(105, "LAST-MODIFIED");            
            fields.addExtendedField(1100, "RRULE");
            fields.addExtendedField(1102, "EXDATE");
            fields.addExtendedField(1101, "X-UNTIMED");
            fields.addExtendedField(1103, "X-ENTRYTYPE");

            fields.addField(109, "ATTENDEE");
            // Attendee field attributes
            fields.addAttributes(109, 64, "EMAIL");
            fields.addAttributes(109, 16, "X-CN");
            fields.addAttributes(109, 8, "EXPECT");
            fields.addAttributes(109, 2, "ROLE");
            fields.addAttributes(109, 4, "STATUS");
            fields.addAttributes(109, 32, "RSVP");
            
            // Extended imported fields
            fields.addField(110, "SEQUENCE");
            // Both 110 here and 112 below are named "SEQUENCE", one for import and one for export.
            fields.addField(111, "DTSTAMP");

            // Extended exported fields
            fields.addField(112, "SEQUENCE");
            fields.addField(113, "X-IS-INVITATION");
            fields.addField(114, "X-IS-INVITATION-SEND");
        }
    }

    /**
     * Return the device id: the IMEI for smartphones, otherwise the ANDROID_ID
     * (or a generated id on the emulator).
     */
    public String getDeviceId() {

    	// The telephony device id is ignored on tablets and on the emulator
    	if (_manager != null) {

    		// check emulator
    		boolean isEmulator = (Build.MODEL != null) && 
    				(Build.MODEL.equalsIgnoreCase("google_sdk") || Build.MODEL.equalsIgnoreCase("sdk"));
    		
    		// try to get the imei only for real smartphones (no emulator and no tablet)
    		if (TextUtils.isEmpty(_imei) &&
    			!isEmulator && !DeviceTools.isTablet(mContext)) { 
    		
    			try {
    				// Stored only when non-empty and not yet cached, so after one success the
    				// telephony service is not queried again.
    				String deviceID = _manager.getDeviceId();
    				if (!TextUtils.isEmpty(deviceID))
    					_imei = "IMEI.V:" + deviceID;
    			}
    			catch(Exception e) {
    				// Any exception leaves _imei null, and the fallback id is used below.
    				Log.e(CoreConfig.TAG_APP, TAG + "getDeviceId: exception ", e);
    			}
    		}
    	}
    	else 
			if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SYNC - setImei FAILED _manager null");
    	
		// Both null and empty count as not computed yet.
		if (_deviceId == null || _deviceId.length() == 0 ) {
			if (_imei != null)
			 _deviceId = _imei;
		 	else {
		 		// The emulator test is repeated because isEmulator above only exists when _manager
		 		// is non-null.
		 		if ((Build.MODEL != null) && 
		 			(Build.MODEL.equalsIgnoreCase("google_sdk") || Build.MODEL.equalsIgnoreCase("sdk"))) {
		 			// Emulator => We use a generated device id
		 			_deviceId = Integer.toString((getDeviceKey() + "/" + Long.toString(System.currentTimeMillis())).hashCode());
		 		} else {
		 			// No IMEI => We use the ANDROID_ID
		 			_deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID); 
		 		}
		    }
		} else {
			// A fallback id cached earlier is replaced when an IMEI is obtained later; the
			// comparison ignores case.
			if ( _imei != null && _deviceId.compareToIgnoreCase(_imei)!=0 )
				_deviceId = _imei; // if new imei !=  one stored in _deviceId
		}
    	   
    	if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, "SYNC - getDeviceId _deviceId " + _deviceId);
    	
    	return _deviceId;
    }
       
    /************************************************************************************************************************
     *	Manage inversion between first name and family name.
     *  
     *  Reversed on HTC Sense and Sony/SEMC devices.
     *  On the other devices => NO reverse for French locale
     */
    public static boolean reverseFormattedName(Context context)
    {
        //////////////////////////////////////////////////////////////////////////////////////////////////
        // Retrieve OEM Name and Model
        String oemName = DeviceTools.getManufacturer();
        // Used together with the manufacturer name to pick a branch below.
        String oemModel = DeviceTools.getDeviceModel();

        // Specific configuration for htc-sense device
    	if (isHtcSensePhone(context)) {
            // HTC Sense is checked before any manufacturer name and always reverses, whatever the
            // locale.
            return true;
        }
        //end specific config for htc-sense device
        
        //////////////////////////////////////////////////////////////////////////////////////////////////
        // If samsung device => no reverse for French device
        if (oemName.equalsIgnoreCase("samsung") || oemName.contains("samsung")) {
            // Only fr_FR (Locale.FRANCE) and plain fr (Locale.FRENCH) give false; fr_CA or en_US
            // give true.
            return (Locale.getDefault().equals(Locale.FRANCE) || Locale.getDefault().equals(Locale.FRENCH)) ? false : true;
        }
        else if (oemModel.equalsIgnoreCase("nexus one") || oemModel.contains("nexus one")) {
        	// Nexus One follows the same locale rule as Samsung.
        	return (Locale.getDefault().equals(Locale.FRANCE) || Locale.getDefault().equals(Locale.FRENCH)) ? false : true;
        }
        else if (oemName.contains("sony")) {
           // The match is case sensitive, so "Sony" with a capital S falls through to the other
           // branches.
           return true;
        }
        else if (oemName.contains("semc")) {
            return true;
        }
        else if (oemName.contains("motorola")) {
            // If French Locale => no reverse
            return (Locale.getDefault().equals(Locale.FRANCE) || Locale.getDefault().equals(Locale.FRENCH)) ? false : true;
        }
        else {

        	//If french locale => no reverse
            return (Locale.getDefault().equals(Locale.FRANCE) || Locale.getDefault().equals(Locale.FRENCH)) ? false : true;
        }
    }

    
    /*****************************************************************************************************************************
     * Detect phone with htc-sense (the HTC launcher package is installed).
     * The result is computed once and cached.
     */
    private static boolean isCheckDone = false;
    private static boolean isHtcSense = false;
    
    public static boolean isHtcSensePhone(Context context) {
    	// The flag is set before the lookup, so the first call's context decides the result for
    	// every later call.
    	if (!isCheckDone) {
    		isCheckDone = true;
    		PackageManager pm = context.getPackageManager();
            try {
                // Only the existence of the package matters; the returned info is discarded.
                pm.getPackageInfo("com.htc.launcher", 0);
                isHtcSense = true;
            } catch (PackageManager.NameNotFoundException e) {
                isHtcSense = false;
            }
    	}
    	return isHtcSense;
    }
    
    // Fields whose values can be grouped: EMAIL, TEL, IMPP, X-RELATED and X-DATE
    public boolean isGroupingFieldSupported(int field) {
        // The check ignores component type, so the same ids also return true for task or event
        // fields.
        if ((field == 103) ||
         (field == 114) ||
         (field == 1100) ||
         (field == 125) ||
         (field == 126))
            return true;
        return false;
    }

    /*************************************************************************************************************************
     *  
     *   Birthday without year.
     *   Manage both case of the same field: 
     *   	1) "--MM-dd"
     *   	2) "yyyy-MM-dd"
     *   
     *   A date without year is filled with year = 1604 in server format
     *   and with year = 0 in device format (Motorola millisecond format).
     *   A date with year is filled with its true year, example: 2012
     * 
     **************************************************************************************************************************/
    
    private static final int BIRTH_DATE_WITHOUT_YEAR_SERVER_FORMAT = 1604;
    /**
     * Java's lenient GregorianCalendar turns year 0 into year 1 BC, which
     * isBirthYearInDeviceFormat accepts.
     */
    private static final int BIRTH_DATE_WITHOUT_YEAR_DEVICE_FORMAT = 0;
    
    private static boolean isBirthYearInServerFormat(long milliseconds)
    {
    	// Uses the default time zone, so the year comes from local time rather than UTC.
    	Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);
        
        int year = calendar.get(Calendar.YEAR);
        if (year == BIRTH_DATE_WITHOUT_YEAR_SERVER_FORMAT)
        {
        	if (CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, "SYNC - birth year : " + year);
        	// Only year 1604 counts as no year; any other year, 1603 included, is a real one.
        	return true;
        }
        return false;
    }
    
    private static boolean isBirthYearInDeviceFormat(long milliseconds)
    {
    	Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);
        
        // Year 0 itself is accepted as well as 1 BC.
        int year = calendar.get(Calendar.YEAR);
        // Year 0 is normalised by the calendar to year 1 BC
        return year == BIRTH_DATE_WITHOUT_YEAR_DEVICE_FORMAT ||
        	(year == 1 && calendar.get(Calendar.ERA) == GregorianCalendar.BC);
    }
    
    
    /**
     * Returns a millisecond string on older Motorola devices, otherwise "--MM-dd" for year 1604 or
     * "yyyy-MM-dd" for a real year.
     */
    public static String birthdayToDeviceFormat(long milliseconds)
    {
    	String birthday = null;

    	// ---------------------------------------------------------------------------------------------------------
    	// Motorola devices below SDK 19 (except MB886): the birthday is stored as milliseconds
	    if (DeviceTools.getManufacturer().contains("motorola")&&
	    	(VersionTools.getPlateformSdkVersion() < 19) &&
	    	!"mb886".equalsIgnoreCase(DeviceTools.getDeviceModel()))
	   	{
	   		// a. No year => year set to the device format
	   		if (isBirthYearInServerFormat(milliseconds)) {
	   			Calendar calendar = Calendar.getInstance();
	   			calendar.setTimeInMillis(milliseconds);
	   			// Example: 15 March 1604 becomes 15 March of year 0, read back as 1 BC, before
	   			// being written as milliseconds.
	   			calendar.set(Calendar.YEAR, BIRTH_DATE_WITHOUT_YEAR_DEVICE_FORMAT);
	   			milliseconds = calendar.getTimeInMillis();
	   		}
	   		// b. No specific format. Returns only milliseconds
	   		birthday = Long.toString(milliseconds);
	   		
	   		// On this path, dates with a real year are returned as their unchanged milliseconds.
	   		return birthday;
		}
    	// ---------------------------------------------------------------------------------------------------------
    	
    	if (isBirthYearInServerFormat(milliseconds))
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(milliseconds);
            // The year is reset before formatting even though "--MM-dd" prints no year.
            calendar.set(Calendar.YEAR, BIRTH_DATE_WITHOUT_YEAR_DEVICE_FORMAT);
            long newMilliseconds = calendar.getTimeInMillis();
            
            // Example: 15 March 1604 gives "--03-15" and 15 March 1985 gives "1985-03-15", both in
            // the default time zone.
            SimpleDateFormat format = new SimpleDateFormat("--MM-dd", Locale.getDefault());
            birthday = format.format(new Date(newMilliseconds));
        }
        else
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            birthday = format.format(new Date(milliseconds));
        }
        
        return birthday;
    }
    
    /**
     * Inverse of birthdayToDeviceFormat; returns epoch milliseconds and 0 when no format matches.
     */
    public static long birthdayFromDeviceFormat(String date)
    {
    	// ---------------------------------------------------------------------------------------------------------
    	// Motorola devices below SDK 19: the birthday is stored as milliseconds
    	if (DeviceTools.getManufacturer().contains("motorola") &&
    	  (VersionTools.getPlateformSdkVersion() < 19))
      	{
	        // The Motorola branch here has no mb886 exception, so that model also tries the
	        // millisecond form first.
	        try
	        {
	        	Calendar calendar = Calendar.getInstance();
	        	calendar.setTimeInMillis(Long.parseLong(date));
	        	// A stored year 0 or 1 BC becomes 1604 AD; ERA is set first because year 1 BC
	        	// would otherwise stay in the BC era.
	        	if (isBirthYearInDeviceFormat(Long.parseLong(date)))
	        	{
		        	//If so, rebuild the date with the server year
		  			calendar.set(Calendar.ERA, GregorianCalendar.AD);
		  			calendar.set(Calendar.YEAR, BIRTH_DATE_WITHOUT_YEAR_SERVER_FORMAT);
		  		}
		        return calendar.getTimeInMillis();
	        }
	        catch (NumberFormatException e)
	        {
	            // Text that is not a number is logged and falls through to the date patterns
	            // below.
	            Log.e(CoreConfig.TAG_APP, "AndroidDevice - " + "birthdayFromDeviceFormat", e);		            
	        }
      	}
    	// ---------------------------------------------------------------------------------------------------------

     	final long defaultDate = 0;

        try
        {
        	SimpleDateFormat formatYear = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        	SimpleDateFormat formatNoYear = new SimpleDateFormat("--MM-dd", Locale.getDefault());
        	Calendar calendar = Calendar.getInstance();

        	Date d;
        	try
        	{
        		// A date with a year, for example "1985-03-15", returns local midnight of that
        		// day.
        		d = formatYear.parse(date);
        	}
        	catch (ParseException pe)
        	{
        		Log.w(TAG, "No year in " + date);
        		// Text the year pattern rejects is retried without a year; if this also fails, the
        		// outer catch returns 0.
        		d = formatNoYear.parse(date);

        		calendar.setTimeInMillis(d.getTime());
        		// Example: "--03-15" yields 15 March 1604, the server form for a date without a
        		// year.
        		calendar.set(Calendar.YEAR, BIRTH_DATE_WITHOUT_YEAR_SERVER_FORMAT);

        		return calendar.getTimeInMillis();
        	}
        	return d.getTime();
        	
        }
        catch (ParseException e)
        {
            Log.e(CoreConfig.TAG_APP, "AndroidDevice - " + "error parsing birthday");

        }
         
        return defaultDate;
    }
    
    
    /**
     * Prefix "1604" that stands in for the missing year in event dates.
     */
    private final static String EVENT_DATE_TO_DEVICE_FORMAT_WITHOUT_YEAR = String.valueOf(BIRTH_DATE_WITHOUT_YEAR_SERVER_FORMAT); 
    
    public static String eventDateFromDeviceFormat(String vFormat)
    {
    	// Example: "0-03-15" becomes "1604-03-15" and then "16040315"; "2012-03-15" becomes
    	// "20120315". vFormat must not be null.
    	String startDate = (vFormat.startsWith("0-"))? EVENT_DATE_TO_DEVICE_FORMAT_WITHOUT_YEAR + vFormat.substring(1) : vFormat; 
    	return startDate.replace("-", "");
    }
    
    public static String eventDateToDeviceFormat(String yymmdd)
    {
    	// Only 8-character "yyyyMMdd" strings are converted; anything else is returned unchanged.
    	if (yymmdd.length() != 8) return yymmdd;
    	
    	String vFormat = yymmdd;
    	// Example: "16040315" gives "0-03-15" and "20120315" gives "2012-03-15", reversing
    	// eventDateFromDeviceFormat.
    	vFormat = vFormat.startsWith(String.valueOf(BIRTH_DATE_WITHOUT_YEAR_SERVER_FORMAT))?
    			"0-" + vFormat.substring(4, 6) + "-" + vFormat.substring(6) :
    			vFormat.substring(0, 4) + "-" + vFormat.substring(4, 6) + "-" + vFormat.substring(6);
    	return vFormat;
    }

    /**
     * Part names for the structured "N" value, attached to field 106 in getFields.
     */
    private static final String [] NAME_COMPONENTS = new String [] {"LASTNAME", "FIRSTNAME", "MIDDLENAME", "PREFIX", "SUFFIX"};
	
    /**
     * Part names for "ADR", attached to field 100 in getFields.
     */
    private static final String [] ADDRESS_COMPONENTS = new String [] {"POBOX", "EXTENDED", "STREET", "CITY", "STATE", "POSTAL", "COUNTRY"};
	
    /**
     * A single part name for "ORG", attached to field 109 in getFields.
     */
    private static final String [] ORG_COMPONENTS = new String [] {"NAME",};
	
}
