package com.vallevel.api.impl;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.api.ApiInstance;
import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.sync.launcher.ServiceObserver;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.IDeviceService;
import com.vallevel.service.impl.BAbstractDatabaseComponent;
import com.vallevel.sync.client.android.syncadapter.SyncAdapterApi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Use {@link #createInstance(Context, int, int)} to start the device service. A service observer can be registered to have a callback when the service is started.
 * Use {@link #getInstance(ApiInstanceKey)} to get an application launcher instance.
 */
public class DefaultApiLauncher implements ApiInstance
{
	
	protected static final boolean LOCAL_DEBUG = false;
	private static final String TAG = "DefaultApiLauncher - ";

	/**
	 * API Launcher Instance
	 */
	private static DefaultApiLauncher _instance;

	/**
	 * Number of created instances
	 */
	private static int _iCountInstance = 0;

	/**
	 * List of Application launcher instance
	 */
	private static Map<ApiInstanceKey, IApiInstance> _listApiLauncherInstance = null;

	/**
	 * Flag to notify if the service is started
	 */
	private boolean _bServiceStarted = false;

	/**
	 * Flag to notify if the service has been notified about start
	 */
	private boolean _bServiceNotified = false;

	/**
	 * Flag set while the service is starting
	 */
	private boolean _bServiceStarting = false;

	/**
	 * MyResultReceiver
	 */
	private MyResultReceiver _resultReceiver = null;

	/**
	 * {@link APIReceiver}
	 */
	private APIReceiver _apiEventsReceiver = null;

	/**
	 * Flag to know if APIEventsReceivers are registered
	 */
	private boolean _isAPIEventReceiversRegistered = false;

	/**
	 * ServicePingConnection
	 */
	private ServicePingConnection _servicePingConnection = null;

	/**
	 * Service observers list
	 */
	protected ServiceObserverList _serviceObserverList = new ServiceObserverList();

	/**
	 * Context
	 */
	private Context _context;
	/**
	 * account resource id
	 */
	private int _accountResId;

	/**
	 * API launcher Constructor
	 * @param a_Context : context
	 * @param a_iLicenseResId : license resource id
	 * @param a_iAccountResId : Account resource id
	 */
	public DefaultApiLauncher(Context a_Context, int a_iLicenseResId, int a_iAccountResId)
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher");
		}

		// The application context is passed in by createInstance, so the launcher does not hold on
		// to an activity that may be destroyed.
		this._context = a_Context;
		// Stays true until the first result code 1 or 2, or the first bind, so a stop report
		// arriving before then is ignored by manageServiceStopped.
		_bServiceStarting = true;
		this._accountResId = a_iAccountResId;
		// The map is static but is replaced here, so only one launcher's plugin instances are ever
		// reachable through getInstance(ApiInstanceKey).
		_listApiLauncherInstance = new HashMap<ApiInstanceKey, IApiInstance>();

		// Always true in a new object; the ping connection and result receiver are therefore
		// created for every launcher.
		if (_bServiceStarted == false)
		{
			_servicePingConnection = new ServicePingConnection();
			// Results are delivered on the main looper, so the service state flags and the map are
			// read and written from that thread.
			_resultReceiver = new MyResultReceiver(new Handler(_context.getMainLooper()));
		}
	}

	/**
	 * Create instance of API launcher and start the device service
	 * @param a_Context : Context
	 * @param a_iLicenseResId : license resource id
	 * @param a_iAccountResId : resource containing the account information
	 * @return instance of {@link ApiInstance}
	 * @throws ApiException : need to be caught in order to display the message provided by {@link ApiException#getMessage()}
	 * code 3 if the Context is null
	 */
	public static ApiInstance createInstance(Context a_Context, int a_iLicenseResId, int a_iAccountResId)
			throws ApiException
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - createInstance");
		}

		//Check the context
		if (a_Context == null)
		{
			//Bad argument
			throw new ApiException(ApiException.INVALID_PARAMETER);
		}

		// getApplicationContext can return null, for example during early application setup; the
		// caller's context is then used instead.
		Context context = a_Context.getApplicationContext();

		// Only the first call builds the launcher; later calls reuse it and only raise the count
		// and restart the services.
		if (_instance == null)
		{
			if (context == null)
			{
				context = a_Context;
			}

			if (CoreConfig.DEBUG)
			{
				Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - createInstance API launcher");
			}

			// Create instance
			_instance = new DefaultApiLauncher(context, a_iLicenseResId, a_iAccountResId);
			
			//Init provider authorities
			BAbstractDatabaseComponent.initProviderAuthorities(a_Context);
		}

		//Add an instance
		_iCountInstance++;

		// The count is raised on every call, even when the instance already existed, so each
		// createInstance must be matched by one closeInstance.
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - startService _iCountInstance " + _iCountInstance);
		}

		//Start the device service
		DeviceServiceApi.startService(context, a_iLicenseResId, a_iAccountResId, _instance._resultReceiver);

		//Start the sync adapter service
		SyncAdapterApi.startService(context);

		// The device service is started on every call, passing the same result receiver, so
		// repeated calls report their states to the same launcher.
		return _instance;
	}

	/**
	 * Close an instance of the API launcher and, when no instance is left, notifies the device service of the UI exit.
	 * 
	 * @param a_Context : Context
	 * 
	 * @param a_bKeepServiceRunning 
	 * If true the service will keep running, if false it will be stopped
	 * 
	 * @throws ApiException : need to be caught in order to display the message provided by {@link ApiException#getMessage()}
	 * code 1 if no api launcher has been created before
	 * code 3 if the Context is null
	 */
	public static void closeInstance(Context a_Context, boolean a_bKeepServiceRunning) throws ApiException
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - closeInstance a_bKeepServiceRunning "
					+ a_bKeepServiceRunning);
		}

		// Check instance
		if (_instance == null)
		{
			// Also raised after the service has stopped, because manageServiceStopped sets
			// _instance to null.
			throw new ApiException(ApiException.INVALID_INSTANCE);
		}

		//Check the context
		if (a_Context == null)
		{
			//Bad argument
			throw new ApiException(ApiException.INVALID_PARAMETER);
		}

		// The count can go below zero if closeInstance is called more often than createInstance;
		// the <= test below still treats that as no instance left.
		_iCountInstance--;

		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - closeInstance _iCountInstance " + _iCountInstance);
		}

		//Stop service
		if ((a_bKeepServiceRunning == false) && (_iCountInstance <= 0))
		{
			// The device service is told about the UI exit only when the caller does not ask to
			// keep it running and the last open instance is closed.
			DeviceServiceApi.onExitUI(a_Context.getApplicationContext(), _instance._resultReceiver);
		}
	}

	/**
	 * Get instance of an Api Launcher
	 * @param a_ApiInstanceKey : Application launcher key
	 * @return the instance of the corresponding Application Instance
	 * @throws ApiException : need to be caught in order to display the message provided by {@link ApiException#getMessage()}
	 * code 1 if the instance is not available
	 */
	public static Object getInstance(ApiInstanceKey a_ApiInstanceKey) throws ApiException
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher -  getInstance: a_ApiInstanceKey" + a_ApiInstanceKey);
		}

		Object oApiInstance = null;

		// The launcher itself is never stored in the map, so the API key is handled separately
		// from the plugin instances.
		if (a_ApiInstanceKey == ApiInstanceKey.API)
		{
			//Return Api launcher instance
			oApiInstance = getInstance();
		}
		else
		{
			//Return other instance
			if (_listApiLauncherInstance != null)
			{
				if (_listApiLauncherInstance.containsKey(a_ApiInstanceKey) == true)
				{
					oApiInstance = _listApiLauncherInstance.get(a_ApiInstanceKey);
				}
				else
				{
					Log.e(CoreConfig.TAG_APP,
							"DefaultApiLauncher -  getInstance: _listApiLauncherInstance a_ApiInstanceKey not present a_ApiInstanceKey " + a_ApiInstanceKey );
					// A missing key means the service has not connected yet, or the class for that
					// key failed to load in onServiceConnected.
					throw new ApiException(ApiException.INVALID_INSTANCE);
				}
			}
			else
			{
				Log.e(CoreConfig.TAG_APP, "DefaultApiLauncher -  getInstance: _listApiLauncherInstance NULL");
				throw new ApiException(ApiException.INVALID_INSTANCE);
			}
		}

		return oApiInstance;
	}

	/**
	 * Get instance of an Api Launcher
	 * 
	 * @return the instance of the corresponding Api Instance
	 * 
	 * @throws ApiException : need to be caught in order to display the message provided by {@link ApiException#getMessage()}
	 * code 1 if no instance has been created
	 */
	public static ApiInstance getInstance() throws ApiException
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher -  getInstance:");
		}

		// Check instance
		if (_instance == null)
		{
			Log.e(CoreConfig.TAG_APP, "DefaultApiLauncher -  getInstance: _instance NULL");
			throw new ApiException(ApiException.INVALID_INSTANCE);
		}

		return _instance;
	}

	/**
	 * on Service stopped
	 */
	private void onServiceStopped()
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - onServiceStopped");
		}

		//notify service stopped
		_serviceObserverList.notifyServiceStoppedObservers();

		//Service not notified if return from #manageServiceStarted()
		_bServiceNotified = false;

		//Notify all Instance of the service stopped
		for (ApiInstanceKey apiInstanceKey : _listApiLauncherInstance.keySet())
		{
			try
			{
				// Each map value must implement ServiceObserver; a value that does not throws
				// ClassCastException, which is logged, and the loop goes on with the next key.
				ServiceObserver instance = (ServiceObserver) _listApiLauncherInstance.get(apiInstanceKey);

				if (instance != null)
				{
					instance.onServiceStopped();
				}
			}
			catch (Exception e)
			{
				Log.e(CoreConfig.TAG_APP, "DefaultApiLauncher - onReceiveResult - onReceive ACTION_SEND_API_EVENT ApiException", e);
			}
		}
	}

	/**
	 * on Service started
	 */
	private void onServiceStarted()
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - onServiceStarted");
		}

		//Notify all Instance of the service started
		Iterator<ApiInstanceKey> listIterator = _listApiLauncherInstance.keySet().iterator();

		// Unlike onServiceStopped, one try covers the whole loop, so the first failing instance
		// stops the remaining instances from being notified.
		try
		{
			while (listIterator.hasNext())
			{
				ApiInstanceKey apiInstanceKey = listIterator.next();
				ServiceObserver instance = (ServiceObserver) _listApiLauncherInstance.get(apiInstanceKey);

				if (instance != null)
				{
					instance.onServiceStarted();
				}
			}
		}
		catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, "DefaultApiLauncher - onReceiveResult - onReceive ACTION_SEND_API_EVENT ApiException", e);
		}

		//notify service started
		_serviceObserverList.notifyServiceStartedObservers();

		// Set only after the notifications, so manageServiceStarted calls this again until a full
		// notification pass has been done.
		_bServiceNotified = true;
	}

	@Override
	public void registerServiceObserver(ServiceObserver a_ServiceObserver) throws ApiException
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - registerServiceObserver");
		}

		//Check param
		if (a_ServiceObserver == null)
		{
			//Bad argument
			throw new ApiException(ApiException.INVALID_PARAMETER);
		}

		//Add service observer
		_serviceObserverList.registerServiceObserver(a_ServiceObserver);

		//If the service is started
		if (_bServiceStarted == true)
		{
			//If at least 1 Api instance is created
			if ((_listApiLauncherInstance != null) && (_listApiLauncherInstance.size() > 0))
			{
				//Call onServiceStarted
				this.onServiceStarted();
			}
		}
	}

	@Override
	public void unregisterServiceObserver(ServiceObserver a_ServiceObserver) throws ApiException
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - unregisterServiceObserver");
		}

		//Check param
		if (a_ServiceObserver == null)
		{
			//Bad argument
			throw new ApiException(ApiException.INVALID_PARAMETER);
		}

		//remove service host observer
		_serviceObserverList.unregisterServiceObserver(a_ServiceObserver);
	}

	/**
	 * Enable the display of logs in LogCat, for the application and the device service.
	 * 
	 * @param a_Context : context
	 * @param a_bDebugActivated | true = activate the log
	 * 							  false = desactivate the log
	 */
	public static void enableLogs(Context a_Context, boolean a_bDebugActivated)
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - enableLogs a_DebugActivated " + a_bDebugActivated);
		}

		CoreConfig.enableLogs(a_bDebugActivated);
		DeviceServiceApi.enableServiceLogs(a_Context, a_bDebugActivated);
	}

	/**
	 * Enable the logs of HTTP packets, for the application and the device service.
	 * 
	 * @param a_Context : context
	 * @param a_bHttpPackectsLogsActivated | true = activate packet logs
	 * 										false = desactivate packet logs
	 * 							
	 */
	public static void enableHttpPacketsLogs(Context a_Context, boolean a_bHttpPackectsLogsActivated)
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - enableHttpPacketsLogs a_LogsHttpPacketsActivated "
					+ a_bHttpPackectsLogsActivated);
		}

		CoreConfig.enableHttpPacketsLogs(a_bHttpPackectsLogsActivated);
		DeviceServiceApi.enableHttpPacketsLogs(a_Context, a_bHttpPackectsLogsActivated);

	}

	private void registerAPIReceiver()
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - registerAPIReceiver");
		}

		// The double check makes repeated start reports register the receiver only once.
		if ((_apiEventsReceiver == null) && (_isAPIEventReceiversRegistered == false))
		{
			_apiEventsReceiver = new APIReceiver();

			// Register api result type receiver
			IntentFilter intentFilter = new IntentFilter(DeviceServiceApi.getAction(_context,
					"send_api_event"));
			// From Android 13 a runtime receiver must declare whether it is exported; NOT_EXPORTED
			// limits delivery to broadcasts from this app, as the app's signature permission does below it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				_context.registerReceiver(_apiEventsReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				_context.registerReceiver(_apiEventsReceiver, intentFilter,
						_context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
			}

			_isAPIEventReceiversRegistered = true;
		}
	}

	private void unregisterAPIReceiver()
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - unregisterAPIReceiver");
		}

		if ((_apiEventsReceiver != null) && (_isAPIEventReceiversRegistered == true))
		{
			// Unregister api result type receiver
			_context.unregisterReceiver(_apiEventsReceiver);
			_apiEventsReceiver = null;
			_isAPIEventReceiversRegistered = false;
		}
	}

	/**
	 * Background service started, as client we connect to service
	 */
	private void manageServiceStartedPingConnection()
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - manageServiceStartedPingConnection");
		}

		// Result code 1 and code 2 can both arrive, so the flag makes sure the bind happens once
		// for each start.
		if (_bServiceStarted == false)
		{
			_bServiceStarting = false;
			_bServiceStarted = true;
			_bServiceNotified = false;

			if (_servicePingConnection != null)
			{
				_servicePingConnection.start();
			}
		}
	}

	/**
	 * Manage that the service is started
	 */
	private void manageServiceStarted()
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - manageServiceStarted");
		}

		// The ping connection is started before the receiver is registered and the instances are
		// notified; the map is filled only once the bind has connected.
		manageServiceStartedPingConnection();

		registerAPIReceiver();

		// if service has not been notified
		if (_bServiceNotified == false)
		{
			//If at least 1 Api instance is created
			if ((_listApiLauncherInstance != null) && (_listApiLauncherInstance.size() > 0))
			{
				//Call onServiceStarted
				this.onServiceStarted();
			}
		}
	}

	/**
	 * Manage that the service is stopped 
	 */
	private void manageServiceStopped()
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - manageServiceStopped");
		}

		//If service started from this ApiLauncher
		//And service stopped
		if ((_bServiceStarting == false) && (_bServiceStarted == true))
		{
			//API not started
			_bServiceStarted = false;
			// The receiver is unregistered before the stop notifications so that no API event
			// reaches instances that are being removed.
			unregisterAPIReceiver();

			//Call onServiceStopped
			this.onServiceStopped();

			if (_servicePingConnection != null)
			{
				_servicePingConnection.stop();
			}

			//Destroy all owner instances
			_listApiLauncherInstance.clear();

			//No instance left
			_iCountInstance = 0;
			// After this, getInstance throws and the next createInstance builds a new launcher
			// with a fresh map.
			_instance = null;
		}
	}

	//---------------------------------------------------------
	/**
	 * APIReceiver
	 * Receiver of Api Event
	 */
	private class APIReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context a_Context, Intent a_Intent)
		{
			if (LOCAL_DEBUG)
			{
				Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - APIReceiver - onReceive");
			}
			
			try
			{
				//Check entries
				if ((a_Intent != null)
						&& (a_Intent.getAction()
								.equalsIgnoreCase(DeviceServiceApi.getAction(a_Context, "send_api_event"))))
				{
					//Get API launcher class associated with the api event
					String strApiLauncherClass = a_Intent.getStringExtra("ApiLauncherClass");
	
					//If the corresponding class is found
					if (TextUtils.isEmpty(strApiLauncherClass) == false)
					{
						//Check all instance to find if the class is linked to the instance who launch the event
						for (ApiInstanceKey apiInstanceKey : _listApiLauncherInstance.keySet())
						{
							IReceiverEvent iReceiverEvent = (IReceiverEvent) _listApiLauncherInstance.get(apiInstanceKey);
	
							if (iReceiverEvent != null)
							{
								// Events are routed by the fully qualified class name of the
								// plugin instance, compared without regard to case.
								if (strApiLauncherClass.compareToIgnoreCase(iReceiverEvent.getClass().getName()) == 0)
								{
									//Launch event receiver
									iReceiverEvent.onReceiveEvent(a_Intent);
								}
	
							}
						}
					}
					else
					{
						Log.e(CoreConfig.TAG_APP, "DefaultApiLauncher - APIReceiver - onReceive empty API_LAUNCHER_CLASS");
					}
				}
				else
				{
					Log.e(CoreConfig.TAG_APP, "DefaultApiLauncher - APIReceiver - onReceive unknow action");
				}
			}
			catch (Exception e)
			{
				Log.e(CoreConfig.TAG_APP, "DefaultApiLauncher - onReceiveResult - onReceive ACTION_SEND_API_EVENT ApiException", e);
			}
		}
	} //END class APIReceiver


	//--------------------------------------------------------------
	/**
	 * MyResultReceiver
	 */
	@SuppressLint("ParcelCreator")
	public class MyResultReceiver extends ResultReceiver
	{
		/**
		 * MyResultReceiver Constructor
		 * @param a_Handler : handler
		 */
		public MyResultReceiver(Handler a_Handler)
		{
			super(a_Handler);
		}

		@Override
		protected void onReceiveResult(int a_ResultCode, Bundle a_ResultData)
		{
			if (LOCAL_DEBUG)
			{
				Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - onReceiveResult - a_ResultCode = " + a_ResultCode);
			}

			// a_ResultCode == 1: service stub created
			if (a_ResultCode == 1)
			{
				// Code 1 only binds; the observers are notified later, when the service connects
				// or when code 2 arrives.
				manageServiceStartedPingConnection();
			}
			//Service started
			else if (a_ResultCode == 2)
			{
				manageServiceStarted();
			}
			//Service stopped
			else if (a_ResultCode == 3)
			{
				manageServiceStopped();
			}
		}
	} //END class MyResultReceiver


	//--------------------------------------------------------------
	/**
	 * Connection used to bind to the device service in order to create the service stub
	 */
	private class ServicePingConnection implements ServiceConnection
	{
		/**
		 * Create connection to the device service
		 */
		public boolean start()
		{
			if (LOCAL_DEBUG)
			{
				Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - start");
			}

			//Bind service to create service stub
			return DeviceServiceApi.bindService(_context, ServicePingConnection.this);
		}

		/**
		 * Stop connection from the device service
		 */
		public void stop()
		{
			if (LOCAL_DEBUG)
			{
				Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - stop");
			}

			//Unbind service to destroy service stub
			DeviceServiceApi.unbindService(_context, ServicePingConnection.this);
		}

		@Override
		public void onServiceConnected(ComponentName a_ComponentName, IBinder a_iBinder)
		{
			// asInterface returns null for a null binder; that case is logged below and
			// manageServiceStarted still runs.
			IDeviceService iDemoteService = IDeviceService.Stub.asInterface(a_iBinder);

			if (CoreConfig.DEBUG)
			{
				Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - onServiceConnected - " + a_ComponentName.getClassName());
			}

			try
			{
				if (a_iBinder != null)
				{
					if (iDemoteService != null)
					{
						// Get all Api launcher class
						List<String> listApiLauncherClass = iDemoteService.getListApiLauncherClass();

						if ((listApiLauncherClass != null) && (listApiLauncherClass.size() > 0))
						{
							//Clear the list of Api launcher class
							_listApiLauncherInstance.clear();

							//For each one create the class and store it into the map
							for (int i = 0; i < listApiLauncherClass.size(); i++)
							{
								if (LOCAL_DEBUG)
								{
									Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - onServiceConnected - Api launcher class "
											+ listApiLauncherClass.get(i));
								}

								if (TextUtils.isEmpty(listApiLauncherClass.get(i)) == false)
								{
									try
									{
										// Each class must have a public no-argument constructor
										// and implement IApiInstance; a ClassCastException is not
										// caught here and ends the loop in the outer catch, so
										// manageServiceStarted is skipped.
										IApiInstance apiInstance = (IApiInstance) Class.forName(listApiLauncherClass.get(i))
												.newInstance();
	
										if (apiInstance != null)
										{
											//Initialize ApiLauncher instance
											apiInstance.init(_context, _accountResId);
	
											//Add to the list
											_listApiLauncherInstance.put(apiInstance.getApiInstanceKey(), apiInstance);
										}
	
									}
									catch (InstantiationException e)
									{
										Log.e(CoreConfig.TAG_APP,
												"DefaultApiLauncher - onServiceConnected - InstantiationException: " + e);
									}
									catch (IllegalAccessException e)
									{
	
										Log.e(CoreConfig.TAG_APP, "DefaultApiLauncher - onServiceConnected - IllegalAccessException: "
												+ e);
									}
									catch (ClassNotFoundException e)
									{
										Log.e(CoreConfig.TAG_APP, "DefaultApiLauncher - onServiceConnected - The class '"
												+ listApiLauncherClass.get(i) + "' is not found: " + e);
									}
	
								}
							}
						}
						else
						{
							Log.e(CoreConfig.TAG_APP,
									"DefaultApiLauncher - onServiceConnected - NO API Launcher defined from service_factory!!!!!!! ");
						}
					}
					else
					{
						Log.e(CoreConfig.TAG_APP, "DefaultApiLauncher - onServiceConnected - _demoteServiceInterface null ");
					}
				}
				else
				{
					Log.e(CoreConfig.TAG_APP, "DefaultApiLauncher - onServiceConnected - service null ");
				}

				// Called whether or not the binder was valid, so observers are told the service
				// started even when no plugin instance was created.
				manageServiceStarted();

			}
			catch (Exception e)
			{
				Log.e(CoreConfig.TAG_APP, "DefaultApiLauncher - onServiceConnected - createInstance ", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName a_ComponentName)
		{
			if (CoreConfig.DEBUG)
			{
				Log.d(CoreConfig.TAG_APP, "DefaultApiLauncher - onServiceDisconnected - " + a_ComponentName.getClassName());
			}

			// Fired when the service process dies unexpectedly, not when unbinding; it runs the
			// same teardown as result code 3.
			manageServiceStopped();
		}

	} //END class ServicePingConnection

}
