package com.vallevel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.CheckObfuscation;

import java.util.List;

/**
 * This class is the service used to manage remote service accessed by other
 * application or activity bound to this Service or running locally inside the application process.
 */
public class DeviceService extends Service implements IServiceManager {
	/**
	 * local debug flag, always off.
	 */
	public static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
	
	/**
	 * delay for the exit of the service.
	 */
	private static final int DELAY_EXIT_SERVICE = 10000;
	 
	/**
	 * log tag.
	 */
	private static final String TAG = "DeviceService - ";
	
	/**
	 * service factory object running component.
	 */
	private ServiceFactory _ServiceFactory;
	
	
	/**
	 * number of commands in progress.
	 */
	private int _cmdCounter = 0;
	
	/**
	 * Object used to return result of the Expected Launched service.
	 */
	private ResultReceiver _resultReceiver;

	/**
	 * flag to know if exit need to be made.
	 */
	private boolean _bContinueExiting = false;

	/**
	 * Exit thread.
	 */
	private Thread _exitThread = null;
	
	/**
	 * flag check if exit thread is waiting.
	 */
	private boolean _bExitThreadWaiting = false;
	
	/**
	 * Return a new instance of a DatabaseProviderComponent created from his name.
	 * 
	 * @param name
	 *            the name of the class used to create the new instance.
	 * @return the new instance of the DatabaseProviderComponent or null if it cannot be
	 *         created.
	 */
	public static IDatabaseProviderComponent newDatabaseProviderComponent(String name) {
		try {
			// The class must be public with a public no-argument constructor; a wrong type
			// surfaces as ClassCastException, which is not caught here.
			return (IDatabaseProviderComponent) Class.forName(name).newInstance();
		} catch (IllegalAccessException e) {
			Log.e(CoreConfig.TAG_APP, TAG + "IllegalAccessException : ", e);
		} catch (InstantiationException e) {
			Log.e(CoreConfig.TAG_APP, TAG + "InstantiationException : ", e);
		} catch (ClassNotFoundException e) {
			Log.e(CoreConfig.TAG_APP, TAG + "ClassNotFoundException : ", e);
		}

		// Reached only after one of the three caught failures, so callers must handle null.
		return null;
	}
	
	

	/**
	 * Return a new instance of a IDatabaseComponent created from his name.
	 * 
	 * @param name the name of the class used to create the new instance of the IDatabaseComponent.
	 * @return the new instance of the IDatabaseComponent or null if it cannot be created.
	 */
	public static IDatabaseComponent newDatabaseComponent(String name) {
		try {
			// Same reflective rule as above: a class that is not an IDatabaseComponent throws
			// ClassCastException to the caller.
			return (IDatabaseComponent) Class.forName(name).newInstance();
		} catch (IllegalAccessException e) {
			Log.e(CoreConfig.TAG_APP, TAG + "IllegalAccessException : ", e);
		} catch (InstantiationException e) {
			Log.e(CoreConfig.TAG_APP, TAG + "InstantiationException : ", e);
		} catch (ClassNotFoundException e) {
			Log.e(CoreConfig.TAG_APP, TAG + "ClassNotFoundException : ", e);
		}

		return null;
	}
	
	/**
	 * @{inheritDoc
	 */
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}
	
	/**
	 * @{inheritDoc
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		
		// START_STICKY asks the system to recreate the service after a kill, which may redeliver a
		// null intent; handleCommand ignores a null intent.
		return START_STICKY;
	}
	
	/**
	 * Binder to the root service.
	 */
	private final IDeviceService.Stub _binder = new IDeviceService.Stub() {

		@Override
		public List<String> getListApiLauncherClass() {
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG + "getListApiLauncherClass: ");
			}
			
			// Before the first command the factory does not exist yet, so a bound client gets null
			// rather than an empty list.
			if ( _ServiceFactory != null) {
				
				return  _ServiceFactory.getListApiLauncherClass();
			}
			
			return null;
		}

	};	
	
	/**
	 * @{inheritDoc}
	 */
	public IBinder onBind(Intent intent) {
		if (LOCAL_DEBUG) {
			Log.v(CoreConfig.TAG_APP, TAG + "onBind, intent = " + intent);
		}
		
		IBinder binder = null;
		
		if (intent != null) {
			
			// A bind intent without the service name extra makes getStringExtra return null and
			// is not treated as the root service.
			if (DeviceServiceApi.ROOT_SERVICE_NAME.equalsIgnoreCase(intent.getStringExtra(DeviceServiceApi.PARAM_SERVICE_NAME))) {
				binder = _binder;
			} else {
				if (_ServiceFactory != null) {
					// Non-root names are resolved by the factory; if no command has created it yet
					// the bind returns a null binder.
					binder = (IBinder) _ServiceFactory.onBind(intent, intent.getStringExtra(DeviceServiceApi.PARAM_SERVICE_NAME));
				}
			}
		}

		return binder;
	}	

	/*
	 * (non-Javadoc)
	 * @see com.vallevel.service.IServiceManager#onStartComponent(android.content.Intent, com.vallevel.service.IServiceComponent)
	 */
	@Override
	public void onStartComponent(Intent intent, IServiceComponent component) {
		if (LOCAL_DEBUG) {
			Log.v(CoreConfig.TAG_APP, TAG + "start component " + component.getClass().getName());
		}
		
		component.onStart(getBundleExtra(intent, DeviceServiceApi.EXTRA_SERVICE_PARAM));
	}
	
	/**
	 * extract Bundle extra from key.
	 * @param intent intent source to extract extra.
	 * @param key extra key.
	 * @return return the extra if it exist.
	 */
	private Bundle getBundleExtra(Intent intent, String key) {
        if (intent != null) {
            return intent.getBundleExtra(key);
        } else {
            return null;
        }
    }
	
	/**
	 * Bind the service.
	 * @param context context used for bindService.
	 * @param serviceClass implementation service to bind .
	 * @param serviceName service name key to retrieve the current service bind.
	 * @param serviceConnection connection for the service.
	 * @return true if the binding was requested successfully.
	 */
	public static boolean bindService(Context context, Class<? extends DeviceService> serviceClass, String serviceName, ServiceConnection serviceConnection){
		// BIND_AUTO_CREATE creates the service if it is not running, so onBind may run before any
		// onStartCommand.
		return context.bindService((new Intent(context, serviceClass)).putExtra(DeviceServiceApi.PARAM_SERVICE_NAME, serviceName), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * {@inheritDoc}
	 */
	public void onCreate() {
		super.onCreate();
		if (CoreConfig.DEBUG) {
			Log.i(CoreConfig.TAG_APP, TAG + "onCreate");
		}

		try {
			// Any failure here is only logged so that service creation always completes.
			CheckObfuscation.display();
		} catch (Throwable e) {
			Log.e(CoreConfig.TAG_APP, TAG + "onCreate: Throwable " + e.getMessage(), e);
		}

	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	public void onDestroy() {
		if (CoreConfig.DEBUG) {
			Log.v(CoreConfig.TAG_APP, TAG + "onDestroy");
		}
		
		if (_ServiceFactory!= null) {
			// Closing the factory first lets components shut down before the receiver hears that
			// the service stopped.
			_ServiceFactory.close();
		} else {
			Log.e(CoreConfig.TAG_APP, TAG + "onDestroy _ServiceFactory null");
		}
		
		_cmdCounter = 0;
		
		if (_resultReceiver != null) {
			// The receiver kept is the last one delivered by a command;
			// RECEIVER_RESULT_CODE_SERVICE_STOPPED is 3.
			_resultReceiver.send(DeviceServiceApi.RECEIVER_RESULT_CODE_SERVICE_STOPPED, null);
		} else {
			Log.e(CoreConfig.TAG_APP, TAG + "onDestroy _resultReceiver null");
		}
		
		// The superclass call comes last so all cleanup above runs while the service is still
		// alive.
		super.onDestroy();
		
	}

	public void onTrimMemory(int level) {
		if (CoreConfig.DEBUG) {
			Log.v(CoreConfig.TAG_APP, TAG + "onTrimMemory ");
		}
		
	}
	
	public void onLowMemory() {
		if (CoreConfig.DEBUG) {
			Log.v(CoreConfig.TAG_APP, TAG + "onLowMemory");
		}		
	}
	
	public void onTaskRemoved(Intent rootIntent) {
		if (CoreConfig.DEBUG) {
			Log.v(CoreConfig.TAG_APP, TAG + "onTaskRemoved ");
		}
		
	}
	
	/**
	 * Handle the intent.
	 * @param intent intent which need to be treated.
	 */
	private void handleCommand(Intent intent) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "handleCommand: onNewCommand _cmdCounter " +  _cmdCounter);
		}
		
		try {
			if (intent != null) {
				
				String strServiceName = intent.getStringExtra(DeviceServiceApi.PARAM_SERVICE_NAME);
				String command = intent.getStringExtra(DeviceServiceApi.COMMAND);
				
				if (LOCAL_DEBUG) {
					Log.d(CoreConfig.TAG_APP, TAG + "handleCommand, for service " + (strServiceName == null ?"(null)":strServiceName) + ", cmd=" + (command != null ? command : "(null)"));
				}
				
				if (intent.hasExtra(DeviceServiceApi.PARAM_RESULT_RECEIVER)) {
					// A later command carrying a receiver replaces the earlier one; commands
					// without this extra keep the previous receiver.
					_resultReceiver = intent.getParcelableExtra(DeviceServiceApi.PARAM_RESULT_RECEIVER);
				}
				
				boolean bServiceStarting = false;
				
				// The factory is built only by the first command; later commands reuse it, and
				// this flag records which case applies for the result code.
				if (_ServiceFactory == null) {
					bServiceStarting = true;
					_ServiceFactory = new ServiceFactory(this);
					
					// Missing resource ids default to 0; if open fails the service stops itself
					// and the command is dropped, but the failed factory stays assigned.
					if(!_ServiceFactory.open(getContext(),intent.getIntExtra(DeviceServiceApi.PARAM_SERVICE_FACTORY_RES_ID, 0),intent.getIntExtra(DeviceServiceApi.PARAM_ACCOUNT_RES_ID, 0))) {
						Log.e(CoreConfig.TAG_APP, TAG + "handleCommand, service stopped because servicefactory.xml is not good");
						stopMySelf();
						return;
					}
					
					// With this extra set, a start that finds no background component needed stops
					// the service straight away.
					if (intent.getBooleanExtra(DeviceServiceApi.PARAM_CHECK_BACKGROUND_REQUIRED, false)) {
						if (CoreConfig.DEBUG) {
							Log.d(CoreConfig.TAG_APP, TAG + "handleCommand, check if background is required ");
						}
						if (!_ServiceFactory.backGroundRequired()) {
							if (CoreConfig.DEBUG) {
								Log.d(CoreConfig.TAG_APP, TAG + "handleCommand stopping service ");								
							}
							stopMySelf();
							return;
						}	
					}
					
				}
				
				// An intent without a service name only creates the factory and gets no reply.
				if (strServiceName != null) {
					//if a service is requested stop ongoing exiting.
					stopExiting();
				
					if (strServiceName.equalsIgnoreCase(DeviceServiceApi.ROOT_SERVICE_NAME)) {
						if (command != null) {
							if (command.equalsIgnoreCase(DeviceServiceApi.COMMAND_START_SERVICE)) {
								String requestedServiceName = intent.getStringExtra(DeviceServiceApi.EXTRA_SERVICE_NAME);
								//start expected service.
								if (_ServiceFactory.startComponent(intent, requestedServiceName)) {
									Intent result =  new Intent().putExtra(DeviceServiceApi.EXTRA_SERVICE_NAME, requestedServiceName);
									
									if (_resultReceiver != null) {
										//return the service Started
										_resultReceiver.send(DeviceServiceApi.RECEIVER_RESULT_CODE_MANAGER_STARTED, result.getExtras());							
									}
								}
							} else if (command.equalsIgnoreCase(DeviceServiceApi.COMMAND_LOGS)) {
								
								// Each log switch changes only when its own extra is present, so
								// one command can set either flag without touching the other.
								if (intent.hasExtra(DeviceServiceApi.PARAM_DEBUG_LOGS)) {
									CoreConfig.enableLogs(intent.getBooleanExtra(DeviceServiceApi.PARAM_DEBUG_LOGS, false));
								}
								
								if (intent.hasExtra(DeviceServiceApi.PARAM_HTTP_PACKETS_LOGS)) {
									CoreConfig.enableHttpPacketsLogs(intent.getBooleanExtra(DeviceServiceApi.PARAM_HTTP_PACKETS_LOGS, false));									
								}								

							} else if (command.equalsIgnoreCase(DeviceServiceApi.COMMAND_ON_EXIT_UI)) {
								if (CoreConfig.DEBUG) {
									Log.d(CoreConfig.TAG_APP, TAG + "handleCommand COMMAND_EXIT_UI ");
								}
								
								// Exit is delayed by DELAY_EXIT_SERVICE (10000 ms) on another
								// thread, and returning here sends no result code.
								asyncWaitTryStopMySelf();
								
								//no return for this cmd
								return;
							}							
						} 
					} else {
						// The counter brackets the synchronous dispatch so tryStopMySelf on the
						// exit thread does not stop the service mid-command; the decrement also
						// runs if onNewCommand throws.
						_cmdCounter++;
						try {
							//send command to the expected service.
							_ServiceFactory.onNewCommand(strServiceName, intent);
						} finally {
							_cmdCounter--;
						}
					}
					
					if (_resultReceiver != null) {
						// A freshly created factory reports SERVICE_STARTED (1) and a running one
						// reports ALREADY_STARTED (2).
						if (bServiceStarting) {
							_resultReceiver.send(DeviceServiceApi.RECEIVER_RESULT_CODE_SERVICE_STARTED, null);
						} else {
							// we are just launching command on a running service.
							_resultReceiver.send(DeviceServiceApi.RECEIVER_RESULT_CODE_SERVICE_ALREADY_STARTED, null);								
						}
					}
					
				} 
			}
		} catch (Throwable e) {
			// Every failure is caught so a bad intent never crashes the service process.
			Log.e(CoreConfig.TAG_APP, TAG + "handleCommand: Throwable " + e.getMessage(), e);
		}

		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "handleCommand: onNewCommand _cmdCounter " +  _cmdCounter);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.vallevel.service.IServiceManager#startComponent(android.content.Intent, com.vallevel.service.IServiceComponent)
	 */
	@Override
	public void startComponent(Intent intent, IServiceComponent component) {
		component.onStart(getBundleExtra(intent, DeviceServiceApi.EXTRA_SERVICE_PARAM));
	}

	/*
	 * (non-Javadoc)
	 * @see com.vallevel.service.IServiceManager#loadConfig(int)
	 */
	@Override
	public List<ServiceParserConfig.TServiceComponentClass> loadConfig(int xmlResourceId) {
		DeviceServiceParserConfig parser = new  DeviceServiceParserConfig();
		parser.loadAndParse(getResources(), xmlResourceId);
		return parser.getServiceComponents();
	}	
	
	/*
	 * (non-Javadoc)
	 * @see com.vallevel.service.IServiceManager#getContext()
	 */
	@Override
	public Context getContext() {
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see com.vallevel.service.IServiceManager#onEndActionComponent(com.vallevel.service.IServiceComponent)
	 */
	@Override
	public void onEndActionComponent(IServiceComponent component) {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "onEndActionComponent: ");
		}
		
		//notify that an end of action has been made so we try to stop the service.
		asyncWaitTryStopMySelf();
	}

	/**
	 * This method try to stop the service if it is allowed.
	 * @return true if the service can be stopped.
	 */
	private boolean tryStopMySelf() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "tryStopMySelf: _cmdCounter " +  _cmdCounter);
		}
		// Stopping needs both no command in progress and a factory that reports no background
		// component; a null factory also blocks the stop.
		if (_cmdCounter <= 0) {
			//check if a background component is still alive.
			if (_ServiceFactory != null && !_ServiceFactory.backGroundRequired()){
				Log.i(CoreConfig.TAG_APP, TAG + "tryStopMySelf Stopping service");							
				stopMySelf();
				return true;
			} else {
				Log.i(CoreConfig.TAG_APP, TAG + "tryStopMySelf not allowed to stop service");											
			}
		} else {
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG + "tryStopMySelf: not Stopping service due to cmd in progress" +  _cmdCounter);				
			}
		}
		
		return false;
	}
	
	/**
	 * This method stop this service.
	 */
	private void stopMySelf() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "stopMySelf");
		}
		stopSelf();
		 
		// Reset after stopSelf so a stale count cannot hold a later instance state.
		_cmdCounter = 0;
	}

	/**
	 * stop the exiting thread.
	 */
	private void stopExiting() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.TAG_APP, TAG + "stopExiting");
		}
		_bContinueExiting = false ;
		if (_exitThread != null) {
			// Interrupting wakes the sleeping exit thread, whose catch clears the waiting flag
			// without stopping the service.
			_exitThread.interrupt();
		}
	}
	
	/**
	 * Call tryStopMySelf after a DELAY_EXIT_SERVICE, only if a thread is not already running.
	 */
	private void asyncWaitTryStopMySelf() {
		// Set before the check so a request arriving while a thread already waits still counts
		// when that thread wakes.
		_bContinueExiting = true;

		// At most one waiting exit thread: a second request during the wait only renews the flag
		// and does not restart the 10 s delay.
		if (!_bExitThreadWaiting) {
			_exitThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					if (LOCAL_DEBUG) {
						Log.d(CoreConfig.TAG_APP, TAG + "asyncWaitTryStopMySelf COMMAND_EXIT_UI wait ");
					}
					
					//wait before doing exit
					_bExitThreadWaiting = true;
					try {
						Thread.sleep(DELAY_EXIT_SERVICE);
						
						if (LOCAL_DEBUG) {
							Log.d(CoreConfig.TAG_APP, TAG + "asyncWaitTryStopMySelf COMMAND_EXIT_UI try to execute");
						}
						
						_bExitThreadWaiting = false;
						// Both checks are read after the full sleep; a stopExiting during the wait
						// clears the flag and cancels the stop.
						if (_ServiceFactory != null && _bContinueExiting) {
							//if still requested launch close all
							if (LOCAL_DEBUG) {
								Log.d(CoreConfig.TAG_APP, TAG + "asyncWaitTryStopMySelf COMMAND_EXIT_UI execute");
							}		
							
							//do the exit of stop the service.
							if (tryStopMySelf()) {
								if (CoreConfig.DEBUG) {
									Log.d(CoreConfig.TAG_APP, TAG + "asyncWaitTryStopMySelf stopping service ");								
								}
							} else {
								if (CoreConfig.DEBUG) {
									Log.d(CoreConfig.TAG_APP, TAG + "asyncWaitTryStopMySelf keeping service as background ");	
								}
							}
						}
					} catch (InterruptedException e) {
						_bExitThreadWaiting = false;
						
						if (LOCAL_DEBUG) {
							Log.e(CoreConfig.TAG_APP, TAG + " _exitThread ",e);
						}								
					}
				}
			});
		
			_exitThread.start();
		} else {
			if (CoreConfig.DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG + "asyncWaitTryStopMySelf thread already ongoing ");					
			}		
		}
	}
}
