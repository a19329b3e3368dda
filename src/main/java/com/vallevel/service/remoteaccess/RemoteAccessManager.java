package com.vallevel.service.remoteaccess;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.IDatabaseComponent;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;
import com.vallevel.service.credentials.CredentialsManager;
import com.vallevel.service.pushnotification.PushNotificationManager;
import com.vallevel.service.remoteaccess.request.helper.RemoteAccessRequestFactory;
import com.vallevel.service.remoteaccess.request.helper.RemoteAccessRequestHelper;
import com.vallevel.service.request.BAbstractRequestHelper;
import com.vallevel.service.request.RequestManager;
import com.vallevel.service.request.connector.IResponse;
import com.vallevel.service.userdirectory.IUserDirectoryListener;
import com.vallevel.service.userdirectory.IUserShareObject;
import com.vallevel.tools.DateTools;
import com.vallevel.tools.SharedPreferencesManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * Service component that refreshes the contact activities of the user
 * and broadcasts them, with their thumbnails, to the API.
 */
public class RemoteAccessManager extends BAbstractServiceComponent
	implements CredentialsManager.ICredentialsListener, BAbstractRequestHelper.IResponseReceiver, IUserDirectoryListener
{
	// Debug flag
	public static boolean LOCAL_DEBUG = false;
	
	// TAG for debug purpose
	private static final String TAG = "RemoteAccessManager - ";
	
	// Name of the component, used for commands
	public static final String NAME = "RemoteAccessManager";
	/**
	 * Verb put in every result intent so receivers can tell this component's events apart.
	 */
	public static final String VERB_EVENT = "verb_event_remote_contacts";
	
	/**
	 * These keys begin with a space, so senders must use these constants rather than retyping the
	 * text.
	 */
	public static final String INPUT_PARAM_DATE_PERIOD1 = " INPUT_PARAM_DATE_PERIOD1";
	public static final String INPUT_PARAM_DATE_PERIOD2 = " INPUT_PARAM_DATE_PERIOD2";
	public static final String INPUT_PARAM_DATE_PERIOD3 = " INPUT_PARAM_DATE_PERIOD3";

    public static final int STATE_REFRESH_CONTACT_ACTIVITY_END = 1;

    public static final String PARAM_ID = "RemoteAccess_id";

    public static final String INPUT_PARAM_REFRESH_FILTER = "service.RemoteAccess.param.refresh_filter";
    public static final String PARAM_REFRESH_FILTER = "refresh_param_filter";
    
    public static final String OUTPUT_PARAM_STATE = "RemoteAccess_state";
    public static final String OUTPUT_PARAM_ERROR_CODE = "RemoteAccess_error_code";
    
    public static final String PARAM_RESULT_RECEIVER = "remotecontact_resultreceiver";
    public static final String PARAM_RETCODE = "RemoteAccess_retcode";
    public static final String PARAM_VERB_EVENT = "RemoteAccess_verb";
    
    public static final String OUTPUT_PARAM_RESPONSE_VALUE = "RemoteAccess_reponsevalue";
    public static final String OUTPUT_PARAM_RESPONSE_VALUE_LIST = "RemoteAccess_reponsevalue_list";
    public static final String OUTPUT_PARAM_RESPONSE_VALUE_LIST_SIZE = "RemoteAccess_reponsevalue_list_size";

    /* Key prefixes of the contact activities stored in the prefs */
	public static String QRETRIEVE_PERIOD1 = "qRetrievePeriod1";
	public static String QRETRIEVE_PERIOD2 = "qRetrievePeriod2";
	public static String QRETRIEVE_PERIOD3 = "qRetrievePeriod3";
	/**
	 * Prefix for standalone thumbnail entries; each ends in an index, for example
	 * "qRetrieve6_PREF_DATE1" with "qRetrieve6_PREF_ICONURI1".
	 */
	public static String QRETRIEVE_6 = "qRetrieve6";
	
	/**
	 * Key suffixes appended to a period prefix, for example "qRetrievePeriod1_PREF_DATE".
	 */
	public static String PREF_ICONETAG = "_PREF_ICONETAG";
	public static String PREF_ICONURI = "_PREF_ICONURI";
	public static String PREF_CONTENTRANGE = "_PREF_CONTENTRANGE";
	public static String PREF_DATE = "_PREF_DATE";
	
    // for onNewCommand
	private boolean _cleanServiceInProgress;
	
	// Specific receiver result code
	public static final int RECEIVER_RESULT_CODE_AUTHENTICATION_STATE = 1;
	
	public static final int NO_ERROR = 0;

	// Context
	protected Context _context;
	
    // DeviceId
    private int _deviceId = -1;
    
    // Service url
    public final static String SERVICE_URL= "ServiceUrl";

    // preference file of the manager
    public final static String PREFS_FILE_NAME = "remoteaccessmanagerprefsfile";
    /**
     * Device id saved here after a successful setdeviceid command and read back in onCreate,
     * defaulting to 0.
     */
    private final static String PREFS_DEVICE_ID = "prefdeviceid";
    
    public final static String PREFS_COLLECTION_ETAG = "prefscollectionetag";
    public final static String PREFS_SERVICE_URL = "prefsericerurl";

    private SharedPreferencesManager _sharedPreferencesManager;

	// request helper to send message to remote entity
	private RemoteAccessRequestHelper _requestHelper;

    // last results kept in memory, one record per period
	private ArrayList<RemoteAccessContactActivity> _contactActivities;

	/* ShareObjects */
	// userdirectory share object
	private IUserShareObject _userDirectoryShareObject;
	
	// Credentials share object
	protected CredentialsManager.CredentialsShareObject _credentialsShareObject;
	
	// RequestManager share object
	protected RequestManager.RequestManagerShareObject _requestManagerShareObject;
	
	// PushNotificationManager share object
	protected PushNotificationManager.PushNotificationManagerShareObject _pushNotificationManagerShareObject;
	
	// keep track of appId package name
	protected String _appId;
	
	/**
	 * Taken once from the credentials share object in onCreate; onValidationChanged leaves it
	 * unchanged.
	 */
	protected boolean _credentialsValidated;

	
    
    
	public RemoteAccessManager()
	{

		_cleanServiceInProgress = false;
		_requestHelper = null;
		_contactActivities = new ArrayList<RemoteAccessContactActivity>();
		
		_userDirectoryShareObject = null;
		_credentialsShareObject = null;
		_requestManagerShareObject = null;
		_pushNotificationManagerShareObject = null;
		_appId = null;
		_credentialsValidated = false;
		
	}

	/**
	 * The share objects must be fetched before registerContentObserver, which only registers with
	 * the ones that are non-null.
	 */
	@Override
	public void onCreate(IServiceManager coreServiceManager,
			ServiceParserConfig.TServiceParameters servicePreferences,
			Map<String, ShareObject> sharedObjects)
	{		
		super.onCreate(coreServiceManager, servicePreferences, sharedObjects);
		
		if ( LOCAL_DEBUG ) Log.d(CoreConfig.TAG_APP, TAG + "onCreate " + this);

		_context = coreServiceManager.getContext();
		
		// keep the appId
		_appId = _context.getPackageName();
		
	    // Init vars
        _cleanServiceInProgress = false;

        // sharedPrefs
        _sharedPreferencesManager=new SharedPreferencesManager(_context,PREFS_FILE_NAME);		

        // Collect the userdirectory shareobject
        _userDirectoryShareObject = (IUserShareObject) sharedObjects.get("IUserShareObject");
        
        // Collect the credentials shareobject
        _credentialsShareObject = (CredentialsManager.CredentialsShareObject) sharedObjects.get("CredentialsShareObject");
        
        // Collect the request manager share object
        _requestManagerShareObject = (RequestManager.RequestManagerShareObject) sharedObjects.get("RequestShareObject");
        
        // Create a new request helper
        _requestHelper = new RemoteAccessRequestHelper(_context, _requestManagerShareObject, this);
        
        // check if the credentials are already validated
        if ( _credentialsShareObject != null )
        {
        	_credentialsValidated = _credentialsShareObject.isValidated();
        }
        
        // Collect the push notification manager share object
        _pushNotificationManagerShareObject = (PushNotificationManager.PushNotificationManagerShareObject) sharedObjects.get("PushNotificationManagerShareObject");

		registerContentObserver();	

		// The saved device id is restored last, after the prefs manager exists; with nothing saved
		// it becomes 0 rather than -1.
		int deviceId=_sharedPreferencesManager.getInt(PREFS_DEVICE_ID, 0);
		setDeviceId(deviceId);
	}
	
	/**
	 * Releases the helper and references; onDestroy calls it after unregisterContentObserver, so
	 * listeners are removed while the share objects are still set.
	 */
	private void close()
	{
        // Remove all request from the request helper.
		if(_requestHelper!=null) {
			_requestHelper.close();
			_requestHelper = null;
		}
		
		// userdirectory share object
		_userDirectoryShareObject = null;
		
		// Credentials share object
		if ( _credentialsShareObject != null )
		{
			_credentialsShareObject = null;
		}

		// Remove push notification manager share object
		_pushNotificationManagerShareObject = null;

		_sharedPreferencesManager = null;
		
		_context = null;

	}
	
	@Override
	public void onDestroy()
	{
		if ( LOCAL_DEBUG ) Log.d(CoreConfig.TAG_APP, TAG + "onDestroy");

		/* Removing content observers related to this class */
		unregisterContentObserver();

		/* close the component */
		close();
	}
	
	@Override
	public ShareObject getShareObject()
	{
		return null;
	}

	@Override
	public boolean backGroundRequired()
	{
		return false;
	}
	
	public ArrayList<IDatabaseComponent> getDatabaseComponents()
	{
		if ( LOCAL_DEBUG ) Log.d(CoreConfig.TAG_APP, TAG + "getDatabaseComponents");
		
		return null;
	}
	
	/* Content observer methods */
	protected void registerContentObserver()
	{
		if ( LOCAL_DEBUG ) Log.d(CoreConfig.TAG_APP, TAG + "registerContentObserver");
		
		if ( _userDirectoryShareObject != null )
		{
			_userDirectoryShareObject.registerListener("service.user.command.createaccount", this);
			_userDirectoryShareObject.registerListener("service.user.command.statesetfirstuseend", this);
			_userDirectoryShareObject.registerListener("service.user.command.setdeviceid", this);
			_userDirectoryShareObject.registerListener("service.user.command.logout", this);
		}

		if ( _credentialsShareObject != null )
		{
			_credentialsShareObject.registerListener(this);
		}
	}
	
	/**
	 * Clears the share object references, so later calls that depend on them are skipped.
	 */
	protected void unregisterContentObserver()
	{
		if ( LOCAL_DEBUG ) Log.d(CoreConfig.TAG_APP, TAG + "unregisterContentObserver");
		
		if ( _userDirectoryShareObject != null )
		{
			_userDirectoryShareObject.unregisterListener("service.user.command.createaccount", this);
			_userDirectoryShareObject.unregisterListener("service.user.command.statesetfirstuseend", this);
			_userDirectoryShareObject.unregisterListener("service.user.command.setdeviceid", this);
			_userDirectoryShareObject.unregisterListener("service.user.command.logout", this);
			_userDirectoryShareObject = null;
		}

		if ( _credentialsShareObject != null )
		{
			_credentialsShareObject.unregisterListener(this);
			_credentialsShareObject = null;
		}
	}
	
	@Override
	public void onNewCommand(Intent intent)
	{

		/* check state */
		if ( intent != null )
		{  
			/* get command id */
			String command=intent.getStringExtra("com.vallevel.service.command");

			if ( TextUtils.equals(command, "service.impl.RemoteAccessManager.command.refreshcontactactivity"))
			{
				if ( LOCAL_DEBUG )
				{
					Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand - COMMAND_REFRESH_CONTACT_ACTIVITY");
				}
				
				// check that we have a servcie url to work with
				IUserShareObject userShareObject = _userDirectoryShareObject;
				
				// The request goes out only when the contacts data URL exists; otherwise the error
				// is just logged and no result is broadcast.
				if ( userShareObject != null && !TextUtils.isEmpty(_userDirectoryShareObject.getDataUrl(IUserShareObject.TypeService.ADDRESSBOOK_CONTACTS)) )
				{			
					// if too old, flush the contact activities parameters from the prefs
					if ( _sharedPreferencesManager != null )
					{
						// needs to reset the pref if too old, we consider too old if not today
						String sDate = _sharedPreferencesManager.getString(QRETRIEVE_PERIOD1 + PREF_DATE, "");
						if ( !TextUtils.isEmpty(sDate) )
						{
							try
						
							{
								// convert the date into calendar
								Calendar cDate = Calendar.getInstance();
								// Only the day of the year is compared, so a date from the same
								// day in another year counts as today and is not flushed.
								cDate.setTimeInMillis(DateTools.convertDateFromISOformatToLong(sDate));
								
								// get the day of the year of today
								int iToday = DateTools.getCurrentDayOfYear();
								
								// if the day is different, then flush prefs
								if ( iToday != cDate.get(Calendar.DAY_OF_YEAR) )
								{
									// Each period prefix is removed together with its suffixed
									// keys, such as PREF_DATE.
									removePeriodPrefs(QRETRIEVE_PERIOD1);
									removePeriodPrefs(QRETRIEVE_PERIOD2);
									removePeriodPrefs(QRETRIEVE_PERIOD3);
									_sharedPreferencesManager.commit();
								}
							
							}
							catch ( ParseException e )
							{
								// An unparsable date leaves the prefs as they are, and the request
								// is still sent.
								e.printStackTrace();
							}
						}
					}
					
					// send request
					_requestHelper.refreshContactActivity(
							_userDirectoryShareObject.getUrl(), // base service url  
							_userDirectoryShareObject.getDataUrl(IUserShareObject.TypeService.ADDRESSBOOK_CONTACTS), // service url (basic auth)
							intent.getStringExtra(INPUT_PARAM_DATE_PERIOD1),
							intent.getStringExtra(INPUT_PARAM_DATE_PERIOD2),
							intent.getStringExtra(INPUT_PARAM_DATE_PERIOD3)
							);	
				}
				else
				{
					Log.e(CoreConfig.TAG_APP, TAG + "onNewCommand - COMMAND_REFRESH_CONTACT_ACTIVITY  no service url");
				}
				

			}
			else
			{
			    Log.e(CoreConfig.TAG_APP, TAG + "onNewCommand - UNKNOWN COMMAND");
			}
		}
		
	}
	
	/**
	 * The flag only blocks re-entry during the same call; with no prefs manager, only the device
	 * id is reset, to -1.
	 */
	private void cleanService()
	{
		if(CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "cleanService ");

        if(!_cleanServiceInProgress)
        {
            _cleanServiceInProgress=true;

            _deviceId=-1;

            if ( _sharedPreferencesManager != null )
            {
            	// Wipes the whole prefs file, including the saved device id and every period
            	// entry.
            	_sharedPreferencesManager.clear();
            	_sharedPreferencesManager.commit();
            }

            _cleanServiceInProgress=false;
        }
        else
        {
            if(LOCAL_DEBUG)
            {
                Log.w(CoreConfig.TAG_APP, TAG + "cleanService already in progress");
            }
        }
	}

	@Override
	public void onCredentialsChange(String key, String newCreadetialstype,
			String newLogin, String newPassword)
	{
		
	}

	@Override
	public void onValidationChanged(boolean isValidated)
	{
		
	}

	/**
	 * Listener callback from the user directory; only createaccount, setdeviceid and logout have
	 * an effect.
	 */
	@Override
	public void onCommand(String command, int retCode, String responseValue)
	{
		if ( LOCAL_DEBUG)
		{
            Log.d(CoreConfig.TAG_APP, TAG + "onCommand - Command = " + command + " RetCode = " + retCode + " ResponseValue = " + responseValue);
		}

		// log responses
		if ( LOCAL_DEBUG ) Log.d(CoreConfig.TAG_APP, TAG + "onCommand - Command = " + command + " RetCode = " + retCode + " ResponseValue = " + responseValue);
		
		if ( command!=null )
		{
			if ( command.equalsIgnoreCase("service.user.command.createaccount") )
			{
				cleanService();
			}
			else if ( command.equalsIgnoreCase("service.user.command.setdeviceid") )
			{
				// Integer.parseInt throws NumberFormatException for a value that is not numeric,
				// and nothing here catches it.
				if ( retCode == NO_ERROR && !TextUtils.isEmpty(responseValue) )
				{
					setDeviceId(Integer.parseInt(responseValue));
					// Saves the device id so that onCreate can restore it after a restart.
					_sharedPreferencesManager.putInt(PREFS_DEVICE_ID,_deviceId);
					_sharedPreferencesManager.commit();
				}
			}
			else if ( command.equalsIgnoreCase("service.user.command.logout") )
			{
				cleanService();
			}
		}
	}

	private void sendError(int state, int retCode)
	{
		sendResult(state, retCode, null, null);
	}
	
	/**
	 * Broadcasts a result intent; the response value and list are added only when present, so an
	 * error carries just the state and code.
	 */
	private void sendResult(int state, int retCode, String responseValue, ArrayList<RemoteAccessContactActivity> results)
	{
		if ( LOCAL_DEBUG )
		{
			Log.d(CoreConfig.TAG_APP, TAG + "sendResult state=" + state + " retcode=" + retCode);
		}
		
		/* create new intent to deliver result */
		Intent i = new Intent();
		
		/* set state */
		i.putExtra(OUTPUT_PARAM_STATE, state);
	
		/* set error */
		i.putExtra(OUTPUT_PARAM_ERROR_CODE, retCode);
		
		/* set result message value */
		if ( !TextUtils.isEmpty(responseValue) )
		{
			i.putExtra(OUTPUT_PARAM_RESPONSE_VALUE, responseValue);
		}
		
		/* append result values */
		if ( results != null )
		{
			i.putParcelableArrayListExtra(OUTPUT_PARAM_RESPONSE_VALUE_LIST, results);
		}
		
		// set the class representing the API
		i.putExtra("ApiLauncherClass", _apiLauncherClass);

		// new intent properties
		i.putExtra(PARAM_VERB_EVENT, VERB_EVENT);
		
		/* send results to the broadcast */
		DeviceServiceApi.sendBroadcast(_context, "send_api_event", i);
	}
		
	private void removePeriodPrefs(String prefix)
	{
		_sharedPreferencesManager.remove(prefix);
		_sharedPreferencesManager.remove(prefix + PREF_ICONETAG);
		_sharedPreferencesManager.remove(prefix + PREF_ICONURI);
		_sharedPreferencesManager.remove(prefix + PREF_CONTENTRANGE);
		_sharedPreferencesManager.remove(prefix + PREF_DATE);
	}

	private void setDeviceId(int deviceId)
	{
		if ( LOCAL_DEBUG ) Log.d(CoreConfig.TAG_APP, TAG + "setDeviceId " + deviceId);
		_deviceId = deviceId;
	}

	@Override
	public void onResponseReceived(IResponse response)
	{
		//should not happen
		if(response==null)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "onResponseReceived error: response is null");
			return;
		}
		
		// request type of the contact activity request
		if(response.getRequestType() == RemoteAccessRequestFactory.REQUEST_TYPE_REFRESH_CONTACT_ACTIVITY)
		{
			if ( response.getStatus() == NO_ERROR )
			{
				// build the list of contact activities
				// create the bean, it loads the bean from the prefs on creation
				_contactActivities.clear();
				// The three periods are always reloaded from prefs in order 1, 2, 3 and replace
				// the previous list, so the list is built in the order receivers see it.
				RemoteAccessContactActivity contactActivity = new RemoteAccessContactActivity(_sharedPreferencesManager, QRETRIEVE_PERIOD1);
				_contactActivities.add(contactActivity);
				
				contactActivity = new RemoteAccessContactActivity(_sharedPreferencesManager, QRETRIEVE_PERIOD2);
				_contactActivities.add(contactActivity);
				
				contactActivity = new RemoteAccessContactActivity(_sharedPreferencesManager, QRETRIEVE_PERIOD3);
				_contactActivities.add(contactActivity);
				
				// now add the thumbnails to the periods according to their date
				for ( int i = 1; i <= 2; i++ )
				{
					// Entries with an empty date are skipped. An entry with a date but no URI
					// still adds an empty string to the matching periods.
					String sDate = _sharedPreferencesManager.getString(QRETRIEVE_6 + PREF_DATE + i, "");
					if ( !TextUtils.isEmpty(sDate) )
					{
						// get the thumbnail and store i in the contact activities based on the date
						String sIconURL = _sharedPreferencesManager.getString(QRETRIEVE_6 + PREF_ICONURI + i, "");
						setContactActivityIconUri(sDate, sIconURL);
					}
				}
				
				
				// send results
				sendResult(STATE_REFRESH_CONTACT_ACTIVITY_END, response.getStatus(), response.getResponseValue(), _contactActivities);
			}
			else
			{
				Log.e(CoreConfig.TAG_APP,TAG + "onResponseReceived error: response:"+response.getErrorType());
				// The error type is sent as the error code, and the list kept from the last
				// success is not sent.
				sendError(STATE_REFRESH_CONTACT_ACTIVITY_END, response.getErrorType());
			}
		}
	}

	/**
	 * Adds the icon to every period whose day (year and day of the year) is the same as or
	 * earlier than the icon's day. One icon can go to several periods.
	 */
	private void setContactActivityIconUri(String dateString, String iconUri)
	{
		// date of the icon
		Calendar now = Calendar.getInstance();
		
		// date of the being checked record date
		Calendar activityDate = Calendar.getInstance();
		
		// initialize calendar with the icon date
		try
		{
			// If parsing fails, the reference date stays at the current time, so the icon is
			// compared against today.
			now.setTimeInMillis(DateTools.convertDateFromISOformatToLong(dateString));
		}
		catch (ParseException e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "setContactActivityIconUri setTimeInMillis: " + e);
		}

		// loop through all the contact activities, and add the icon to those not later than the icon date
		for ( RemoteAccessContactActivity contactActivite : _contactActivities )
		{
			// set the date of the activity
			activityDate.setTimeInMillis(contactActivite._date);
			
			// now check if we can add the icone URI in this tuple
			// in years when the years differ, else in days
			int iDifference = now.get(Calendar.YEAR) != activityDate.get(Calendar.YEAR)
					? now.get(Calendar.YEAR) - activityDate.get(Calendar.YEAR)
					: now.get(Calendar.DAY_OF_YEAR) - activityDate.get(Calendar.DAY_OF_YEAR);
			if ( CoreConfig.DEBUG )
			{
				Log.d(CoreConfig.TAG_APP, TAG + "setContactActivityIconUri diff: " + iDifference);
			}
			
			if ( iDifference >= 0 )
			{
				contactActivite._thumbnailUrls.add(iconUri);
			}
		}
		
	}
	
}
