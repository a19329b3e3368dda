/*
 * Sends GET, POST, PUT and DELETE requests through HttpURLConnection and wraps each open
 * connection in a response object. Every public verb method ends in doSendData, which opens the
 * connection, sets timeouts and headers (with optional preemptive Basic authentication from stored
 * credentials), sets the method, streams any body, and returns a response without reading it; the
 * server's reply is read later, when the response is queried. The latest connection is kept in a
 * field so cancel can disconnect the request in progress, and a flag lets doSendData log the
 * resulting SocketException as a cancellation. Failures give a null response.
 */
package com.vallevel.httpclient.impl;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.httpclient.IHttpClient;
import com.vallevel.httpclient.IHttpResponse;
import com.vallevel.tools.Base64;
import com.vallevel.tools.IoUtils;
import com.vallevel.tools.IoUtils.IStreamCopyListener;
import com.vallevel.tools.VersionTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class UrlConnectionImpl implements IHttpClient {

	private final static String TAG = "UrlConnectionImpl - ";
	/**
	 * Always false because of the "& false" mask, so every block it guards is skipped whatever
	 * CoreConfig.DEBUG holds.
	 */
	final static private boolean LOCAL_DEBUG = CoreConfig.DEBUG & false;

	private static final String METHOD_GET = "GET";
	private static final String METHOD_POST = "POST";
	private static final String METHOD_PUT = "PUT";
	private static final String METHOD_DELETE = "DELETE";
	private final static String HTTP_HEADER_FIELD_AUTHORIZATION = "Authorization";	
	
	/**
	 * Replaced by each doSendData call and shared with cancel, so an instance tracks only its most
	 * recent request.
	 */
	private HttpURLConnection _connection;

	protected IoUtils.IStreamCopyListener _progressNotifier;

	private int _connectionTimeout;

	private String _username;
	private String _password;
	private boolean _bSendFirstBasicAuthentication;

	/**
	 * Set by cancel and read, then reset, in the SocketException handler of doSendData.
	 */
	private boolean _bCancelByMySelf = false;
	
	
	
	
	/**
	 * Sets system properties and a new default CookieManager for the whole process, so every
	 * HttpURLConnection user is affected, and each new instance replaces the cookie store of the
	 * previous one.
	 */
	public UrlConnectionImpl(int maxConnections, int connectionTimeout) {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "UrlConnectionImpl");

		// set properties...
		if (VersionTools.getPlateformSdkVersion()<Build.VERSION_CODES.FROYO)
			System.setProperty("http.keepAlive", "false");
			
		System.setProperty("http.maxConnections", Integer.toString(maxConnections));

		CookieHandler.setDefault(new CookieManager());

		// A zero or negative value falls back to 60000 ms, e.g. 0 gives 60000 while 15000 stays
		// 15000; the same value serves as both connect and read timeout.
		_connectionTimeout = (connectionTimeout>0?connectionTimeout:60000); 	// by default 60s!
	}

	/**
	 * Adds Cache-Control first, then each caller header; addRequestProperty appends, so a key
	 * already present gets a second value instead of being overwritten.
	 */
	protected void setRequestHeaders(HttpURLConnection a_Connection, Map<String,String> a_HeaderFields) {
        String sKey;
        String sValue;

        a_Connection.addRequestProperty("Cache-Control", "no-cache");

        if (a_HeaderFields != null && a_HeaderFields.size()>0) {
        	Iterator<Entry<String, String>> it = a_HeaderFields.entrySet().iterator();
        	while (it.hasNext()) {
        		Map.Entry<String, String> pairs = it.next();
        		sKey = pairs.getKey();
        		sValue = pairs.getValue();
        		// A null value drops that header, which lets a caller suppress a field by mapping
        		// it to null.
        		if (sValue!=null)
        		{
        			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setRequestHeaders - Field: " + sKey + "=" + sValue);

        			a_Connection.addRequestProperty(sKey, sValue);
        		}
        		else
        		{
        			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setRequestHeaders - Field cancelled as key " + sKey+" is set to null");
        		}
        	}
        }
        
        // Basic authentication is added only when enabled, the caller map has no key spelled
        // exactly "Authorization" (the lookup is case-sensitive), and both username and password
        // are non-empty; the value is "Basic " plus Base64 of "user:password" in the platform
        // default charset.
        if (_bSendFirstBasicAuthentication && (a_HeaderFields==null || !a_HeaderFields.containsKey(HTTP_HEADER_FIELD_AUTHORIZATION)) && !TextUtils.isEmpty(_username) && !TextUtils.isEmpty(_password)) {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setRequestHeaders: send Basic authentication for user "+_username);

        	a_Connection.addRequestProperty(HTTP_HEADER_FIELD_AUTHORIZATION, "Basic " + new String(Base64.encodeBase64((_username + ":" + _password).toString().getBytes())));
        }
	}

	@Override
	public IHttpResponse doGet(String a_Url) {
		return doGet(a_Url, null);
	}

	@Override
	public IHttpResponse doGet(String a_Url, Map<String, String> a_HeaderFields) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "doGet - a_Url = " + a_Url);

		return doSendData(a_Url, METHOD_GET, a_HeaderFields, null);
	}

	@Override
	public IHttpResponse doPost(String a_Url, String a_Data) {
		return doPost(a_Url, null, a_Data);
	}

	@Override
	public IHttpResponse doPost(String a_Url, Map<String, String> a_HeaderFields, String a_Data) {
		ByteArrayInputStream baInputStream;

		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "doPost - a_Url = " + a_Url);

		// The string becomes bytes in the platform default charset; available() on a
		// ByteArrayInputStream returns the whole byte count, e.g. "abc" gives 3, so the body is
		// sent in fixed-length mode, unlike the string form of doPut.
		baInputStream = (a_Data==null ? null : new ByteArrayInputStream(a_Data.getBytes()));
		return doSendData(a_Url, METHOD_POST, a_HeaderFields, baInputStream, (baInputStream==null?-1:baInputStream.available()), null);
	}

	@Override
	public IHttpResponse doPost(String a_Url, Map<String, String> a_HeaderFields, InputStream a_InputStream) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "doPost - a_Url = " + a_Url);

		return doSendData(a_Url, METHOD_POST, a_HeaderFields, a_InputStream);
	}

	@Override
	public IHttpResponse doPost(String a_Url, Map<String, String> a_HeaderFields, InputStream a_InputStream, long a_DataLen, IStreamCopyListener a_ProgressNotifier) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "doPost - a_Url = " + a_Url);

        return doSendData(a_Url, METHOD_POST, a_HeaderFields, a_InputStream, a_DataLen, a_ProgressNotifier);
	}

	@Override
	public IHttpResponse doDelete(String a_Url) {
		return doDelete(a_Url, null);
	}

	@Override
	public IHttpResponse doDelete(String a_Url, Map<String, String> a_HeaderFields) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "doDelete - a_Url = " + a_Url);

		return doSendData(a_Url, METHOD_DELETE, a_HeaderFields, null);
	}

	@Override
	public IHttpResponse doPut(String a_Url, String a_Data) {
		return doPut(a_Url, null, a_Data);
	}
	@Override
	public IHttpResponse doPut(String a_Url, Map<String, String> a_HeaderFields, String a_Data) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "doPut - a_Url = " + a_Url);

		return doSendData(a_Url, METHOD_PUT, a_HeaderFields, (a_Data==null?null:new ByteArrayInputStream(a_Data.getBytes())));
	}
	@Override
	public IHttpResponse doPut(String a_Url, Map<String, String> a_HeaderFields, InputStream a_InputStream) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "doPut - a_Url = " + a_Url);

		return doSendData(a_Url, METHOD_PUT, a_HeaderFields, a_InputStream);
	}
	@Override
	public IHttpResponse doPut(String a_Url, Map<String, String> a_HeaderFields, InputStream a_InputStream, long a_DataLen, IStreamCopyListener a_ProgressNotifier) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "doPut - a_Url = " + a_Url);

		return doSendData(a_Url, METHOD_PUT, a_HeaderFields, a_InputStream, a_DataLen, a_ProgressNotifier);
	}


	/**
	 * Passes -1 for an unknown body length and no progress listener.
	 */
	private IHttpResponse doSendData(String a_Url, String a_Method, Map<String, String> a_HeaderFields, InputStream a_DataInputStream) {
		return doSendData(a_Url, a_Method, a_HeaderFields, a_DataInputStream, -1, null);
	}

	private IHttpResponse doSendData(String a_Url, String a_Method, Map<String, String> a_HeaderFields, InputStream a_DataInputStream, long a_DataLen, IStreamCopyListener a_ProgressNotifier) {
		URL url;
		OutputStream oOutPutStream;

		// Both fields are reset on every call, so a cancel of an earlier request cannot make a
		// later failure look like a cancellation.
		_progressNotifier = a_ProgressNotifier;
		_bCancelByMySelf = false;
		
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "doSendData - a_Url = " + a_Url);
		}

		// A malformed URL returns null before any connection is opened.
		try {
			url = new URL(a_Url);
		} catch (MalformedURLException e) {
			Log.e(CoreConfig.TAG_APP, TAG + "doSendData", e);
			return null;
		}

		try {
			_connection = (HttpURLConnection) url.openConnection();
			_connection.setConnectTimeout(_connectionTimeout);  /* in milliseconds */
			_connection.setReadTimeout(_connectionTimeout);  /* in milliseconds */
			setRequestHeaders(_connection, a_HeaderFields);

			// A method string outside these four leaves the request method at HttpURLConnection's
			// default, GET.
			if (a_Method.equals(METHOD_POST))
				_connection.setRequestMethod(METHOD_POST);
			else
			if (a_Method.equals(METHOD_GET))
				_connection.setRequestMethod(METHOD_GET);
			else
			if (a_Method.equals(METHOD_PUT))
				_connection.setRequestMethod(METHOD_PUT);
			else
			if (a_Method.equals(METHOD_DELETE))
				_connection.setRequestMethod(METHOD_DELETE);

					
			_connection.setDoInput(true);
			_connection.setUseCaches(false);
	
			// send the request body if any...
			if (a_DataInputStream!=null) {
				_connection.setDoOutput(true);
				
				// -1 means unknown length and leaves the connection in its default mode; any other
				// value declares a fixed Content-Length that the copied bytes must match.
				if (a_DataLen!=-1)
					_connection.setFixedLengthStreamingMode((int)a_DataLen);
				oOutPutStream = _connection.getOutputStream();
	        	// The caller's input stream is left open here; closing it stays with the caller.
	        	IoUtils.copy(a_DataInputStream, oOutPutStream, _progressNotifier, 30000);
				oOutPutStream.flush();
				oOutPutStream.close();
			}	

        	// The reply has not been read yet; HttpURLConnection fetches it when the response
        	// first asks for the status, body or headers, and the caller should call close on it
        	// when done.
        	return new HttpResponseImpl(_connection);
        	
		} catch (SocketException e) {
			if (_bCancelByMySelf)
				Log.d(CoreConfig.TAG_APP, TAG + "doSendData: SocketException due to canceling by myself");
			else
				Log.e(CoreConfig.TAG_APP, TAG + "doSendData: SocketException", e);
			_bCancelByMySelf = false;
		} 
		catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "doSendData: Exception", e);
		}

		return null;
	}

	@Override
	public void setCredentials(String login, String pwd) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setCredentials");
		_username = login;
		_password = pwd;
	}

	@Override
	public void sendFirstBasicAuthentication(boolean bSend) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "sendFirstBasicAuthentication: "+bSend);
		_bSendFirstBasicAuthentication = bSend;
	}
	
	@Override
	public void cancel() {
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "cancel");
		
		if (_connection!=null)
		{
			try 
			{
				_connection.disconnect();
			} catch (Exception e) 
			{
				Log.e(CoreConfig.TAG_APP, TAG + "cancel: " + e.getMessage(), e);
			}
			_bCancelByMySelf = true;
		}
	}

	
	/**
	 * Private constructor, so only doSendData creates instances; each one owns the connection it
	 * was given, even after the outer field moves to a later request.
	 */
	public class HttpResponseImpl implements IHttpResponse {
		private HttpURLConnection mUrlConnection;

		private HttpResponseImpl(HttpURLConnection a_UrlConnection) {
			super();
			mUrlConnection = a_UrlConnection;
		}
		
		@Override
		public int getStatusCode() {
			try {
				// this instruction will send data to the server...
				int iRet = mUrlConnection.getResponseCode();
				if (iRet==-1)
					Log.e(CoreConfig.TAG_APP, TAG + "HttpResponseImpl - getStatusCode - getResponseCode returns -1");

				if (LOCAL_DEBUG) {
					if (iRet >= 200 && iRet < 400) {
						if (iRet >= 300)
							Log.w(CoreConfig.TAG_APP, TAG + "getStatusCode: " + iRet);
						else
							Log.i(CoreConfig.TAG_APP, TAG + "getStatusCode: " + iRet);
					} else {
						Log.i(CoreConfig.TAG_APP, TAG + "getStatusCode: " + iRet);
					}
				}
				return iRet;
			} catch (IOException e) {
				Log.e(CoreConfig.TAG_APP, TAG + "getStatusCode", e);
				return 0;
			}
		}
		
		@Override
		public InputStream getContent() {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getContent");
			try {
				return new BufferedInputStream(mUrlConnection.getInputStream());
			} catch (IOException e) {
				// fall back to the error stream
				return new BufferedInputStream(mUrlConnection.getErrorStream());
			}
		}

		@Override
		public void close() {
			if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "close");
			try {
				mUrlConnection.disconnect();
			} catch (Exception e) {
				Log.e(CoreConfig.TAG_APP, TAG + "close", e);
			}
		}

		@Override
		public Map<String, String> getResponseHeaders() {
			Map<String, String> mapReturn = new HashMap<String, String>();
			try {
				Map<String,List<String>> lHeaders = mUrlConnection.getHeaderFields();
				if (lHeaders!=null) {
					// The indexes walk the fields in order. The loop runs until no field is left
					// at the next index.
					for (int i=0;mUrlConnection.getHeaderField(i)!=null;i++) {
						mapReturn.put(mUrlConnection.getHeaderFieldKey(i), mUrlConnection.getHeaderField(i));
					}
				}
				return mapReturn;
			} catch (Exception e) {
				Log.e(CoreConfig.TAG_APP, TAG + "getResponseHeaders", e);
			}
			return null;
		}

	}
	
}
