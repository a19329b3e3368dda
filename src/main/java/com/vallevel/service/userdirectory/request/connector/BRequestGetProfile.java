/*
 * Looks up the remote handset profile for this device agent and stores its URI in the user
 * directory preferences file. getRequestParameters builds a filter from the stored device-agent
 * URL for this device and application, startElement takes the uri attribute of
 * remoteHandsetProfile elements, and saveResponse writes that URI and returns it as the result
 * value. Element text is only logged, never stored.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.RequestManager;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.device.DeviceTools;
import com.vallevel.tools.userdirectory.UserDirectoryTools;

import java.util.Map;

// Template:
//		<profile version="1.1" profileID="1ef39692-9ab3-4509-a85d-494d24a96f49">
//			<common>
//				<property name="remote-accounts-capability">
//					<value>DE,FR</value>
//				</property>
//				<property name="country-iso-capability">
//					<value>FR</value>
//				</property>
//			</common>
//		</profile>

public class BRequestGetProfile extends BAbstractRequestXmlConnector {
	private static final String TAG = "BRequestGetProfile - ";

	/**
	 * Template:
	 * <remoteHandsetProfiles>
	 * 	<remoteHandsetProfile uri="...">
	 * 	  <profile> with namespace hnd@
	 * 	    ...
	 *    </profile>
	 *  </remoteHandsetProfile>
	 * </remoteHandsetProfiles>
	 */
	private static final String REMOTEHANDSETPROFILE_ELEMENT = "remoteHandsetProfile";
	/**
	 * Attribute name read from the remoteHandsetProfile element.
	 */
	private static final String URI_ELEMENT = "uri";

	private static final String PARAMETER_FILTER = "filter";
	/**
	 * Prefix of the filter value; the agent id is appended, so a device-agent URL whose path ends
	 * in /deviceagents/42 gives the filter deviceAgentId EQ 42.
	 */
	private static final String FILTER_ELEMENT = "deviceAgentId EQ ";

	private String _profileUri = null;

	@Override
	public void getRequestParameters(Map<String, String> a_Parameters) {
		String deviceId = DeviceTools.getDeviceId (_context);
		String appId = _context.getPackageName();

		// The stored agent URL is found by device id and package name; when none is stored, only
		// an error is logged and no filter parameter is added.
		String deviceAgentUrl = UserDirectoryTools.getDeviceAgentUrl(_context, deviceId, appId);
		if (!TextUtils.isEmpty(deviceAgentUrl)) {
			Uri uri = Uri.parse(deviceAgentUrl);
			if (uri != null)
				a_Parameters.put(PARAMETER_FILTER, FILTER_ELEMENT + uri.getLastPathSegment());
			else
				Log.e (CoreConfig.TAG_APP, "getRequestParameters - can not create uri.");
		} else
			Log.e (CoreConfig.TAG_APP, "getRequestParameters - DeviceAgentUri is empty.");
	}

	@Override
	public void startElement (String a_Name, Map<String, String> a_Attributes) {
		if (TextUtils.isEmpty(a_Name))
			return;

		if (a_Name.equalsIgnoreCase ("html")) {
			_errorType = 1;
			return;
		}

		if (REMOTEHANDSETPROFILE_ELEMENT.equalsIgnoreCase(a_Name)) {
			_current = REMOTEHANDSETPROFILE_ELEMENT;
			if (a_Attributes != null) {
				// Each remoteHandsetProfile overwrites _profileUri, so with several profiles the
				// last one wins; a missing uri attribute leaves it null.
				_profileUri = a_Attributes.get(URI_ELEMENT);
				if (LOCAL_DEBUG_ELEMENT) {
					Log.d (CoreConfig.TAG_APP, TAG + "startElement - profile uri=" + _profileUri);
				}
			}
		}
		else 		
			_current = a_Name;

		if (LOCAL_DEBUG_ELEMENT) {
			Log.d (CoreConfig.TAG_APP, TAG + "startElement" + " - current: " + a_Name);
		}
	}

	@Override
	public void endElement (String a_Name) {
		_current = null;
		if (LOCAL_DEBUG_ELEMENT) {
			Log.d (CoreConfig.TAG_APP, TAG + "endElement" + " - current: " + a_Name);
		}
	}

	@Override
	public void dataElement (String a_Data) {
		// Element text is logged when debugging and otherwise discarded.
		if (LOCAL_DEBUG_ELEMENT) {
			Log.d (CoreConfig.TAG_APP, TAG + "dataElement" + " - current: " + _current + " - a_Data: " + a_Data);
		}
	}

	@Override
	public String getServiceUrl() {
		String url;

		// Index 0 of the string parameters must hold the full endpoint; an empty value is logged
		// and yields null.
		if (!TextUtils.isEmpty(_stringParameters[0]))
			url = _stringParameters[0];
		else {
			Log.e (CoreConfig.TAG_APP, TAG + "getServiceUrl - Error: No url");
			url = null;
		}

		return url;
	}

	@Override
	public String getSuffixUrl() {
		return null;
	}

	@Override
	public int getMethod() {
		return 0;
	}

	@Override
	protected boolean isBasicAuthenticationRequired() {
		return true;
	}

	@Override
	public void saveResponse() {
		if (checkError()) {
			return;
		}

		// The URI is passed back even when the commit fails, alongside the application error.
		if (saveInDatabase())
			setResponse(RequestManager.RESULT_OK, _profileUri, RequestManager.NO_ERROR);
		else
			setResponse(RequestManager.RESULT_FAILED, _profileUri, RequestManager.ERROR_APPLICATION);
	}

	private boolean saveInDatabase() {

		SharedPreferencesManager prefs = new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile");

		prefs.putString ("prefurlprofileuri", _profileUri);

		return prefs.commit();
	}
}
