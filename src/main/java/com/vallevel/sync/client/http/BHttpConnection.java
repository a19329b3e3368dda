/*
 * Sends HTTP requests for the sync client through an Apache DefaultHttpClient that initConnection
 * builds, so initConnection must run before send, which uses _Client and _registry. Each send
 * chooses PUT, GET or POST from the transport params and the payload, registers a scheme for the
 * URI's port, runs the request, and turns a non-2xx status into a BHttpException carrying a
 * numeric code. Otherwise it reads the body into a buffer through readResponse or keeps it as a
 * stream. The instance is also the client's response interceptor and redirect handler: redirects
 * are never followed, and process() stores the Location value that send turns into an
 * HttpRedirectException. With packet logging on, request and response bodies go to numbered files
 * whose counter is kept in shared preferences.
 */
package com.vallevel.sync.client.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.tools.SharedPreferencesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * Implementation of the BAbstractHttpConnection used by an application <br>
 * <br>
 * Uses DefaultHTTPClient class from the standard android SDK.
 **/
public class BHttpConnection extends BAbstractHttpConnection implements HttpResponseInterceptor, RedirectHandler{

/**
 * global enablers
 */
	private final static boolean LOCAL_DEBUG = (false & CoreConfig.DEBUG);
	private final static String TAG = "HTTP SYNC - ";
	
	/**
	 * getFile builds log paths as folder/prefix_NNN.wbxml under the app's external files
	 * directory, so client and server files for one exchange differ only by prefix.
	 */
	public static final String LOGS_CLIENT_FILE_PREFIX = "logClient";
	public static final String LOGS_SERVER_FILE_PREFIX = "logServeur";
	public static final String HTTP_PACKETS_LOGS_FOLDER = "http_packets_logs";
	private SharedPreferencesManager _sharedPreferencesManager = null;
	/**
	 * Preferences file that holds the persistent packet counter, so log numbering continues across
	 * instances.
	 */
	private static String PREFS_FILE_NAME = "bHttpconnectionSettings";
	private static final String PREFS_HTTP_PACKET_COUNTER = "httppacketcounter";

	private static final String REDIRECT_HEADER = "Location";

	protected DefaultHttpClient _Client;
	private HttpRequestBase _nativeRequest;
	/**
	 * Body buffer: starts as the constructor's array and is replaced by setWritableBuffer(true,
	 * ...).
	 */
	private byte[] _response;
	/**
	 * Receives the body of a failed response through setWritableBuffer(false, ...), and send puts
	 * it into the exception text.
	 */
	private byte[] _error;
	SchemeRegistry _registry;
	/**
	 * Set only when send runs with readBody false; it holds the response content, possibly
	 * uncompressed.
	 */
	private InputStream _responseStream;
	/**
	 * Number of the last logged request, reused by logPacket so the server file gets the same
	 * number as the client file.
	 */
	private int _packetCounter;
	/**
	 * Filled by process() when a 301, 302 or 307 response carries a Location header.
	 */
	private String mRedirectUrl;
	
	private int _offset, _size, _packageCount, _packagePos;

/**
 * The constructor
 * 
 * @param response the response buffer
 */	
public BHttpConnection(Context context, byte[] response, ITransportParams params) {
	super(context, params);
	_sharedPreferencesManager = new SharedPreferencesManager(_context, PREFS_FILE_NAME);
	_response = response;
	_context = context;	
}

@Override
public void initConnection() {
	super.initConnection();
	HttpParams params = new BasicHttpParams();	
	// A proxy is used only when off Wi-Fi (or with no context, where short-circuiting skips
	// isWifi) and proxy management is enabled.
	if ((_context == null || !isWifi()) && isProxyManagementEnabled()) {
		String proxyHost = Proxy.getDefaultHost();
		int proxyPort = Proxy.getDefaultPort();
		// Android reports no proxy as an empty host or a port of -1, so both are checked before a
		// route is set.
		if (!TextUtils.isEmpty(proxyHost) && proxyPort > 0) {
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.TAG_APP, "SYNC - BHttpConnection use proxy : "
					+ proxyHost + " proxy port " + proxyPort);
			}
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(
					proxyHost, proxyPort));
		}
	}
	// The connection timeout comes from the transport params when present; the read timeout is
	// always getSocketTimeout().
	int timeout = (_httpParams != null) ? 
			_httpParams.getConnectionTimeout() : getSocketTimeout().intValue();
	HttpConnectionParams.setConnectionTimeout(params, timeout);
	timeout = getSocketTimeout().intValue();
	HttpConnectionParams.setSoTimeout(params, timeout);
	
	HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	HttpProtocolParams.setContentCharset(params, "UTF-8");
	
	// Disables Nagle batching, and turns off Expect: 100-continue so a POST body is sent without
	// waiting for an interim reply.
	params.setParameter("http.tcp.nodelay", true);
	params.setBooleanParameter("http.protocol.expect-continue", false);
	
	// The registry starts empty; send registers the scheme and port for each request before
	// executing it.
	_registry = new SchemeRegistry();
	ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(params, _registry);

	_Client = new DefaultHttpClient(connectionManager, params);
}

protected DefaultHttpClient getClient() {
	return _Client;
}
    
public byte[] getResult() {
    return _response;
}

public InputStream getResultAsStream() {
    return _responseStream;
}

@Override
protected void closeHttpConnection() {
    // Aborts only a request still in flight; send clears _nativeRequest in its finally block.
    if (_nativeRequest != null) {
        _nativeRequest.abort();
    }
}

@Override
protected void addHTTPHeaderField(String name, String value) {
	if (LOCAL_DEBUG)
		Log.d(CoreConfig.TAG_APP, "SYNC - addHTTPHeaderField: HTTP Header Field: " + name + ":" + value);
	// Works only while send has a request object, that is between its creation and execution,
	// which is when setHTTPHeaderFields runs.
	_nativeRequest.setHeader(name, value);
}

/**
 * Sends the data to the server using http or https.
 *
 * @param server is the address we want to go to
 * @param data is the wbxml data to send
 * @param readBody defines if the body is read
 * @return number of bytes received if readBody is true, 0 otherwise
 */
protected int send(String server, byte[] data, boolean readBody) throws BHttpException {
	int bytesRead = 0;
	try {
		// _stop is checked before and after the network call; either way 0 is returned and nothing
		// is read.
		if (_stop)
			return 0;
		InputStream nativeResponse = null;
		String content = "";
		int lengthSent = 0;
		if (data != null && data.length > 0) {
			lengthSent = data.length;
			// This code is here in order to keep packets traces. We'll catch errors here, this operation is not crucial.
			if (CoreConfig.LOG_HTTP_PACKETS) {
				try {
					// A new number is taken only for a non-empty payload with logging on. An
					// IOException is only logged, so logging never fails a request.
					_packetCounter = getNextPacketCounter();
					final File localRep = new File(_context.getExternalFilesDir(null).getAbsolutePath(), HTTP_PACKETS_LOGS_FOLDER);
					if (!localRep.exists())
						localRep.mkdir();
					if (LOCAL_DEBUG)
						Log.d(CoreConfig.TAG_APP, "SYNC - BHttpConnection.send(): logging client request "+_packetCounter);
					FileOutputStream out = new FileOutputStream(getFile(LOGS_CLIENT_FILE_PREFIX, _packetCounter));
					out.write(data);
					out.close();
				} catch (IOException e) {
					Log.e(CoreConfig.TAG_APP, "", e);
				}
			}
		}
		// forcePUT wins; with no body and no forcePOST it is a GET; anything else is a POST. For
		// example empty data with forcePOST gives a POST with no entity, since lengthSent stays 0.
		if (_httpParams != null && _httpParams.getForcePUT()) {
				_nativeRequest = new HttpPut(server);
		} else if ((lengthSent <= 0) &&
				(_httpParams == null || !_httpParams.getForcePOST())) {
			_nativeRequest = new HttpGet(server);
			lengthSent = 0;
		} else {
			_nativeRequest = new HttpPost(server);
		}
		// Sets the read timeout on the request itself, so a subclass timeout applies per call.
		_nativeRequest.getParams().setParameter("http.socket.timeout", getSocketTimeout());
		
		// HTTP Headers
		setHTTPHeaderFields(lengthSent);
		// Adds to the running total of bytes sent, which stays unchanged for a GET.
		_sizeSent += lengthSent;

		// The cast holds because lengthSent is positive only when the branch above created a PUT
		// or POST.
		if (lengthSent > 0)
			 ((HttpEntityEnclosingRequestBase) _nativeRequest).setEntity(new ByteArrayEntity(data));

		HttpResponse response = null;
		try
		{
			// Sets response interceptor : this enables us to log headers and
			// content even if http status fails
			boolean foundInterceptor = false;
			// The client keeps its interceptors across calls, so this scan stops the same instance
			// from being added again on each send.
			for (int i = 0; i < _Client.getResponseInterceptorCount(); i++)
			{
				if (_Client.getResponseInterceptor(i) == this)
				{
					foundInterceptor = true;
				}
			}
			if (!foundInterceptor)
			{
				_Client.addResponseInterceptor(this);
			}

			// With this handler isRedirectRequested returns false, so the client hands back the
			// 3xx response unchanged.
			_Client.setRedirectHandler(this);

			final URI uri = _nativeRequest.getURI();	
			if(LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG + "Send url " + uri);
			// Make HTTP request
			int port = uri.getPort();
			final String scheme = uri.getScheme();
			final boolean https = scheme.equalsIgnoreCase("https");
			if(https) {
				if (port == -1)
					port = 443;
				_registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), port));
				_registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));
				if(LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG+ "send scheme & port => "+ scheme +" : "+port);
				final HttpHost host = new HttpHost(uri.getHost(), port, scheme);
				// For https the target host is given explicitly with the resolved port and scheme;
				// plain http runs from the request URI.
				response = _Client.execute(host, _nativeRequest);
			} else {
				if (port == -1) 
					port = 80;
				_registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));
				response = _Client.execute(_nativeRequest);
			}
		} catch (final SSLException e) {
			Log.e(CoreConfig.TAG_APP, TAG + "send() SSLException.", e);
			throw new SyncException(28, e.toString());
		} catch (final Exception e) {
			Log.e(CoreConfig.TAG_APP, TAG + "send() Exception.", e);
			if (!TextUtils.isEmpty(e.getMessage()) &&
					e.getMessage().contains("Read timed out")) {
				throw new BHttpException(30, e
						.toString());
			} else {
				throw new BHttpException(16, e
						.toString());
			}
		}

		if (_stop)
			return 0;

		// With no status line, responseCode stays -1 and the response is treated as a success.
		StatusLine statusLine = response.getStatusLine();
		final HttpEntity entity = response.getEntity();
		final Header encodingHeader = entity.getContentEncoding();
		final String contentEncoding = encodingHeader != null ? 
				encodingHeader.getValue() : null;
		// The server's optional "contentSize" header is passed to readResponse as the announced
		// size.
		Header contentSizeHeader = response.getFirstHeader("contentSize");
		String contentSizeAnnounce = (null == contentSizeHeader) ? 
				null : contentSizeHeader.getValue();

		int responseCode = -1;
		if (statusLine != null) {
			responseCode = statusLine.getStatusCode();
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG + "Response code has been get = " + responseCode);
			if (_httpParams != null) {
				// setupResponse runs for every status, before any error mapping, and response
				// headers are copied only when params ask for them or cookies are on.
				_httpParams.setupResponse(getContext(), getClient(), responseCode);
				if (_httpParams.requireResponseHeaders() || 
						_httpParams.areCookiesEnabled()) {
					setResponseHTTPHeaderFields(response);
				}
			}
			if (responseCode < 200 || responseCode >= 300) {
				// Failure bodies are read with forResponse false, so they land in _error and not
				// in the response buffer.
				nativeResponse = entity.getContent();
				int contentLength = (int) entity.getContentLength();
				readResponse(nativeResponse, contentLength, 
						contentSizeAnnounce, contentEncoding, false);
				_nativeRequest.abort();
				_nativeRequest = null;
				// With no error body, content stays the empty string in the messages below.
				if (_error != null) {
					content = new String(_error);
				}
				// Get redirect code & throw exception if it is the case.
				if (mRedirectUrl != null &&
						(responseCode == 307 || responseCode == 302 || responseCode == 301))
					throw new HttpRedirectException(24, mRedirectUrl);
				// The redirect case needs both a 301/302/307 status and a stored Location; a 302
				// without one ends in the generic code 16. 401 maps to 25, 403 to 26, 412 to 29,
				// 500/502/503/504 to 27, and any other status to 16.
				if (responseCode == 401)
					throw new BHttpException(
							25,
							responseCode, "Bad credentials (401)", content);
				else if (responseCode == 403)
					throw new BHttpException(26,
							responseCode, "Forbidden (403)");
				else if (responseCode == 412)
					throw new BHttpException(29, "PRECONDITION_FAILED (412)");
				else if (responseCode == 500 || responseCode == 502
						|| responseCode == 503 || responseCode == 504) {
					throw new BHttpException(27, responseCode, "Forbidden (500, 502, 503, 504), content=" + content);
				}
				else
					throw new BHttpException(
							16, responseCode,
							"Commnunication error: " + responseCode
							+ ", content=" + content);
			}
		}

		// Reached only with a 2xx status or a missing status line.
		onRequestSuccess(); // ONLY HERE an OK is sent to the ListenerSync
		// readBody true fills the response buffer and returns the count; false keeps a stream and
		// leaves the return value at 0.
		if (readBody) {
			nativeResponse = entity.getContent();
			bytesRead = readResponse(nativeResponse, (int)entity.getContentLength(), contentSizeAnnounce, contentEncoding, true);
			if (CoreConfig.DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG+"RECEIVE - retcode : " + responseCode
					+ " size :" + bytesRead);
		} else {
			_responseStream = uncompressResponseIfNeeded(entity.getContent(), contentEncoding);		
		}
	} catch (final BHttpException e) {
		throw e;
	} catch (final IOException e) {
		Log.e(CoreConfig.TAG_APP, TAG + "IOException", e);
		// I/O failures while reading the body map to code 23.
		throw new BHttpException(23, e
				.toString());
	} catch (final Exception e) {
		Log.e(CoreConfig.TAG_APP, TAG + "UnknownException.", e);
		throw new BHttpException(16, e
				.toString());
	} finally {
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "BHttpConnection.send(): bytesRead = "+bytesRead);
		_nativeRequest = null;
	}
	return bytesRead;
}

/**
 * Only the response side exposes a buffer; the error side gets null.
 */
protected byte[] getReadableBuffer(boolean forResponse) {
	if (forResponse) {
		return _response;
	} else {
		return null;
	}
}

protected void setWritableBuffer(boolean forResponse, byte[] buffer) {
	if (forResponse) {
		_response = buffer;
	} else {
		_error = buffer;
	}
}

private int getNextPacketCounter() {
	// The count starts at 1 and is committed before it is returned, so each logged request gets a
	// new number even after a restart.
	int packetCounter = _sharedPreferencesManager.getInt(PREFS_HTTP_PACKET_COUNTER, 1);
	_sharedPreferencesManager
	.putInt(PREFS_HTTP_PACKET_COUNTER, packetCounter + 1);
	_sharedPreferencesManager.commit();
	return packetCounter;
}

private File getFile(String prefix, int packetCounter) {
	// WBXML
	String numberStr = String.format("%1$03d", packetCounter);
	File file = new File(_context.getExternalFilesDir(null).getAbsolutePath(), 
			HTTP_PACKETS_LOGS_FOLDER+"/"+prefix+"_"+numberStr+".wbxml");
	return file;
}

protected int getOffset() {
	return _offset;
}

protected int getSize() {
	return _size;
}

protected int getPacketCount() {
	return _packageCount;
}

protected int getPacketPos() {
	return _packagePos;
}

public static void removeAllCookies(Context context) {
	// Cookies are cleared through a new client, so no connection instance is needed.
	new BCookiesManager().removeAllCookies(context, new DefaultHttpClient());
}

/** 
 * This method is executed only in case of a 3xx HTTP Redirection status.
 * Redirects are not followed; the location is read in process().
 **/
public URI getLocationURI(HttpResponse response, HttpContext context)
throws org.apache.http.ProtocolException {
	if(LOCAL_DEBUG)
		Log.d(CoreConfig.TAG_APP, "SYNC - BHttpConnection getLocationURI return null");
	// Never used, because isRedirectRequested always returns false.
	return null;
}

public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
	if(LOCAL_DEBUG)
		Log.d(CoreConfig.TAG_APP, "SYNC - BHttpConnection isRedirectRequested return false");
	return false;
}

/**
 * The client calls this for every response before send checks the status, which is how a redirect
 * target is known in time.
 */
public void process(HttpResponse response, HttpContext context) {
	if(LOCAL_DEBUG)
		Log.d(CoreConfig.TAG_APP, "SYNC - BHttpConnection process response");
	int responseCode = response.getStatusLine().getStatusCode();
	// Checks if redirect code
	if(responseCode == 307
		|| responseCode == 302
		|| responseCode == 301) {
		if(LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, "SYNC - BHttpConnection process redirect response");
		// Get redirect uri
		Header location = response
		.getFirstHeader(REDIRECT_HEADER);
		if (location != null) {
			mRedirectUrl = location.getValue();
			if(LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP, "SYNC - BHttpConnection process redirect url is "+ mRedirectUrl);
		}
	}
}

/**
 * Called by send only when _httpParams is non-null. Repeated header names keep the last value in
 * the map.
 */
protected void setResponseHTTPHeaderFields(HttpResponse response){
	Header[] headers = response.getAllHeaders();
	if(headers != null && headers.length > 0){
		Map<String, String> httpHeaders = new HashMap<String, String>();
		for(Header header: headers)
			httpHeaders.put(header.getName(), header.getValue());
		_httpParams.setResponseHeaders(httpHeaders);
	}
}

@Override
protected void logPacket(int size, byte[] data) {
	try {
		// Writes the first size bytes under the current _packetCounter, pairing with the client
		// file from the same send.
		FileOutputStream out = new FileOutputStream(getFile(LOGS_SERVER_FILE_PREFIX, _packetCounter));
		out.write(data, 0, size);
		out.close();
	} catch (IOException e) {
		Log.e(CoreConfig.TAG_APP, "", e);
	}
}

/**
 * False when there is no connectivity service or no active network.
 */
private boolean isWifi() {
	final ConnectivityManager connManager = (ConnectivityManager) 
			_context.getSystemService(Context.CONNECTIVITY_SERVICE);
	if (connManager != null) {
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		if(netInfo != null && 
				netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
	}
	return false;
}

}
