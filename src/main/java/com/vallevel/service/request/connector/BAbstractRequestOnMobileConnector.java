/*
 * Connector for an XML web service whose replies carry a result code, an error code and cause
 * details. The parser calls startElement, dataElement and endElement in turn: startElement records
 * the open element in _current, dataElement copies its text into the matching member, and
 * endElement clears _current. initialize must run first, since it resets _result and reads the
 * device id that addDeviceParameters later sends. Requests are form-urlencoded with no body. Login
 * credentials go in the request parameters when a username is set.
 */
package com.vallevel.service.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.device.DeviceTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 *
 * Abstract On Mobile service connector.<br/>
 * Need to inherit through this class to implement your XML connector<br/>
 *
 */
public abstract class BAbstractRequestOnMobileConnector extends BAbstractRequestXmlConnector {


	/**
	 * PARAMETERS
	 */
	protected final static String PARAMETER_APPID = "appId";
	protected final static String PARAMETER_DEVICEID = "deviceId";
	protected final static String PARAMETER_DATASOURCE = "datasource";
	protected final static String PARAMETER_DEVICEAGENTID = "deviceAgentId";
	/**
	 * Declared but not read anywhere in this class.
	 */
	private final static String PARAMETER_DEVICE_AGENT_URI = "deviceAgent-uri";
	
	
	/**
	 * XML ELEMENTS
	 */
	public static final int ERROR_TYPE_CONNECTOR = 400000;
	protected final static String RESULT_ELEMENT = "result";
	protected final static String ERROR_CODE_ELEMENT = "errorCode";
	protected final static String ERROR_MESSAGE_ELEMENT = "errorMessage";
	private final static String DESCRIPTION_ELEMENT = "description";
	private final static String CAUSES_ELEMENT = "causes";
	protected final static String CAUSE_ELEMENT = "cause";
	protected final static String FIELDS_ELEMENT = "fields";
	protected final static String FIELD_ELEMENT = "field";
	protected final static String CAUSE_TYPE_ELEMENT = "type";
	protected final static String CAUSE_MESSAGE_ELEMENT = "message";
	protected final static String NAME_ELEMENT = "name";
	protected final static String VALUE_ELEMENT = "value";
	protected final static String CARD_ID_ELEMENT = "cardid";
	protected final static String ERROR_ELEMENT = "Error";
	protected final static String USER_FOUND_ELEMENT = "user-found";
	protected final static String MIME_TYPE_ELEMENT = "mime-type";	
	protected final static String API_ATTRIBUTE = "api";
	protected final static String CALL_ATTRIBUTE = "call";
	
	
	/**
	 * Member 
	 */
	protected String _result;
	/**
	 * These members hold the text of the last element of each kind; a later element of the same
	 * name overwrites them.
	 */
	protected String _description;
	protected String _causeType;
	protected String _causeMessage;
	protected String _fieldName;
	protected String _value;
	protected String _deviceid;
	
	
	@Override
	public void initialize() {
		// Starting from an empty string means isResultOK stays false until a result element has
		// been parsed.
		_result = "";
		
		// Read once per initialize; addDeviceParameters sends this cached value.
		_deviceid = DeviceTools.getDeviceId(_context);
		
		// Members are set before the parent initialize runs.
		super.initialize();
	}
	

	@Override
	public void startElement(String lName, Map<String, String> lAttributes) {
		if (TextUtils.isEmpty(lName)) {
			return;
		}
		
		// html page instead of an XML response
		if (lName.equalsIgnoreCase("html")) {
			// The reply is an HTML page, so an error type is set and _current keeps its previous
			// value rather than being retargeted.
			_errorType = 1;
			return;
		} else if (RESULT_ELEMENT.equalsIgnoreCase(lName)) {
			_current = RESULT_ELEMENT;
		} else if (ERROR_CODE_ELEMENT.equalsIgnoreCase(lName)) {
			_current = ERROR_CODE_ELEMENT;
		} else if (ERROR_MESSAGE_ELEMENT.equalsIgnoreCase(lName)) {
			_current = ERROR_MESSAGE_ELEMENT;
		} else if (DESCRIPTION_ELEMENT.equalsIgnoreCase(lName)) {
			_current = DESCRIPTION_ELEMENT;
		} else if (CAUSES_ELEMENT.equalsIgnoreCase(lName)) {
			_current = CAUSES_ELEMENT;
		} else if (CAUSE_ELEMENT.equalsIgnoreCase(lName)) {
			_current = CAUSE_ELEMENT;
		} else if (FIELDS_ELEMENT.equalsIgnoreCase(lName)) {
			_current = FIELDS_ELEMENT;
		} else if (FIELD_ELEMENT.equalsIgnoreCase(lName)) {
			_current = FIELD_ELEMENT;
		} else if (CAUSE_TYPE_ELEMENT.equalsIgnoreCase(lName)) {
			_current = CAUSE_TYPE_ELEMENT;
		} else if (CAUSE_MESSAGE_ELEMENT.equalsIgnoreCase(lName)) {
			_current = CAUSE_MESSAGE_ELEMENT;
		} else if (NAME_ELEMENT.equalsIgnoreCase(lName)) {
			_current = NAME_ELEMENT;
		} else if (USER_FOUND_ELEMENT.equalsIgnoreCase(lName)) {
			_current = USER_FOUND_ELEMENT;
		} else if (MIME_TYPE_ELEMENT.equalsIgnoreCase(lName)) {
			_current = MIME_TYPE_ELEMENT;
		} else if (CARD_ID_ELEMENT.equalsIgnoreCase(lName)) {
			_current = CARD_ID_ELEMENT;
		} else {
			// Unlisted element names are kept as they are in _current; dataElement here ignores
			// their text.
			_current = lName;
		}
		
		if (LOCAL_DEBUG_ELEMENT) {
			Log.d(CoreConfig.TAG_APP, getTAGLog() + "startElement - current: " + lName);
		}
	}


	@Override
	public void endElement(String lName) {
		
		// Clearing on every closing tag drops text that follows a nested closing tag, because that
		// text belongs to no open tracked element.
		_current = null;
	}
	

	@Override
	public void dataElement(String lData) {
		// Empty text, and text outside any tracked element, is ignored.
		if (TextUtils.isEmpty(lData) || TextUtils.isEmpty(_current)) {
			return;
		}
		if (_current.equalsIgnoreCase(RESULT_ELEMENT)) {
			_result = lData;
		} else if (_current.equalsIgnoreCase(ERROR_CODE_ELEMENT)) {
			// The text is parsed as a decimal integer, so "12" gives 12; non-numeric text throws
			// NumberFormatException out of this method.
			_errorType = Integer.parseInt(lData);
		} else if (_current.equalsIgnoreCase(ERROR_MESSAGE_ELEMENT)) {
			if (!TextUtils.isEmpty(lData) && CoreConfig.DEBUG) {
				Log.w(CoreConfig.TAG_APP, getTAGLog() + "dataElement - ERROR_MESSAGE_ELEMENT: " + lData);
			}
		} else if (_current.equalsIgnoreCase(DESCRIPTION_ELEMENT)) {
			_description = lData;
		} else if (_current.equalsIgnoreCase(CAUSES_ELEMENT)) {
			
		} else if (_current.equalsIgnoreCase(CAUSE_ELEMENT)) {
			
		} else if (_current.equalsIgnoreCase(FIELDS_ELEMENT)) {
			
		} else if (_current.equalsIgnoreCase(FIELD_ELEMENT)) {
			
		} else if (_current.equalsIgnoreCase(CAUSE_TYPE_ELEMENT)) {
			_causeType = lData;
		} else if (_current.equalsIgnoreCase(CAUSE_MESSAGE_ELEMENT)) {
			_causeMessage = lData;
		} else if (_current.equalsIgnoreCase(NAME_ELEMENT)) {
			_fieldName = lData;
		} else if (_current.equalsIgnoreCase(MIME_TYPE_ELEMENT)) {
			
		} else if (_current.equalsIgnoreCase(USER_FOUND_ELEMENT)) {
		} else if (_current.equalsIgnoreCase(CARD_ID_ELEMENT)) {
		}
	}


	@Override
	public String getSuffixUrl() {
		// No suffix is added to the request URL.
		return null;
	}
	

	@Override
	public void getHeaders(Map<String, String> lHeaders) {
		lHeaders.put("Content-Type", this.getContentType());
	}
	
	
	@Override
	public void getRequestParameters(Map<String, String> lRequestParameters) {
		// Clearing first stops keys from an earlier call from being sent again.
		lRequestParameters.clear();
		boolean credentialsToRequest;
		
		// Credentials are sent only for a non-empty username; the password is put in as it stands,
		// even if it is empty.
		credentialsToRequest = !TextUtils.isEmpty(_username);
		
		// case login / password
		if (credentialsToRequest) {
			Log.w(CoreConfig.TAG_APP, "getRequestParameters - connector is using credentials to request the server");
			lRequestParameters.put("action", "login");
			lRequestParameters.put("login", _username);
			lRequestParameters.put("password", _password);
		} else {
			Log.e(CoreConfig.TAG_APP, "getRequestParameters - _username is null, ");
		}
	}
	
	
	@Override
	public void getBodyParameters(Map<String, String> lBodyParameters) {
		// The body stays empty; getStringBody and getInputStreamBody also return null.
		lBodyParameters.clear();
	}
	

	/**
	 * Adds the device agent id, or the device id and app id when no agent id is given
	 * @param lParameters
	 * @param deviceAgentId
	 */
	protected void addDeviceParameters(Map<String, String> lParameters, String deviceAgentId) {
		// A non-empty agent id is sent alone. Otherwise the cached device id, when non-empty, and
		// the package name as appId are sent together.
		if (!TextUtils.isEmpty(deviceAgentId)) {
			lParameters.put(PARAMETER_DEVICEAGENTID, deviceAgentId);
		} else {
			if (!TextUtils.isEmpty(_deviceid)) {
				lParameters.put(PARAMETER_DEVICEID, _deviceid);
			}
			lParameters.put(PARAMETER_APPID, _context.getPackageName());
			
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.TAG_APP, getTAGLog() + "deviceId : " + _deviceid + " appId : " + _context.getPackageName());
			}
		}
	}
	
	
	@Override
	public boolean hasResponseToParse(InputStream lResponse) {
		if (lResponse != null) {
			try {
				// When the stream supports mark, one byte is read and the stream is reset, so the
				// check waits for data; otherwise a non-null stream counts as a response.
				if (lResponse.markSupported()) {
					lResponse.mark(1);
					// read returns -1 at end of stream; reset then puts the byte that was read
					// back in place for the parser.
					boolean lHasData = lResponse.read() != -1;
					lResponse.reset();
					return lHasData;
				}
				return true;
			} catch (IOException lException) {
				Log.e(CoreConfig.TAG_APP, getTAGLog() + "Exception error: " + lException.getMessage());
				return false;
			}	
		}
		
		return false;
	}

	
	/**
	 * @return true if result attributes is OK, false if ERROR
	 */
	protected boolean isResultOK() {
		if (_result != null) {
			// Only "0" counts as success. For example "0" gives true, while "3" or the initial ""
			// gives false.
			return _result.equalsIgnoreCase("0");
		}
		
		return false;
	}
	
	/**
	 * result to display
	 * @return
	 */
	protected String getResultToDisplay() {
		// For a result of "0" this gives "Operation OK: 0".
		String lResultString = "Operation OK: " + _result;
		
		return lResultString;
	}
	
	
	protected boolean isSessionSupported() {
		return false;
	}
	
	
	@Override
	public String getEtag() {
		return null;
	}


	@Override
	public String getContentType() {
		return "application/x-www-form-urlencoded";
	}


	@Override
	public int getContentLength() {
		// Zero matches the empty body this connector sends.
		return 0;
	}


	@Override
	public String getStringBody() {
		return null;
	}


	@Override
	public InputStream getInputStreamBody() {
		return null;
	}


	@Override
	protected void setResponse(String lResponse) {
		
		// Passes the response straight to the parent.
		super.setResponse(lResponse);
	}


	

	
}
