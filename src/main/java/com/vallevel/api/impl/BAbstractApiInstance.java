/*
 * Listens for service start and stop events and passes them on to the service observers registered
 * with it. Registering or unregistering null is rejected with an ApiException carrying
 * INVALID_PARAMETER. When the service stops, the registered observers are told first and the
 * subclass's close runs after that.
 */
package com.vallevel.api.impl;

import android.content.Context;
import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.api.sync.launcher.ServiceObserver;
import com.vallevel.app.CoreConfig;

public abstract class BAbstractApiInstance implements IApiInstance, ServiceObserver
{
	private final static boolean LOCAL_DEBUG = DefaultApiLauncher.LOCAL_DEBUG;

	private static final String TAG = "BAbstractApiInstance - ";

	public static final String ACTION_SEND_API_EVENT = "send_api_event";

	protected Context _context;
	protected ServiceObserverList _serviceObserverList;

	public BAbstractApiInstance()
	{
		// Created in the constructor so registration and service callbacks can use the list as
		// soon as the instance exists.
		_serviceObserverList = new ServiceObserverList();

		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, "BAbstractApiInstance");
	}

	@Override
	public void onServiceStopped()
	{
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "onServiceStopped");

		_serviceObserverList.notifyServiceStoppedObservers();

		// close runs only after every registered stop observer has been notified.
		close();
	}

	@Override
	public void onServiceStarted()
	{
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "onServiceStarted");

		_serviceObserverList.notifyServiceStartedObservers();
	}

	public void registerServiceObserver(ServiceObserver observer) throws ApiException
	{
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "registerServiceObserver");

		if (observer != null)
		{
			_serviceObserverList.registerServiceObserver(observer);
		}
		else
		{
			throw new ApiException(ApiException.INVALID_PARAMETER);
		}
	}

	public void unregisterServiceObserver(ServiceObserver observer) throws ApiException
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "unregisterServiceObserver");
		}
		if (observer == null)
		{
			throw new ApiException(ApiException.INVALID_PARAMETER);
		}
		_serviceObserverList.unregisterServiceObserver(observer);
	}

	/**
	 * Subclass hook, called once per onServiceStopped after the observers have been notified.
	 */
	protected abstract void close();

}
