/*
 * Reads a response in which the commands, locations and profiles elements carry an address in a
 * uri attribute, and stores the three addresses in the user directory preference file.
 * startElement does all the capturing and endElement clears _current. dataElement only logs,
 * because element text is not used. saveResponse accepts an HTTP 304 as is, stops on checkError,
 * or commits the preferences and reports the outcome, passing the profiles URI as the result each
 * time.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.RequestManager;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.tools.SharedPreferencesManager;

import java.net.HttpURLConnection;
import java.util.Map;

public class BRequestGetUrlDatasRhm extends BAbstractRequestXmlConnector 
{
	private static final String TAG 				= "BRequestGetUrlDatasRhm - ";
	
	private static final String COMMANDS_ELEMENT 	= "commands";
	private static final String LOCATIONS_ELEMENT 	= "locations";
	private static final String PROFILES_ELEMENT 	= "profiles";
	private static final String URI_ELEMENT 		= "uri";
	
	/**
	 * Addresses taken from uri attributes. Each stays null if its element, its attributes or the
	 * uri attribute is absent, and a repeated element overwrites the earlier value.
	 */
	private String _commandsUri 					= null;
	private String _locationsUri					= null;
	private String _profilesUri						= null;
	
	// ===========================================================
	// Elements
	// ===========================================================

	@Override
	protected boolean isBasicAuthenticationRequired() 
	{
		return true;
	}
	
	@Override
	public void startElement(final String a_LocalName, final Map<String, String> a_Attributes) 
	{
		if(TextUtils.isEmpty(a_LocalName))
		{
			return;
		} 
		else if(a_LocalName.equalsIgnoreCase("html")) 
		{
			_errorType = 1;
			return;
		}
		// This is a separate if, not part of the chain above, so it runs for every name that is
		// neither empty nor html.
		if(COMMANDS_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = COMMANDS_ELEMENT;
			if(a_Attributes != null) 
			{
				_commandsUri = a_Attributes.get(URI_ELEMENT);
				if(BRequestGetUrlDatasRhm.LOCAL_DEBUG_ELEMENT) 
				{
					Log.d(CoreConfig.TAG_APP, TAG+"startElement - Command uri="+_commandsUri);
				}
			}
		}
		else if(LOCATIONS_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = LOCATIONS_ELEMENT;
			if(a_Attributes != null) 
			{
				_locationsUri = a_Attributes.get(URI_ELEMENT);
				if(BRequestGetUrlDatasRhm.LOCAL_DEBUG_ELEMENT) 
				{
					Log.d(CoreConfig.TAG_APP, TAG+"startElement - Location uri="+_locationsUri);
				}
			}
		}
		else if(PROFILES_ELEMENT.equalsIgnoreCase(a_LocalName)) 
		{
			_current = PROFILES_ELEMENT;
			if(a_Attributes != null) 
			{
				_profilesUri = a_Attributes.get(URI_ELEMENT);
				if(BRequestGetUrlDatasRhm.LOCAL_DEBUG_ELEMENT) 
				{
					Log.d(CoreConfig.TAG_APP, TAG+"startElement - Profile uri="+_profilesUri);
				}
			}
		}
		if(BRequestGetUrlDatasRhm.LOCAL_DEBUG_ELEMENT) 
		{
			Log.d(CoreConfig.TAG_APP, TAG+"startElement - current: "+a_LocalName);
		}
	}
	
	@Override
	public void endElement(final String a_LocalName) 
	{
		_current = null;
		if(BRequestGetUrlDatasRhm.LOCAL_DEBUG_ELEMENT) 
		{
			Log.d(CoreConfig.TAG_APP, TAG+"endElement - current: "+a_LocalName);
		}
	}

	@Override
	public void dataElement(final String a_Data) 
	{
		if(BRequestGetUrlDatasRhm.LOCAL_DEBUG_ELEMENT) 
		{
			Log.d(CoreConfig.TAG_APP, TAG+"dataElement - current: "+_current+" - a_Data: "+a_Data);
		}
	}

	@Override
	public int getMethod() 
	{
		return 0;
	}

	@Override
	public void saveResponse() 
	{
		// A 304 reply skips both checkError and the preference write. It reports OK with whatever
		// _profilesUri holds from this parse, which is null if no profiles element was read.
		if(_iHttpStatusCode == HttpURLConnection.HTTP_NOT_MODIFIED) 
		{
			setResponse(RequestManager.RESULT_OK,
						_profilesUri,
						RequestManager.NO_ERROR);
			return;
		} 
		else if(checkError())
		{
			return;
		}
		
		if(saveInDatabase()) 
		{
			setResponse(RequestManager.RESULT_OK,
						_profilesUri,
						RequestManager.NO_ERROR);
		} 
		else 
		{
			// A false result from commit becomes RESULT_FAILED with ERROR_APPLICATION, still
			// carrying the profiles URI.
			setResponse(RequestManager.RESULT_FAILED,
						_profilesUri,
						RequestManager.ERROR_APPLICATION);
		}
	}
	
	private boolean saveInDatabase() 
	{
		// All three keys are written and then committed together, and the boolean from commit
		// decides the outcome in saveResponse.
		SharedPreferencesManager spm = new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile");
		spm.putString("prefurlcommand", _commandsUri);
		spm.putString("prefurlprofile", _profilesUri);
		spm.putString("prefurllocation", _locationsUri);

		return spm.commit();
	}

	@Override
	public String getServiceUrl() 
	{
		// Returns the first string parameter as given, with no emptiness check, so null or empty
		// passes straight through.
		return _stringParameters[0];
	}

	@Override
	public String getSuffixUrl() 
	{
		return null;
	}

}
