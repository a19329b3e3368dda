/*
 * Holds the per-connection transport settings that BAbstractHttpConnection reads: timeouts, retry
 * count and delay, extra headers, content type, compression, size limits, credentials and cookie
 * flags. Cookies live in a BCookiesManager and move through hooks: setupRequest loads them before
 * each attempt, setCookiesClient puts them on the HTTP client, and setupResponse copies them back
 * from the client and saves them. setupAuthentication applies credentials either to the client or
 * to the header map according to the authentication mode. allowRetryNow always returns false.
 */
package com.vallevel.sync.client.http;

import android.content.Context;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.Base64;
import com.vallevel.tools.device.DeviceTools;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class BBasicTransportParams implements ITransportParams
{
   private static final String TAG = "BBasicTransportParams - ";   
   /**
    * ANDed with false, so the debug logging in this class stays off.
    */
   protected static boolean LOCAL_DEBUG = CoreConfig.DEBUG & false;
   
   BCookiesManager            _cookiesManager             = new BCookiesManager();
   private boolean            _cookiesEnabled             = false;
   private boolean            _hasExternalCookies         = false;
   /**
    * Extra attempts sendRequest allows for ordinary failures; the default 0 means a single send.
    */
   private int                _connectionRetries          = 0;
   /**
    * Sent as extra request headers; Basic authentication also writes its Authorization entry here,
    * and that entry remains in the map for later requests.
    */
   private Map<String,String> _headers                    = new HashMap<String,String>();
   private int                _maxSize                    = -1;
   private int                _maxSizeWifi                = -1;
   private int                _maxSizeMultiMediaWifi                = -1;
   private int                _retryDelay                 = 0;
   private String             _userAgent                  = "";
   private boolean            _proxyManagementEnabled     = false;
   private int                _connectionTimeout          = 30000; // in ms : 30s 
   private int                _connectionTimeoutWifi          = 30000; // in ms : 30s 
   private int                _socketTimeout              = 60000; // in ms : 1mn
   private String             _contentType                = null;
   private boolean            _allowEmptyResponse         = false;
   private boolean            _forcePOST                  = false;
   private boolean            _forcePUT					= false;
   private boolean            _requireResponseHeaders     = false;
   private int                _transportType              = 0; 
   private String             _login                      = null;
   private String             _password                   = null;
   private String             _realm                      = null;
   private int                _nMaxAuthAttempts           = -1;
   private int                _authenticationMode         = 0;
   private boolean            _compression                = false;
   /**
    * Null until setResponseHeaders is called.
    */
   private Map<String,String> _replyHeaders               = null;
   /**
    * -1 until setupResponse records a status; setupRequest resets it before each attempt, so a
    * failed attempt cannot report an earlier attempt's code.
    */
   private int                _responseCode               = -1;

   public static String getUserAgent(String browserId)
   {
      // Static and delegating to DeviceTools, so it leaves _userAgent unchanged.
      return DeviceTools.getUserAgent(browserId);
   }
   
   public void setCookiesEnabled(boolean on)
   {
      _cookiesEnabled = on;
   }

   public void setConnectionRetries(int retries)
   {
      _connectionRetries = retries;
   }

   public void setHeaders(Map<String,String> headers)
   {
      // Stores the given map itself, so a later Basic Authorization entry is put into the caller's
      // map; a null map makes getHeaders return null, which setHTTPHeaderFields skips.
      _headers = headers;
   }

   public void setMaxSize(int maxSize)
   {
      _maxSize = maxSize;
   }
   
   public void setMaxSizeWifi(int maxSizeWifi)
   {
      _maxSizeWifi = maxSizeWifi;
   }
   
   public void setMaxSizeMultiMediaWifi(int maxSizeMultiMediaWifi)
   {
      _maxSizeMultiMediaWifi = maxSizeMultiMediaWifi;
   }
   
   public void setRetryDelay(int retryDelay)
   {
      _retryDelay = retryDelay;
   }

   public void setUserAgent(String userAgent)
   {
      _userAgent = userAgent;
   }

   public void setProxyManagementEnabled(boolean on)
   {
      _proxyManagementEnabled = on;
   }

   public void setConnectionTimeout(int connectionTimeout)
   {
      _connectionTimeout = connectionTimeout;
   }

   public void setConnectionTimeoutWifi(int connectionTimeoutWifi)
   {
      _connectionTimeoutWifi = connectionTimeoutWifi;
   }
   
   public void setSocketTimeout(int socketTimeout)
   {
      _socketTimeout = socketTimeout;
   }

   public void setContentType(String contentType)
   {
      _contentType = contentType;
   }

   public String getContentType()
   {
      return _contentType;
   }

   public int getConnectionTimeout()
   {
      return _connectionTimeout;
   }

   public int getConnectionTimeoutWifi()
   {
      return _connectionTimeoutWifi;
   }
   
   public int getSocketTimeout()
   {
      return _socketTimeout;
   }

   public boolean areCookiesEnabled()
   {
      return _cookiesEnabled;
   }

   public int getConnectionRetries()
   {
      return _connectionRetries;
   }

   public Map<String,String> getHeaders()
   {
      return _headers;
   }

   public int getMaxSize()
   {
      return _maxSize;
   }

   public int getMaxSizeWifi()
   {
      return _maxSizeWifi;
   }
   public int getMaxSizeMultiMediaWifi()
   {
      return _maxSizeMultiMediaWifi;
   }
   
   public int getRetryDelay()
   {
      return _retryDelay;
   }

   public String getUserAgent()
   {
      return _userAgent;
   }

   public boolean isProxyManagementEnabled()
   {
      return _proxyManagementEnabled;
   }

   public boolean allowsEmptyResponse()
   {
      return _allowEmptyResponse;
   }

   public void setAllowEmptyResponse(boolean allowEmptyResponse)
   {
      _allowEmptyResponse = allowEmptyResponse;
   }

   public void setResponseHeaders(Map<String, String> headers)
   {
      _replyHeaders = headers;
   }
   
   public Map<String, String> getResponseHeaders()
   {
      return _replyHeaders;
   }
   
   public int getResponseCode()
   {
      return _responseCode;
   }
   
   public void forcePOST()
   {
	   // One-way: no method in this class clears the flag again.
	   _forcePOST=true;
   }
   
   public boolean getForcePOST()
   {
	   return _forcePOST;
   }
   
   public void forcePUT()
   {
	   // One-way as well; forcePOST and forcePUT can both end up true.
	   _forcePUT=true;
   }
   
   public boolean getForcePUT()
   {
	   return _forcePUT;
   }
   
   public void requireResponseHeaders(boolean required)
   {
      _requireResponseHeaders = required;
   }
   
   public boolean requireResponseHeaders()
   {
      return _requireResponseHeaders;
   }
   
   public int transportType()
   {
      return _transportType;
   }

   public void transportType(int intType)
   {
      _transportType = intType;
   }
   
   public void setLogin(String login)
   {
      _login = login;
   }
   
   public void setPassword(String password)
   {
      _password = password;      
   }

   public void setRealm(String realm)
   {
      _realm = realm;      
   }

   // cookies
   public void loadCookies(Context context)
   {
      _cookiesManager.deserializeCookies(context);
   }

   public void saveCookies(Context context)
   {
      _cookiesManager.serializeCookies(context);
   }

   public boolean hasCookie(String cookieName)
   {
      return _cookiesManager.hasCookie(cookieName);
   }

   public void removeAllCookies(Context context)
   {
      _cookiesManager.removeAllCookies(context, null);
   }
   
   public void setupRequest(Context context, String url)
   {
      _responseCode  = -1; // resetted
      // Cookies load for external cookies as well, whereas setupResponse saves them only when
      // cookies are enabled.
      if (areCookiesEnabled() || hasExternalCookies())
         loadCookies(context);
   }

   public void setupResponse(Context context, DefaultHttpClient client, int responseCode)
   {
      _responseCode  = responseCode;
      if (areCookiesEnabled())
      {
         if (LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, TAG+"setupResponse(): saving cookies");
         
         // Copies the client's cookies into the manager before serializing, so cookies set by this
         // response are kept for the next setupRequest.
         _cookiesManager.getCookiesClient(context, client);
         saveCookies(context);
      }
   }
   
   public void setupAuthentication(Context context, DefaultHttpClient client)
   {
      switch (_authenticationMode)
      {
         case 2: // digest
            // All three of login, password and realm must be non-null; the credentials then apply
            // to any host and port but only to that realm.
            if ((_login != null) && (_password != null) && (_realm != null))
            {
               AuthScope scope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, _realm);
               UsernamePasswordCredentials credential = new UsernamePasswordCredentials(_login, _password);
               client.getCredentialsProvider().setCredentials(scope, credential);
            }
            else if (LOCAL_DEBUG)
               Log.d(CoreConfig.TAG_APP, TAG+"setupAuthentication() - Digest: no credentials to send.");               
            break;

         case 1: // basic
            // TODO: check storage of a BasicHttpContext() 
            String b64 = getBasicAuthentication();
            // Example: login a and password b give the header Authorization: Basic YTpi.
            if (b64!=null)
               _headers.put("Authorization", "Basic " + b64);
            else if (LOCAL_DEBUG)
               Log.d(CoreConfig.TAG_APP, TAG+"setupAuthentication() - Basic: no credentials to send.");               
            break;

         default:
            // nothing to do
      }
   }

   public void setCookiesClient(Context context, DefaultHttpClient client)
   {
      _cookiesManager.setCookiesClient(context, client);
   }

   public int getMaxAuthAttempts()
   {
      return _nMaxAuthAttempts;
   }
   
   public void setMaxAuthAttempts(int max)
   {
      _nMaxAuthAttempts = max;
   }
   
   public void setAuthenticationMode(int theMode)
   {
      _authenticationMode = theMode;
   }

   /**
    * Returns Base64 of login:password, encoded with the platform default charset, or null if
    * either part is null or empty.
    */
   protected String getBasicAuthentication()
   {
      String b64 = null;
      if (_login != null && _login.length() > 0 && _password != null && _password.length() > 0)
      {
         b64 = new String(Base64.encodeBase64((_login + ":" + _password).getBytes()));
      }
      return b64;
   }
   
   public boolean isCompressionEnabled()
   {
      return _compression;
   }

   public void setCompressionEnabled(boolean enable)
   {
      _compression = enable;
   }
   
   public boolean hasExternalCookies()
   {
      return _hasExternalCookies;
   }

   public void setHasExternalCookies(boolean hasExternalCookies)
   {
      this._hasExternalCookies = hasExternalCookies;
   }

   public String logCookies()
   {
       String msg = "";
	   // Outside debug builds, returns an empty string, so the send log gains nothing; otherwise
	   // each cookie appends a fragment with a leading space.
	   if (CoreConfig.DEBUG && _cookiesManager != null) {
		   Map<String, Cookie> cookies = _cookiesManager.getCookies();
		   if (cookies != null) {
			   for (Cookie c : cookies.values()) {
				   msg += " cookie: name " + c.getName() + " value " + c.getValue();
			   }
		   }
	   }
	   return msg;
   }

/**
 * Always false, so sendRequest rethrows its exception codes 25 and 26 instead of retrying them.
 */
public boolean allowRetryNow(Context theContext, DefaultHttpClient client)
{
	return false;
}

}
