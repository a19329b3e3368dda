package com.vallevel.api.impl;

import android.util.Log;

import com.vallevel.api.sync.launcher.ServiceObserver;
import com.vallevel.app.CoreConfig;

import java.util.Map;

/**
 * Observer list 
 */
public class ServiceObserverList extends AbstractObserverList
{
	private static final String TAG = "ServiceObserverList - ";
	private static final boolean LOCAL_DEBUG = DefaultApiLauncher.LOCAL_DEBUG;

	/**
	 * Flag to notify if the service is started
	 */
	public boolean _bServiceStarted = false;

	//Service state
	private enum ServiceState
	{
		SERVICE_STATE_STARTED,
		SERVICE_STATE_STOPPED,

	}

	/**
	 * Register service observer
	 * @param a_ServiceObserver : the {@link ServiceObserver}
	 */
	public void registerServiceObserver(ServiceObserver a_ServiceObserver)
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "registerServiceObserver");
		}

		//if observer is not null
		if (a_ServiceObserver != null)
		{
			//add observer
			this.add(a_ServiceObserver);

			//if the service has been started already the observer must be notified
			if (_bServiceStarted == true)
			{
				a_ServiceObserver.onServiceStarted();
			}
		}

	}

	/**
	 * Unregister service observer
	 * @param a_ServiceObserver : the {@link ServiceObserver}
	 */
	public void unregisterServiceObserver(ServiceObserver a_ServiceObserver)
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "unregisterServiceObserver");
		}

		//if observer is not null
		if (a_ServiceObserver != null)
		{
			//Remove observer from the list
			this.remove(a_ServiceObserver);
		}
	}

	/**
	 * Notify all only {@link ServiceObserver}
	 */
	public void notifyServiceStartedObservers()
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "notifyServiceStartedObservers");
		}

		// The flag is set before the notification pass, so an observer that registers from inside
		// its own callback is told at once.
		_bServiceStarted = true;
		this.notifyObservers(ServiceState.SERVICE_STATE_STARTED, null);
	}

	/**
	 * Notify all only {@link ServiceObserver}
	 */
	public void notifyServiceStoppedObservers()
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "notifyServiceStoppedObservers");
		}

		_bServiceStarted = false;
		this.notifyObservers(ServiceState.SERVICE_STATE_STOPPED, null);
	}

	@Override
	public void notify(Object a_Observer, Object a_State, Map<? extends Object, Object> a_Values)
	{
		if (a_Observer != null)
		{
			if (a_Observer instanceof ServiceObserver)
			{
				if (a_State != null)
				{
					// The state must be a ServiceState value; any other type throws
					// ClassCastException out of notify.
					switch ((ServiceState) a_State)
					{
					case SERVICE_STATE_STARTED:
						((ServiceObserver) a_Observer).onServiceStarted();
						break;
					case SERVICE_STATE_STOPPED:
						((ServiceObserver) a_Observer).onServiceStopped();
						break;
					}
				}
				else
				{
					// Reached only when the state is null.
					Log.e(CoreConfig.TAG_APP, TAG + "notify - The a_State is valid.");
				}
			}
			else
			{
				Log.e(CoreConfig.TAG_APP, TAG + "notify - The observer is not of the good class.");
			}
		}
		else
		{
			if (CoreConfig.DEBUG)
			{
				Log.w(CoreConfig.TAG_APP, TAG + "notify - The observer is null.");
			}
		}
	}

}
