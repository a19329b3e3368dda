/*
 * Requests a device key over plain request parameters and stores the returned body as the user's
 * devicekey field. getRequestParameters sends the action name and an x-vox-key value taken from
 * the device; the request carries no body, headers or etag of its own. parseResponse reads the
 * whole body as text, and saveResponse checks the HTTP status, then a parse failure, then writes
 * the key and returns it as the result value.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.httpclient.IHttpResponse;
import com.vallevel.service.request.BAbstractRequestConnector;
import com.vallevel.service.request.RequestManager;
import com.vallevel.tools.IoUtils;
import com.vallevel.tools.device.DeviceTools;
import com.vallevel.tools.userdirectory.UserDirectoryTools;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public class BRequestGetDeviceKey extends BAbstractRequestConnector {
	private static final String TAG = "REST Http - ";

	public static final String PARAMETER_ACTION = "action";
	public static final String PARAMETER_XVOX_KEY = "x-vox-key";

	public static final String GET_DEVICE_KEY = "getdevicekey";

	private String _xVoxKey;
	private String _deviceKey;
	/**
	 * Set only when reading the body throws; saveResponse checks it after checkError and before
	 * saving.
	 */
	private boolean _parseFailed;

	@Override
	public void getRequestParameters(Map<String, String> a_Parameters) {
		_xVoxKey = DeviceTools.getXVoxKey (_context);

		a_Parameters.put (PARAMETER_ACTION, GET_DEVICE_KEY);
		a_Parameters.put (PARAMETER_XVOX_KEY, _xVoxKey);

		// Only whether the key is present is logged, never its value.
		if (CoreConfig.DEBUG)
			Log.d (CoreConfig.TAG_APP, TAG + PARAMETER_XVOX_KEY + " : " + (_xVoxKey != null ? "set" : "null"));
	}

	@Override
	public void initialize () {
	}

	@Override
	public void getHeaders (Map<String, String> a_Headers) {
	}

	@Override
	public void getBodyParameters (Map<String, String> a_Parameters) {
	}

	@Override
	public String getContentType ()
	{
		return null;
	}

	@Override
	public int getContentLength ()
	{
		return 0;
	}

	@Override
	public String getStringBody() {
		return null;
	}

	@Override
	public InputStream getInputStreamBody ()
	{
		return null;
	}

	@Override
	public IoUtils.IStreamCopyListener getInputStreamListener ()
	{
		return null;
	}

	@Override
	public String getEtag() {
		return null;
	}

	@Override
	public void setExtraEtag (String a_ExtraEtag, Map<String, String> a_Parameters) {		
	}

	@Override
	public int getMethod () {
		return 0;
	}

	@Override
	public IHttpResponse doExtraMethod (int a_Method, String a_Url, Map<String, String> a_Headers, InputStream a_InputStream, long a_ContentLen, IoUtils.IStreamCopyListener a_StreamCopyListener) {
		return null;
	}

	@Override
	public String getSuffixUrl() {
		return null;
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
	public String getTAGLog() {
		return TAG;
	}

	@Override
	public boolean onResultNotModified() {
		return false;
	}

	/**
	 * Every response is passed on to parseResponse; a null stream there leaves _deviceKey null.
	 */
	@Override
	public boolean hasResponseToParse(InputStream inputStream) {
		return true;
	}

	@Override
	public void parseResponse (InputStream stream) {		
		if (stream != null) {
			try {                
				// The bytes are decoded with the platform default charset through new
				// String(byte[]), and the full text, including any trailing newline, becomes the
				// key.
				byte[] data = IoUtils.inputStreamToByteArray (stream);
				_deviceKey = new String (data);
			} catch (IOException e)
			{
				Log.e (CoreConfig.TAG_APP, TAG + "parseResponse" + " - IOException: " + e);
				_parseFailed = true;
			}
		} else
			if (CoreConfig.DEBUG)
				Log.d (CoreConfig.TAG_APP, TAG + "parseResponse: no response to parse.");
	}

	@Override
	public void saveResponse() {
		if (checkError()) {
			return;
		}

		// A body that failed to read is reported as an application error instead of overwriting
		// the stored key.
		if (_parseFailed) {
			setResponse(RequestManager.RESULT_FAILED, null, RequestManager.ERROR_APPLICATION);
			return;
		}

		if (saveInDatabase())
			setResponse(RequestManager.RESULT_OK, _deviceKey, RequestManager.NO_ERROR);
		else
			setResponse(RequestManager.RESULT_FAILED, null, RequestManager.ERROR_APPLICATION);
	}

	@Override
	protected boolean checkError() {
		// A 404 becomes ERROR_DEVICE_TYPE_NOT_FOUND and stops saveResponse before anything is
		// stored; any other status goes to the inherited check.
		if (_iHttpStatusCode == HttpURLConnection.HTTP_NOT_FOUND) {
			if (CoreConfig.DEBUG)
				Log.d (CoreConfig.TAG_APP, TAG + "checkError - _iHttpStatusCode = " + _iHttpStatusCode);

			setSystemError(RequestManager.ERROR_DEVICE_TYPE_NOT_FOUND);
			return true;
		} else
			return super.checkError ();
	}

	private boolean saveInDatabase() {
		// The stored key may be null when no body came back.
		return UserDirectoryTools.setFieldsUser (_context, new String[] { "devicekey" }, new String[] { _deviceKey });
	}
}
