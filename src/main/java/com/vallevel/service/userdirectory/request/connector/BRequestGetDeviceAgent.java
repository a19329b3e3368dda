/*
 * Fetches the device agent list as XML, builds one UserDirectoryDeviceAgent per deviceAgent
 * element, and replaces the DeviceAgents table with them. startElement creates and appends a new
 * agent when a deviceAgent element opens and otherwise records which child element is open;
 * dataElement writes child text into the agent created last; endElement clears the open element.
 * saveResponse then deletes every stored agent and inserts the parsed ones in one batch through
 * the content provider. Basic authentication is requested, and the whole endpoint comes from the
 * first string parameter because no suffix is added.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.RequestManager;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.service.userdirectory.UserDirectoryDeviceAgent;
import com.vallevel.service.userdirectory.UserDirectoryProvider;
import com.vallevel.service.userdirectory.UserDirectoryTables;

import java.util.ArrayList;
import java.util.Map;

public class BRequestGetDeviceAgent extends BAbstractRequestXmlConnector {
	private static final String TAG = "BRequestGetDeviceAgent - ";

	/**
	 * Template:
	 * <deviceagents>
	 * 	<deviceAgent etag="etag">
	 * 	  <label>My Tablet</label>
	 * 	  <deviceId>IOSDevice2</deviceId>
	 * 	  <deviceType>tablet</deviceType>
	 * 	  <addressTokenStatus>PRE-REGISTERED</addressTokenStatus>
	 * 	  <addressMsisdnStatus>NOK</addressMsisdnStatus>
	 * 	  <addressMsisdn>...</addressMsisdn>
	 * 	  <addressPreference>Sync</addressPreference>
	 * 	</deviceAgent>
	 * 	<deviceAgent etag="etag">
	 * 	  <label>My Computer</label>
	 * 	  <deviceId>IOSDevice3</deviceId>
	 * 	  <deviceType>computer</deviceType>
	 * 	  <addressTokenStatus>PRE-REGISTERED</addressTokenStatus>
	 * 	  <addressMsisdnStatus>NOK</addressMsisdnStatus>
	 * 	  <addressMsisdn>...</addressMsisdn>
	 * 	  <addressPreference>Sync</addressPreference>
	 * 	</deviceAgent>
	 * </deviceagents>
	 */

	private static final String DEVICEAGENT_ELEMENT = "deviceAgent";

	private static final String LABEL_ELEMENT = "label";
	private static final String DEVICEID_ELEMENT = "deviceId";
	private static final String APPID_ELEMENT = "appId";
	private static final String DEVICETYPE_ELEMENT = "deviceType";
	private static final String ADDRESSTOKENSTATUS_ELEMENT = "addressTokenStatus";
	private static final String ADDRESSMSISDNSTATUS_ELEMENT = "addressMsisdnStatus";
	private static final String ADDRESSMSISDN_ELEMENT = "addressMsisdn";
	private static final String ADDRESSPREFERENCE_ELEMENT = "addressPreference";

	/**
	 * Read as an attribute of the deviceAgent element, next to the uri attribute, not as a child
	 * element.
	 */
	private static final String ETAG_ELEMENT = "etag";
	private static final String URI_ATTRIBUTE = "uri";

	/**
	 * Target of every child value; it is the same object already placed in _deviceAgents, so
	 * filling it fills that list entry.
	 */
	private UserDirectoryDeviceAgent _currentDeviceAgent;
	/**
	 * Collects agents in document order over the whole parse; it starts empty, so a response with
	 * no deviceAgent elements ends with an empty table.
	 */
	private ArrayList<UserDirectoryDeviceAgent> _deviceAgents = new ArrayList<UserDirectoryDeviceAgent>(); 

	@Override
	public String getSuffixUrl() {
		return null;
	}

	@Override
	protected boolean isBasicAuthenticationRequired() {
		return true;
	}

	@Override
	public void startElement (String a_Name, Map<String, String> a_Attributes) {
		if (TextUtils.isEmpty(a_Name)) {
			Log.e (CoreConfig.TAG_APP, TAG + "startElement" + " - empty response");
			return;
		}

		// A web page in place of the XML sets error type 1 and is not handled as an element.
		if (a_Name.equalsIgnoreCase ("html")) {
			_errorType = 1;
			return;
		}

		// The agent joins the list before any of its fields are set. A deviceAgent element
		// reported with a null attribute map matches no branch but the final else, so no new agent
		// is started and its children fill the agent created before it.
		if (DEVICEAGENT_ELEMENT.equalsIgnoreCase(a_Name) && a_Attributes != null) {
			_currentDeviceAgent = new UserDirectoryDeviceAgent();
			_deviceAgents.add(_currentDeviceAgent);
			// The uri and etag values come from attributes; either is null when its attribute is
			// missing.
			_currentDeviceAgent._physicalDeviceUri = a_Attributes.get(URI_ATTRIBUTE);
			_current = DEVICEAGENT_ELEMENT;
			_currentDeviceAgent._eTag =  a_Attributes.get(ETAG_ELEMENT);
		}
		else if (LABEL_ELEMENT.equalsIgnoreCase(a_Name))
			_current = LABEL_ELEMENT;
		else if (DEVICEID_ELEMENT.equalsIgnoreCase(a_Name))
			_current = DEVICEID_ELEMENT;
		else if (DEVICETYPE_ELEMENT.equalsIgnoreCase(a_Name))
			_current = DEVICETYPE_ELEMENT;
		else if (ADDRESSTOKENSTATUS_ELEMENT.equalsIgnoreCase(a_Name))
			_current = ADDRESSTOKENSTATUS_ELEMENT;
		else if (ADDRESSMSISDNSTATUS_ELEMENT.equalsIgnoreCase(a_Name))
			_current = ADDRESSMSISDNSTATUS_ELEMENT;
		else if (ADDRESSMSISDN_ELEMENT.equalsIgnoreCase(a_Name))
			_current = ADDRESSMSISDN_ELEMENT;
		else if (ADDRESSPREFERENCE_ELEMENT.equalsIgnoreCase(a_Name))
			_current = ADDRESSPREFERENCE_ELEMENT;
		else if (APPID_ELEMENT.equalsIgnoreCase(a_Name))
			_current = APPID_ELEMENT;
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

		if (LOCAL_DEBUG_ELEMENT) {
			Log.d (CoreConfig.TAG_APP, TAG + "dataElement" + " - current: " + _current + " - a_Data: " + a_Data);
		}

		if (TextUtils.isEmpty(a_Data)) {
			return;
		}

		if (TextUtils.isEmpty(_current)) {
			return;
		}

		// Text sitting directly inside deviceAgent, outside any child, belongs to no field and is
		// skipped.
		if (_current.equalsIgnoreCase(DEVICEAGENT_ELEMENT)) {
			return;
		}

		// Child names not listed here are ignored without a warning, and each call replaces the
		// field, so only the last text delivered for an element is kept.
		if (_current.equalsIgnoreCase(LABEL_ELEMENT))
			_currentDeviceAgent._label = a_Data;
		else if (_current.equalsIgnoreCase(DEVICEID_ELEMENT))
			_currentDeviceAgent._deviceId = a_Data;
		else if (_current.equalsIgnoreCase(APPID_ELEMENT))
			_currentDeviceAgent._appId = a_Data;
		else if (_current.equalsIgnoreCase(DEVICETYPE_ELEMENT))
			_currentDeviceAgent._deviceType = a_Data;
		else if (_current.equalsIgnoreCase(ADDRESSTOKENSTATUS_ELEMENT))
			_currentDeviceAgent._addressTokenStatus = a_Data;
		else if (_current.equalsIgnoreCase(ADDRESSMSISDNSTATUS_ELEMENT))
			_currentDeviceAgent._addressMsisdnStatus = a_Data;
		else if (_current.equalsIgnoreCase(ADDRESSMSISDN_ELEMENT))
			_currentDeviceAgent._addressMsisdn = a_Data;
		else if (_current.equalsIgnoreCase(ADDRESSPREFERENCE_ELEMENT))
			_currentDeviceAgent._addressPreference = a_Data;
	}

	@Override
	public String getServiceUrl() {
		String url;

		// Index 0 of the string parameters must hold the full device agents endpoint; an empty
		// value is logged and yields null.
		if (!TextUtils.isEmpty(_stringParameters[0]))
			url = _stringParameters[0];
		else {
			Log.e (CoreConfig.TAG_APP, TAG + "getServiceUrl - Error: No deviceagents url");
			url = null;
		}

		return url;
	}

	@Override
	public void saveResponse() {
		if (checkError()) {
			return;
		}

		// Success reports no result value; callers read the agents back from the provider.
		if (_deviceAgents != null) {
			if (saveInDatabase())
				setResponse(RequestManager.RESULT_OK, null, RequestManager.NO_ERROR);
			else
				setResponse(RequestManager.RESULT_FAILED, null, RequestManager.ERROR_APPLICATION);
		}
		else
			setResponse(RequestManager.RESULT_FAILED, null, RequestManager.ERROR_APPLICATION);
	}    

	/**
	 * No request parameters are added for this call.
	 */
	@Override
	public void getRequestParameters(Map<String, String> a_Parameters) {
	}

	private boolean saveInDatabase() {

		// A null selection asks the provider to remove every stored agent. This delete runs on its
		// own before the batch, so if the batch fails afterwards the table is already empty.
		this._context.getContentResolver().delete(UserDirectoryTables.DeviceAgents.CONTENT_URI, null, null);

		// With nothing parsed, the cleared table is the end state and counts as success.
		if (_deviceAgents.isEmpty()) {
			if (CoreConfig.DEBUG)
				Log.d (CoreConfig.TAG_APP, TAG + "saveDeviceAgents - no deviceagents to save.");
			return true;
		}

		ArrayList<ContentProviderOperation> ldeviceAgentsOperationsList = new ArrayList<ContentProviderOperation>();
		for (UserDirectoryDeviceAgent deviceAgent : _deviceAgents) {
			ContentValues deviceagentValues = new ContentValues();
			deviceagentValues.put("label", deviceAgent._label);
			deviceagentValues.put("appid", deviceAgent._appId);
			deviceagentValues.put("deviceid", deviceAgent._deviceId);
			deviceagentValues.put("devicetype", deviceAgent._deviceType);
			// No element in this parser sets _addressToken, so this column is written from the
			// agent object's own initial value.
			deviceagentValues.put("addresstoken", deviceAgent._addressToken);
			deviceagentValues.put("addresstokenstatus", deviceAgent._addressTokenStatus);
			deviceagentValues.put("addressmsisdn", deviceAgent._addressMsisdn);
			deviceagentValues.put("addressmsisdnstatus", deviceAgent._addressMsisdnStatus);
			deviceagentValues.put("addresspreference", deviceAgent._addressPreference);
			deviceagentValues.put("physicaldeviceuri", deviceAgent._physicalDeviceUri);
			deviceagentValues.put("etag", deviceAgent._eTag);

			// One insert per parsed agent; all of them go to the provider together in the single
			// applyBatch call below.
			ldeviceAgentsOperationsList.add(ContentProviderOperation
					.newInsert(UserDirectoryTables.DeviceAgents.CONTENT_URI)
					.withValues(deviceagentValues)
					.build());    
		}

		if (!ldeviceAgentsOperationsList.isEmpty()) {
			try {
				ContentProviderResult[] results = this._context.getContentResolver().applyBatch (UserDirectoryProvider.getProviderAuthorities(), ldeviceAgentsOperationsList);
				// A null result array is treated as a failed insert even though no exception was
				// thrown.
				if (results == null) {
					if (CoreConfig.DEBUG)
						Log.d (CoreConfig.TAG_APP, TAG + "saveInDatabase - Error during insertion in database.");
					return false;
				}
			} catch (RemoteException e) {
				Log.e (CoreConfig.TAG_APP, BRequestGetDeviceAgent.TAG + "saveInDatabase - RemoteException: " + e);
				return false;
			} catch (OperationApplicationException e) {
				Log.e (CoreConfig.TAG_APP, BRequestGetDeviceAgent.TAG + "saveInDatabase - OperationApplicationException: " + e);
				return false;
			}
		}			
		return true;
	}	
}
