package com.vallevel.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;

/**
 * Client helpers that build the intents DeviceService reads; every intent targets this package
 * only.
 */
public class DeviceServiceApi {
	
	/**
	 * local debug flag, taken from the service.
	 */
	protected static final boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;
	
	/**
	 * define the log tag.
	 */
	private static final String TAG = "DeviceServiceApi - ";
	
    /**
	 * Hook to start the root service.
	 */
	public static final String SERVICE_NAME = ".SyncCoreService";

	/**
	 * param for the resource id of the service factory define in a xml configuration file.
	 */
	public static final String PARAM_SERVICE_FACTORY_RES_ID = "service.factory.id";
	
	/**
	 * param for the resource id of the account configuration.
	 */
	public static final String PARAM_ACCOUNT_RES_ID = "account.id";
	
	/**
	 * param to check whether a background component is required, the service is stopped otherwise.
	 */
	public static final String PARAM_CHECK_BACKGROUND_REQUIRED = "checkbackgroundrequired";
	
	/**
	 * constant to know the value of the name selected.
	 */
	public static final String PARAM_SERVICE_NAME = "com.vallevel.service.name";
	
	/**
	 * this special service is the root service one running for whole application.
	 */
	public static final String ROOT_SERVICE_NAME = "root";

	/**
	 * Command to pass a command to a service.
	 */
	public static final String COMMAND = "com.vallevel.service.command";
	 
	/**
	 * valid to return result from a started service.
	 */
	public static final String PARAM_RESULT_RECEIVER = "resultreceiver";
	
	/**
	 * Command with the ROOT_SERVICE_NAME to say debug logs has to been turn on.
	 */
	public static final String COMMAND_LOGS = "com.vallevel.service.COMMAND_LOGS";
	/**
	 * Command with the ROOT_SERVICE_NAME to say if debug must be enable or not.
	 */
	public static final String PARAM_DEBUG_LOGS = "debuglog";	
	
	/**
	 * Command with the ROOT_SERVICE_NAME to say http packets debug logs has to been turn on.
	 */
	public static final String PARAM_HTTP_PACKETS_LOGS = "httpPacketslog";
	
	
	/**
	 * Command sent when the exit ui is called.
	 */
	public static final String COMMAND_ON_EXIT_UI = "com.vallevel.service.COMMAND_ON_EXIT_UI";
		
	/**
	 * Command to  start a service on the device factory.
	 */
	public static final String COMMAND_START_SERVICE = "com.vallevel.service.COMMAND_START_SERVICE";
	
	/**
	 * extra to specify which service need to be started.
	 */
	public static final String EXTRA_SERVICE_NAME = "serviceName";
	
	/**
	 * extra to specify which param need to used when starting service. 
	 */
	public static final String EXTRA_SERVICE_PARAM = "serviceParam";
	
	/**
	 * constant return in the onReceiverResult function of the ResultReceiver when a service has been successfully started.
	 */
	public static final int RECEIVER_RESULT_CODE_SERVICE_STARTED = 1;
	
	/**
	 * constant return in the onReceiverResult function of the ResultReceiver when a service is already started and command will be launch on it.
	 */
	public static final int RECEIVER_RESULT_CODE_SERVICE_ALREADY_STARTED = 2;

	/**
	 * constant return in the onReceiverResult function of the ResultReceiver when the service has been stopped.
	 */
	public static final int RECEIVER_RESULT_CODE_SERVICE_STOPPED = 3;	
	
	/**
	 * constant return in the onReceiverResult function of the ResultReceiver when a service has successfully launch the manager service.
	 */
	public static final int RECEIVER_RESULT_CODE_MANAGER_STARTED = 4;	

    /**
     * Send a command to a service.
     * @param context
     *            context to start this service.
     * @param servicename
     *            service name which will be notified.
     * @param command
     *            command which will be execute on the service.
     */
	public static void sendCommand(Context context, String servicename, String command) {
		// Builds a fresh intent whose only extra is the command; routing extras are added by the
		// overload below.
		sendCommand(context, servicename,(new Intent()).putExtra(COMMAND, command));
	}
	
    /**
     * Send an intent command to a service.
     * @param context
     *            context to start this service.
     * @param servicename
     *            service name which will be notified.
     * @param command
     *            Intent which will be pass to the handleCommand.
     */	
	public static void sendCommand(Context context, String servicename,Intent command) {
		// Overwrites any action and service name already on the passed intent, so the caller's
		// values for these are lost.
		command.setAction(context.getPackageName() + SERVICE_NAME);
		command.putExtra(PARAM_SERVICE_NAME, servicename);
		// Setting the package makes the intent explicit to this app, as later platform versions
		// require for startService.
		command.setPackage(context.getPackageName());
		
		try {
			context.startService(command);
		} catch (Throwable e) {
			Log.e(CoreConfig.TAG_APP, TAG + "startService: Exception " + e.getMessage(), e);
		}

	}

	/**
	 * Start the root service.
	 * @param context
	 *            context to start the service.
	 * @param serviceFactoryConfigurationXmlResId
	 *            id of the xml file which contains the service factory configuration. 
	 * @param accountResId
	 * 			  id of the xml file that is used to retrieve account configuration.
	 * @param resultReceiver receiver of the service results, may be null.
	 */
	public static void startService(Context context, int serviceFactoryConfigurationXmlResId, int accountResId, ResultReceiver resultReceiver) {
		try {
			// On success startService returns a component name; null means no matching service was
			// found, although this branch logs it as starting.
			ComponentName name = context.startService((new Intent(context.getPackageName() + SERVICE_NAME))
					.putExtra(PARAM_SERVICE_FACTORY_RES_ID, serviceFactoryConfigurationXmlResId)
					.putExtra(PARAM_SERVICE_NAME,ROOT_SERVICE_NAME)
					.putExtra(PARAM_ACCOUNT_RES_ID, accountResId)
					.putExtra(PARAM_RESULT_RECEIVER, resultReceiver)
					.setPackage(context.getPackageName()));
			
			if (name == null) {
				if (CoreConfig.DEBUG) {
					Log.d(CoreConfig.TAG_APP, TAG + "startService: starting service.");
				}
			} else {
				if (LOCAL_DEBUG) {					
					Log.w(CoreConfig.TAG_APP, TAG + "startService: service already starting or already started by " + name.flattenToString());
				}				
			}
		} catch (Throwable e) {
			Log.e(CoreConfig.TAG_APP, TAG + "startService: Throwable " + e.getMessage(), e);
		}
	}
	
    /**
     * Start a service.
     * @param context
     *            context to start this service.
     * @param serviceFactoryConfigurationXmlResId
     *            id of the xml file which contains the service factory configuration.
	 * @param accountResId
	 * 			  id of the xml file that is used to retrieve account configuration. 
     * @param servicename
     *            service name which will be started.
     * @param intent intent whose extras are passed to the service.
     */
	public static void startService(Context context, int serviceFactoryConfigurationXmlResId, int accountResId, String servicename, Intent intent) {
		Intent actualIntent = (new Intent(context.getPackageName() + SERVICE_NAME));
		// Caller extras are copied first so the routing extras set next always override same-named
		// keys.
		actualIntent.putExtras(intent);
		actualIntent.putExtra(PARAM_SERVICE_FACTORY_RES_ID, serviceFactoryConfigurationXmlResId);
		actualIntent.putExtra(PARAM_ACCOUNT_RES_ID, accountResId);
		actualIntent.putExtra(PARAM_SERVICE_NAME,servicename);
		actualIntent.setPackage(context.getPackageName());
		try {
			context.startService(actualIntent);
		} catch (Throwable e) {
			Log.e(CoreConfig.TAG_APP, TAG + "startService: Throwable " + e.getMessage(), e);
		}
		
	}
	
	/**
	 * Enable/Disable the service logs.
	 * @param context context to use to start the service.
	 * @param bEnable boolean indicating if logs must be enable or not.
	 */
	public static void enableServiceLogs(Context context, boolean bEnable) {
		try {
			// Only the debug log switch is sent, so the HTTP packet log setting stays unchanged in
			// the service.
			context.startService((new Intent(context.getPackageName() + SERVICE_NAME))
					.putExtra(PARAM_SERVICE_NAME, ROOT_SERVICE_NAME).putExtra(COMMAND, COMMAND_LOGS).putExtra(PARAM_DEBUG_LOGS, bEnable)
				.setPackage(context.getPackageName()));
		} catch (Throwable e) {
			Log.e(CoreConfig.TAG_APP, TAG + "enableServiceLogs: Throwable " + e.getMessage(), e);
		}

	}

	/**
	 * Enable/Disable the service logs of http packets.
	 * @param context context to use to start the service.
	 * @param bEnable boolean indicating if logs must be enable or not.
	 */
	public static void enableHttpPacketsLogs(Context context, boolean bEnable) {
		try {	
			context.startService((new Intent(context.getPackageName() + SERVICE_NAME))
					.putExtra(PARAM_SERVICE_NAME, ROOT_SERVICE_NAME).putExtra(COMMAND, COMMAND_LOGS).putExtra(PARAM_HTTP_PACKETS_LOGS, bEnable)
				.setPackage(context.getPackageName()));
		} catch (Throwable e) {
			Log.e(CoreConfig.TAG_APP, TAG + "enableHttpPacketsLogs: Throwable " + e.getMessage(), e);
		}
	}
	
	/**
	 * Call when the ui has been exit. 
	 * @param context context to use to start the service.
	 * @param resultReceiver receiver of the service results.
	 */
	public static void onExitUI(Context context, ResultReceiver resultReceiver) {
		try {
			context.startService((new Intent(context.getPackageName() + SERVICE_NAME))
						.putExtra(PARAM_SERVICE_NAME, ROOT_SERVICE_NAME).putExtra(COMMAND, COMMAND_ON_EXIT_UI).putExtra(PARAM_RESULT_RECEIVER, resultReceiver)
						.setPackage(context.getPackageName()));
		} catch (Throwable e) {
			Log.e(CoreConfig.TAG_APP, TAG + "onExitUI: Throwable " + e.getMessage(), e);
		}
	}
	
	/**
	 * Bind to the root {@link DeviceService}.
	 * @param context context used to invoke bindService.
	 * @param serviceConnection serviceConnection returning the necessary info.
	 * @return true if the binding was requested successfully.
	 */
	public static boolean bindService(Context context, ServiceConnection serviceConnection){

		boolean bRet = false;
		try {
			// BIND_NOT_FOREGROUND without BIND_AUTO_CREATE does not create the service; binding
			// succeeds only once it is running.
			bRet = context.bindService((new Intent(context.getPackageName() + SERVICE_NAME)).putExtra(PARAM_SERVICE_NAME, ROOT_SERVICE_NAME).setPackage(context.getPackageName()),
					serviceConnection, Context.BIND_NOT_FOREGROUND);			
		} catch (Throwable e) {
			Log.e(CoreConfig.TAG_APP, TAG + "bindService: Throwable " + e.getMessage(), e);
		}

		return bRet;
	}
	
	/**
	 * unbind the service connection to the {@link DeviceService}.
	 * @param context context used to invoke unbindService.
	 * @param serviceConnection serviceConnection to unbind.
	 */
	public static void unbindService(Context context, ServiceConnection serviceConnection){

		try {
			// Unbinding a connection that is not bound throws IllegalArgumentException, which is
			// logged and ignored here.
			context.unbindService(serviceConnection);
		} catch (Throwable e) {
			Log.e(CoreConfig.TAG_APP, TAG + "unbindService: Throwable " + e.getMessage(), e);
		}
	}	

	/**
	 * Check if {@link DeviceService} is running.
	 * @param context {@link Context} used to check the running service.
	 * @return true if service is running, else false will be returned.
	 */
	public static boolean pingService(Context context){
		// Matches only DeviceService itself by exact class name, so a running subclass is not
		// detected.
		String name = DeviceService.class.getName();
		ActivityManager activityManager = (ActivityManager)context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : activityManager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (name.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static String getAction(Context context, String baseAction) {
		// Actions are scoped by package, for example base "SYNC" in package a.b becomes a.b.SYNC.
		return (context.getPackageName() + "." + baseAction);
	}

	public static void sendBroadcast(Context context, String action, Intent intent) {
		try {
			// A null or empty action sends nothing, and a given intent has its own action
			// replaced.
			if (!TextUtils.isEmpty(action)) {
				if (intent == null) {
					context.sendBroadcast(new Intent(getAction(context, action)));
				} else {
					intent.setAction(getAction(context, action));
					context.sendBroadcast(intent);
				}
			}
		} catch (Throwable e) {
			Log.e(CoreConfig.TAG_APP, TAG + "sendBroadcast: Throwable " + e.getMessage(), e);
		}
	}
}
