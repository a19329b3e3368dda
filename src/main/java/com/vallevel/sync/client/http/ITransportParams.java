package com.vallevel.sync.client.http;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

import java.util.Map;

/**
 * Settings and hooks of the HTTP transport of a sync: timeouts, sizes, headers, cookies and
 * authentication.
 */
public interface ITransportParams
{
	String getContentType();

	int getConnectionTimeout();

	int getConnectionTimeoutWifi();

	int getSocketTimeout();

	int getConnectionRetries();

	int getRetryDelay();

	boolean allowRetryNow(Context context, DefaultHttpClient client);

	Map<String, String> getHeaders();

	String getUserAgent();

	int getMaxSize();

	int getMaxSizeWifi();

	int getMaxSizeMultiMediaWifi();

	boolean isProxyManagementEnabled();

	boolean isCompressionEnabled();

	boolean allowsEmptyResponse();

	boolean getForcePOST();

	boolean getForcePUT();

	boolean requireResponseHeaders();

	void setResponseHeaders(Map<String, String> headers);

	boolean areCookiesEnabled();

	boolean hasExternalCookies();

	String logCookies();

	void setupRequest(Context context, String url);

	void setupResponse(Context context, DefaultHttpClient client, int responseCode);

	void setupAuthentication(Context context, DefaultHttpClient client);

	void setCookiesClient(Context context, DefaultHttpClient client);
}
