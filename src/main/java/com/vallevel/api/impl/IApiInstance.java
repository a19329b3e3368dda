package com.vallevel.api.impl;

import android.content.Context;

import com.vallevel.api.ApiInstanceKey;

/**
 * An API launcher class that a service component names; DefaultApiLauncher creates it when it
 * binds to the device service.
 */
public interface IApiInstance
{
	void init(Context context, int accountResId);

	ApiInstanceKey getApiInstanceKey();
}
