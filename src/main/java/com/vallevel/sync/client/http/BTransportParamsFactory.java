package com.vallevel.sync.client.http;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;

/**
 * Creates the transport parameters of the sync connection: the class named in the configuration
 * (a BBasicTransportParams subclass with a no-argument constructor), else BBasicTransportParams.
 */
public class BTransportParamsFactory
{
	public static BBasicTransportParams create()
	{
		return new BBasicTransportParams();
	}

	public static BBasicTransportParams create(String className)
	{
		if (!TextUtils.isEmpty(className))
		{
			try
			{
				return (BBasicTransportParams) Class.forName(className).newInstance();
			}
			catch (Exception e)
			{
				Log.e(CoreConfig.TAG_APP, "SYNC - transport params class " + className, e);
			}
		}
		return new BBasicTransportParams();
	}
}
