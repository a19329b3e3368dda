/*
 * Carries the Android context, server and app id that CountlyImplementation.initialise needs,
 * which rejects any configuration not of this type.
 */
package com.minonia.android.instrumentation.countly;

import android.content.Context;

import com.minonia.android.instrumentation.IConfiguration;

public class CountlyConfiguration implements IConfiguration {

	private final String server;
	private final String appId;
	private final Context context;

	/**
	 * 
	 * @param context
	 * @param server
	 * @param appId
	 */
	public CountlyConfiguration(Context context, String server, String appId) {
		this.context = context;
		this.server = server;
		this.appId = appId;
	}

	/**
	 * 
	 * @param context
	 * @param conf   server + "," + app key
	 */
	public CountlyConfiguration(Context context, String conf) {
		this.context = context;
		// Example: "host,key" gives server "host" and appId "key"; without a comma appId is null,
		// and an empty conf yields null for both.
		String servAPP[] = conf.split(",");
		server = conf.length() > 0 ? servAPP[0] : null;
		appId = servAPP.length > 1 ? servAPP[1] : null;
	}

	public Context getContext() {
		return context;
	}

	public String getAppId() {
		return appId;
	}

	public String getServer() {
		return server;
	}

}
