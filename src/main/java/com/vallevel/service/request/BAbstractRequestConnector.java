package com.vallevel.service.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.httpclient.BHttpClientFactory;
import com.vallevel.httpclient.IHttpClient;
import com.vallevel.httpclient.IHttpResponse;
import com.vallevel.tools.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request of the request manager. run() builds the URL, headers and body from the
 * subclass hooks, sends it with the manager's HTTP client, lets the subclass parse and save the
 * answer, and stores the result in the request row (which wakes the request helper); the
 * manager is then told the operation ended.
 */
public abstract class BAbstractRequestConnector
{
	public static final int METHOD_GET = 0;
	public static final int METHOD_POST = 1;
	public static final int METHOD_PUT = 2;
	public static final int METHOD_DELETE = 3;

	private static final String TAG = "BAbstractRequestConnector - ";

	protected Context _context;
	protected RequestManager.RequestManagerShareObject _requestManagerShareObject;
	protected String _serviceUrl;
	protected int _operationId;
	protected int _requestType;
	protected int _requestMode;
	protected String[] _stringParameters;
	protected int[] _intParameters;
	protected long[] _longParameters;
	protected Bundle _bundleParameter;
	protected int _statusCode = RequestManager.STATUS_UNKNOWN;
	protected int _errorType = RequestManager.NO_ERROR;
	protected int _retried;
	protected int _iHttpStatusCode;
	protected String _username;
	protected String _password;
	protected String _msisdn;
	protected String _authToken;
	protected Map<String, String> _responseHeaders;
	private volatile boolean _cancelled;
	private IHttpClient _httpClient;
	private boolean _responseSet;
	private Map<String, String> _bodyParameters;

	public abstract void initialize();
	public abstract void getRequestParameters(Map<String, String> a_Parameters);
	public abstract void getHeaders(Map<String, String> a_Headers);
	public abstract void getBodyParameters(Map<String, String> a_Parameters);
	public abstract String getContentType();
	public abstract int getContentLength();
	public abstract String getStringBody();
	public abstract InputStream getInputStreamBody();
	public abstract String getEtag();
	public abstract int getMethod();
	public abstract String getSuffixUrl();
	public abstract String getServiceUrl();
	public abstract boolean hasResponseToParse(InputStream a_InputStream);
	public abstract void parseResponse(InputStream a_InputStream);
	public abstract void saveResponse();

	public IoUtils.IStreamCopyListener getInputStreamListener()
	{
		return null;
	}

	public void setExtraEtag(String a_ExtraEtag, Map<String, String> a_Parameters)
	{
	}

	public IHttpResponse doExtraMethod(int a_Method, String a_Url, Map<String, String> a_Headers, InputStream a_InputStream, long a_ContentLen,
			IoUtils.IStreamCopyListener a_StreamCopyListener)
	{
		return null;
	}

	public String getTAGLog()
	{
		return TAG;
	}

	/** Called on a 304 answer; true when the subclass handled it. */
	public boolean onResultNotModified()
	{
		return false;
	}

	protected boolean isBasicAuthenticationRequired()
	{
		return false;
	}

	public int getThreadPoolClass()
	{
		return (_requestMode & RequestManager.REQUEST_MODE_LONG_CONNECTION) != 0 ? RequestManager.THREAD_POOL_CLASS_LONG_RUNNING_TASK
				: RequestManager.THREAD_POOL_CLASS_DEFAULT;
	}

	public void setContext(Context a_Context)
	{
		_context = a_Context;
	}

	public void setRequestManager(RequestManager.RequestManagerShareObject a_RequestManager)
	{
		_requestManagerShareObject = a_RequestManager;
	}

	public void setServiceUrl(String a_ServiceUrl)
	{
		_serviceUrl = a_ServiceUrl;
	}

	public void setOperationId(int a_OperationId)
	{
		_operationId = a_OperationId;
	}

	public void setRequestType(int a_RequestType)
	{
		_requestType = a_RequestType;
	}

	public void setRequestMode(int a_RequestMode)
	{
		_requestMode = a_RequestMode;
	}

	public void setParameters(String[] a_StringParameters, int[] a_IntParameters, long[] a_LongParameters, Bundle a_Bundle)
	{
		_stringParameters = a_StringParameters;
		_intParameters = a_IntParameters;
		_longParameters = a_LongParameters;
		_bundleParameter = a_Bundle;
	}

	public void setStatusCode(int a_StatusCode)
	{
		_statusCode = a_StatusCode;
	}

	public int getStatusCode()
	{
		return _statusCode;
	}

	public void setErrorType(int a_ErrorType)
	{
		_errorType = a_ErrorType;
	}

	public void setRetried(int a_Retried)
	{
		_retried = a_Retried;
	}

	public void setCredentials(String a_Username, String a_Password)
	{
		_username = a_Username;
		_password = a_Password;
	}

	public void setMsisdn(String a_Msisdn)
	{
		_msisdn = a_Msisdn;
	}

	public void setAuthtoken(String a_AuthToken)
	{
		_authToken = a_AuthToken;
	}

	public void cancel()
	{
		_cancelled = true;
		if (_httpClient != null)
		{
			_httpClient.cancel();
		}
	}

	protected String getResponseHeader(String a_Name)
	{
		if (_responseHeaders == null || a_Name == null)
		{
			return null;
		}
		for (Map.Entry<String, String> header : _responseHeaders.entrySet())
		{
			if (a_Name.equalsIgnoreCase(header.getKey()))
			{
				return header.getValue();
			}
		}
		return null;
	}

	/** "name=value&..." of the parameters, URL-encoded when asked. */
	protected StringBuilder getUrlEncoded(Map<String, String> a_Parameters, boolean a_UrlEncode)
	{
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> parameter : a_Parameters.entrySet())
		{
			if (parameter.getValue() == null)
			{
				continue;
			}
			if (builder.length() > 0)
			{
				builder.append('&');
			}
			builder.append(encode(parameter.getKey(), a_UrlEncode)).append('=').append(encode(parameter.getValue(), a_UrlEncode));
		}
		return builder;
	}

	protected StringBuilder getParam(Map<String, String> a_Parameters, boolean a_UrlEncode)
	{
		return getUrlEncoded(a_Parameters, a_UrlEncode);
	}

	private static String encode(String a_Value, boolean a_UrlEncode)
	{
		if (!a_UrlEncode)
		{
			return a_Value;
		}
		try
		{
			return URLEncoder.encode(a_Value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return a_Value;
		}
	}

	/** Failure of the request itself: the HTTP status or a system error code. */
	protected void setSystemError(int a_Error)
	{
		_errorType = a_Error;
		setResponse(RequestManager.RESULT_FAILED, null, a_Error);
	}

	/** Failure the server reported in its answer. */
	protected void setApplicationError(int a_Error)
	{
		_errorType = a_Error;
		setResponse(RequestManager.RESULT_FAILED, null, a_Error);
	}

	/**
	 * True, with the failure stored, when the HTTP answer is not a success: 401 is a refused
	 * authentication, no answer a communication error, any other status above 299 that status.
	 */
	protected boolean checkError()
	{
		if (_iHttpStatusCode >= 200 && _iHttpStatusCode < 300)
		{
			return false;
		}
		if (_iHttpStatusCode == HttpURLConnection.HTTP_NOT_MODIFIED)
		{
			return false;
		}
		setSystemError(_iHttpStatusCode <= 0 ? RequestManager.ERROR_COMMUNICATION : _iHttpStatusCode);
		return true;
	}

	protected void setResponse(String a_Response)
	{
		setResponse(RequestManager.RESULT_OK, a_Response, _errorType);
	}

	protected void setResponse(int a_Status, String a_ResponseValue, int a_ErrorType)
	{
		setResponse(a_Status, a_ResponseValue, a_ErrorType, _retried);
	}

	/** Stores the result in the request row; the first result of a run is kept. */
	protected void setResponse(int a_Status, String a_ResponseValue, int a_ErrorType, int a_Retried)
	{
		if (_responseSet)
		{
			return;
		}
		_responseSet = true;
		_statusCode = a_Status;
		_errorType = a_ErrorType;
		boolean retried = a_Retried != 0;
		if (_requestManagerShareObject != null && a_Status != RequestManager.RESULT_OK)
		{
			retried = _requestManagerShareObject.operationEnded(_operationId, a_ErrorType) || retried;
		}
		if (_context != null)
		{
			RequestTools.setRequestResponse(_context, _operationId, a_Status, a_ResponseValue, a_ErrorType, retried ? 1 : 0);
		}
		if (_requestManagerShareObject != null && a_Status == RequestManager.RESULT_OK)
		{
			_requestManagerShareObject.operationEnded(_operationId, a_ErrorType);
		}
	}

	public void run()
	{
		_responseSet = false;
		// A request the manager could not launch (no network, SIM swap...) ends with its error.
		if (_statusCode == RequestManager.STATUS_FAILED)
		{
			setResponse(RequestManager.RESULT_FAILED, null, _errorType, _retried);
			return;
		}
		initialize();
		// Service URL first, then the body, then the URL parameters: connectors fill fields in
		// getServiceUrl and getBodyParameters that the later steps read.
		String base = getServiceUrl();
		_bodyParameters = new HashMap<String, String>();
		getBodyParameters(_bodyParameters);
		String url = buildUrl(base);
		if (TextUtils.isEmpty(url))
		{
			setResponse(RequestManager.RESULT_FAILED, null, RequestManager.ERROR_MISSING_PARAMETER);
			return;
		}
		Map<String, String> headers = new HashMap<String, String>();
		if (_requestManagerShareObject != null && _requestManagerShareObject.getHeaders() != null)
		{
			headers.putAll(_requestManagerShareObject.getHeaders());
		}
		getHeaders(headers);
		String etag = getEtag();
		if (!TextUtils.isEmpty(etag))
		{
			headers.put("If-None-Match", etag);
		}
		String contentType = getContentType();
		if (!TextUtils.isEmpty(contentType))
		{
			headers.put("Content-Type", contentType);
		}
		// Without a request manager (a connector run on its own) the default client is used.
		_httpClient = _requestManagerShareObject != null ? _requestManagerShareObject.getHttpClient(_requestMode)
				: BHttpClientFactory.create(1, 60000);
		if (_httpClient == null)
		{
			setResponse(RequestManager.RESULT_FAILED, null, RequestManager.ERROR_COMMUNICATION);
			return;
		}
		if (isBasicAuthenticationRequired() && !TextUtils.isEmpty(_username))
		{
			_httpClient.setCredentials(_username, _password);
			_httpClient.sendFirstBasicAuthentication(true);
		}
		else if (!TextUtils.isEmpty(_authToken))
		{
			headers.put("Authorization", "Bearer " + _authToken);
		}
		IHttpResponse response = null;
		try
		{
			response = send(url, headers);
			if (_cancelled)
			{
				setResponse(RequestManager.STATUS_STOPPED, null, RequestManager.NO_ERROR);
				return;
			}
			if (response == null)
			{
				_iHttpStatusCode = 0;
			}
			else
			{
				_iHttpStatusCode = response.getStatusCode();
				_responseHeaders = response.getResponseHeaders();
			}
			if (_iHttpStatusCode == HttpURLConnection.HTTP_NOT_MODIFIED && onResultNotModified())
			{
				setResponse(RequestManager.RESULT_NOT_MODIFIED, null, RequestManager.NO_ERROR);
				return;
			}
			InputStream content = response != null && _iHttpStatusCode >= 200 && _iHttpStatusCode < 300 ? response.getContent() : null;
			if (content != null && hasResponseToParse(content))
			{
				parseResponse(content);
			}
			saveResponse();
		}
		catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, getTAGLog() + "run", e);
			setResponse(RequestManager.RESULT_FAILED, null, RequestManager.ERROR_COMMUNICATION);
		}
		finally
		{
			if (response != null)
			{
				response.close();
			}
			// A subclass that saved nothing still ends its operation.
			if (!_responseSet)
			{
				setResponse(RequestManager.RESULT_OK, null, _errorType);
			}
		}
	}

	private String buildUrl(String a_Base)
	{
		String base = a_Base;
		if (TextUtils.isEmpty(base))
		{
			base = _serviceUrl;
		}
		if (TextUtils.isEmpty(base))
		{
			return null;
		}
		// A base url ending in "/" joined to a path that begins with one ("/batch") keeps one slash.
		int path = base.indexOf("://") + 3;
		StringBuilder url = new StringBuilder(base.substring(0, path)).append(base.substring(path).replace("//", "/"));
		String suffix = getSuffixUrl();
		if (!TextUtils.isEmpty(suffix))
		{
			url.append(suffix);
		}
		Map<String, String> parameters = new HashMap<String, String>();
		getRequestParameters(parameters);
		setExtraEtag(getEtag(), parameters);
		if (!parameters.isEmpty())
		{
			url.append(url.indexOf("?") < 0 ? '?' : '&').append(getUrlEncoded(parameters, true));
		}
		return url.toString();
	}

	private IHttpResponse send(String a_Url, Map<String, String> a_Headers)
	{
		int method = getMethod();
		if (method == METHOD_GET)
		{
			return _httpClient.doGet(a_Url, a_Headers);
		}
		if (method == METHOD_DELETE)
		{
			return _httpClient.doDelete(a_Url, a_Headers);
		}
		InputStream body = getInputStreamBody();
		// The connectors give 0 when they do not know the length of their body stream: it is
		// then sent without a fixed length (-1).
		long length = getContentLength() > 0 ? getContentLength() : -1;
		if (body == null)
		{
			String stringBody = getStringBody();
			if (stringBody == null)
			{
				stringBody = getParam(_bodyParameters, true).toString();
			}
			byte[] bytes = stringBody.getBytes();
			body = new ByteArrayInputStream(bytes);
			length = bytes.length;
		}
		if (method == METHOD_POST)
		{
			return _httpClient.doPost(a_Url, a_Headers, body, length, getInputStreamListener());
		}
		if (method == METHOD_PUT)
		{
			return _httpClient.doPut(a_Url, a_Headers, body, length, getInputStreamListener());
		}
		return doExtraMethod(method, a_Url, a_Headers, body, length, getInputStreamListener());
	}
}
