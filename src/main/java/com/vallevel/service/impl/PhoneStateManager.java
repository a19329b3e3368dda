/*
 * Tracks the device's SIM card, telephony service state, signal strength, network type and
 * external media mounting, and relays changes to registered IPhoneStateListener objects. onCreate
 * obtains the system managers, registers one broadcast receiver for SIM, media and shutdown
 * intents plus a telephony listener, hooks into a NetworkManager event register found in the
 * shared-object map, and then runs an initial manageSimState pass. SIM handling flows from the
 * receiver through onSimStateChanged to manageSimState and simIsReady. These compare the current
 * serial number with the one persisted in preferences to decide on a SIM swap, and store an
 * internal country code derived from the operator MCC. Other components read this state through
 * the PhoneStateShareObject returned by getShareObject, which delegates to the outer instance;
 * close, called by onDestroy, undoes the registrations and must run before the context is cleared.
 */
package com.vallevel.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.DeviceService;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.IDatabaseComponent;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.Utils;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Most state lives in instance fields that the inner share object, the anonymous receiver and the
 * telephony callback all read and write, so every one of them relies on onCreate having run first.
 */
public class PhoneStateManager extends BAbstractServiceComponent implements NetworkManager.NetworkEventListener
{
	private static final String TAG = "PhoneStateManager - ";

	 private static final boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;
	
	// Name of the resource module
	public static final String NAME = "PhoneStateManager";

	/**
	 * Three-character MCC prefixes matched in sendSimMcc against the start of the SIM operator
	 * string: 208 and 647 give SIM_MCC_FR, 234 and 260 give SIM_MCC_UK, 214 gives SIM_MCC_ES, and
	 * anything else gives SIM_MCC_OTHER.
	 */
	public static final String	SIM_MCC_208	= "208";
	public static final String	SIM_MCC_214	= "214";
	public static final String	SIM_MCC_234	= "234";
	public static final String	SIM_MCC_260	= "260";
	public static final String	SIM_MCC_647	= "647";
	public static final int     SIM_MCC_Canada= 302;
	// We choose a MCC of US
	public static final int		SIM_MCC_US	= 310;
	/**
	 * Substituted by sendSimMcc and sendSimMccMnc for the real operator values when the
	 * DebugSimMcc parameter is set, so country handling can run on a phone without a SIM.
	 */
	public static final int		DEBUG_SIM_MCC_VALUE = 208; // FRANCE
	public static final int		DEBUG_SIM_MNC_VALUE = 1;

	/**
	 * Name given to the PhoneStateShareObject when onCreate constructs it.
	 */
	public static final String	PHONESTATE_SHARE_OBJECT	= "PhoneStateShareObject";

	
	/**
	 * Internal country codes stored under PREFS_SIM_MCC by sendSimMcc; 0 doubles as the default
	 * returned when that key holds nothing.
	 */
	protected static final int	SIM_MCC_UNKNOWN	= 0;

	// Enum France, UK, Spain, Other
	protected static final int	SIM_MCC_FR		= 1;
	protected static final int	SIM_MCC_UK		= 2;
	protected static final int	SIM_MCC_ES		= 3;
	protected static final int	SIM_MCC_OTHER	= 4;

	
	public static final String MESSAGE_SIM_COUNTRY = "simCountry";
	public static final String MESSAGE_SIM_NUMBER = "simnumber";
	public static final String MESSAGE_SIM_SWAP = "simswap";
	public static final String MESSAGE_SIM_MCC_MNC = "simMccMnc";
	public static final String MESSAGE_SIM_NETWORK = "simNetwork";

	/**
	 * Broadcast action sent by sendSimSwap, carrying the swap result as a boolean extra under
	 * MESSAGE_SIM_SWAP.
	 */
	public static final String ACTION_SIM_READY_RESULT = "service.impl.PhoneStateManager.simready";
	// Intent
	public static final String	PARAM_INTENT_SIM_ID	= "sim_id";

	public static final String EMULATOR_MCC_MNC = "310260";

	/**
	 * Platform SIM state broadcast spelled as a literal; the receiver compares incoming actions to
	 * it case-insensitively.
	 */
	public static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";

	/**
	 * Preferences file holding the last known SIM serial number and the stored country code;
	 * because it survives restarts, a swap can be detected across runs.
	 */
	private static final String	PREFS_FILE_NAME    = "phonestatemanagerprefsfile";
	/* number of last sim card */
	protected static String	PREFS_SRV_SIM_NUMBER = "SimNumber";
	/* mcc of last sim card */
	protected static final String	PREFS_SIM_MCC	= "simmcc";

	/**
	 * Set from the service manager in onCreate and cleared in onDestroy; close and several helpers
	 * dereference it, so they must not run after destruction.
	 */
	protected Context _context;

	/**
	 * Null or unused when the device reports no phone type; most readers guard against null or
	 * catch the resulting exception.
	 */
	protected TelephonyManager		_telManager;
	protected ConnectivityManager	_connectivityManager;
	protected WifiManager			_wifiManager;  	

	/**
	 * Serial number persisted by the previous run and loaded in onCreate; an empty string means no
	 * SIM was ever recorded, which simIsReady treats as a swap.
	 */
	protected String	_oldSimNumber	= null;
	protected String	_simNumber		= null;
	/**
	 * Latch set once simIsReady has read a non-empty serial; it stops rereading until
	 * manageSimState clears it for an absent, locked or unknown SIM, and isSimSwapped reports a
	 * swap only while it is true.
	 */
	protected boolean	_simNumberReady;
	/**
	 * Same latch for the operator read; once set, simIsReady does not call sendSimMcc again until
	 * manageSimState resets it.
	 */
	protected boolean	_simMccReady;
	/**
	 * Swap decision made by simIsReady through setSimSwap and reported by sendSimSwap and
	 * isSimSwapped.
	 */
	protected boolean	_simSwap;
	/**
	 * Operator string from getSimOperator, MCC digits followed by MNC digits, for example "20801";
	 * null until a ready SIM has been read.
	 */
	protected String	_simMccMnc;
	protected boolean	_debugSimMcc=false; // To be used to put true on phones without sim
	protected boolean	_saveNewSimNumberOnSwap= false; // To be used to make the new sim number as the reference on sim swap
	protected boolean	_simulateSimSwap=false; // To be used to simulate a sim swap when it exists
	/**
	 * True once the receiver registrations in onCreate have completed; close checks it so
	 * unregistering happens at most once.
	 */
	protected boolean	_registered;
	/**
	 * Cleared in onCreate when there is no TelephonyManager or the phone type is NONE; neither the
	 * SIM receiver nor the telephony listener is then registered.
	 */
	private boolean	_isTelephonyActivated = true;
	/**
	 * Taken from the shared-object map under "NetworkShareObject"; it delivers the network
	 * callbacks below and answers isConnected for the share object.
	 */
	protected NetworkManager.INetworkEventRegister _networkEventRegister;
	
	/**
	 * Set when the shutdown broadcast arrives; from then on onSimStateChanged returns immediately.
	 */
	private boolean _bIsShutdown;
	
	/*
	 * Preferences manager
	 */
	private SharedPreferencesManager _sharedPreferencesManager = null;

	/**
	 * Registry read by every notification loop; it is created in onCreate only after the telephony
	 * listener is registered, which is why each loop checks it for null.
	 */
	protected List<IPhoneStateListener> _phoneStateListenerList = null;

	private PhoneStateListener	_phoneStateListener	= null;
	/**
	 * Last service state seen by onServiceStateChanged; listeners hear only values that differ
	 * from it.
	 */
	private int _phoneState = TelephonyManager.SIM_STATE_UNKNOWN;
	
	/**
	 * Last reading cached by the telephony callback; 0 until the first callback arrives.
	 */
	protected int _networkSignalStrength = 0;

	protected PhoneStateShareObject _phoneStateShareObject;

	// //////////////////////////////////////////
	//
	// Service component functions
	//
	// /////////////////////////////////////////
	@Override
	public boolean backGroundRequired()
	{
		return false;
	}

	@Override
	public ShareObject getShareObject()
	{
		// Null until onCreate has run and again after onDestroy.
		return _phoneStateShareObject;
	}

	/**
	 * Order matters here: the context and preferences manager exist before anything reads
	 * preferences, and manageSimState runs last so the stored serial number is already loaded for
	 * swap detection. Any exception stops the remaining steps and is only logged, leaving later
	 * registrations undone.
	 */
	@Override
	public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters parameters, Map<String, ShareObject> hashSharedObject)
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "onCreate");
		}
		
		super.onCreate(serviceManager, parameters, hashSharedObject);
		_context = serviceManager.getContext();
		_sharedPreferencesManager = new SharedPreferencesManager(_context, PREFS_FILE_NAME);
		try
		{
			// read the optional parameters
			if (parameters != null)
			{
				// Boolean.parseBoolean gives false for null or any text other than "true" in any
				// case, so each absent parameter leaves its flag false.
				_saveNewSimNumberOnSwap = Boolean.parseBoolean(parameters.get("SaveNewSimNumberOnSwap"));
				_debugSimMcc = Boolean.parseBoolean(parameters.get("DebugSimMcc"));
				_simulateSimSwap = Boolean.parseBoolean(parameters.get("SimulateSimSwap"));
			}
			
			_isTelephonyActivated = true;
			_telManager = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
			// A device without telephony gets no SIM receiver and no telephony listener; the media
			// and shutdown receivers below are still registered.
			if( null == _telManager || _telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
			{
				if (CoreConfig.DEBUG)
				{
					Log.d(CoreConfig.TAG_APP, TAG + "onCreate: the phone does not support sim card.");
				}
				_isTelephonyActivated = false;
			}

			//network event interface
			_networkEventRegister = (NetworkManager.INetworkEventRegister) hashSharedObject.get("NetworkShareObject");
			// The NetworkManager share object may be missing from the map; then no network events
			// arrive and the share object's isConnected returns false.
			if (_networkEventRegister != null)
				_networkEventRegister.registerNetworkEvent(this);
			

			if (_isTelephonyActivated)
			{
			// Sim change tracking
			IntentFilter filter = new IntentFilter(ACTION_SIM_STATE_CHANGED);
			_context.registerReceiver(mBroadcastReceiver, filter);

			// Phone Event use
			_phoneStateListener = new PhoneStateListener()
			{
				@Override
				public void onServiceStateChanged(ServiceState serviceState)
				{
					try
					{
						// The callback can fire as soon as listen is called below; the null check
						// on the listener list covers the time before that list is created further
						// down.
						int newPhoneState = serviceState.getState();
						if (newPhoneState != _phoneState)
						{
							_phoneState = newPhoneState;

							if (_phoneStateListenerList != null)
							{
								for (IPhoneStateListener listener : _phoneStateListenerList)
								{
									if (listener != null)
										listener.onPhoneStateChanged(_phoneState);
								}
							}
						}
					}
					catch (Exception e)
					{
						Log.e(CoreConfig.TAG_APP, TAG + "onServiceStateChanged: Exception ", e);
					}
				}

				@Override
				public void onSignalStrengthsChanged(SignalStrength signalStrength)
				{
					super.onSignalStrengthsChanged(signalStrength);
					try
					{
						// isGsm decides which reading is kept, so the cached value is either the
						// GSM figure or a CDMA dBm figure and its unit depends on the network.
						if( signalStrength.isGsm())
						{
							_networkSignalStrength = signalStrength.getGsmSignalStrength();
						}
						else
						{
							// If the network type is CDMA then let's have the dBm
							_networkSignalStrength = signalStrength.getCdmaDbm();
						}
					}
					catch (Exception e)
					{
						Log.e(CoreConfig.TAG_APP, TAG + "onSignalStrengthsChanged: Exception ", e);
					}
						
				}
			};

			// Subscribes to both signal strength and service state; close later passes LISTEN_NONE
			// with the same listener object to stop both.
			_telManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
			}

			// Phone Event use
			_phoneStateListenerList = new ArrayList<IPhoneStateListener>();
			_phoneStateShareObject = new PhoneStateShareObject(PHONESTATE_SHARE_OBJECT, this);

			
			// Media Storage Event use
		
			IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			// Media mount broadcasts carry a file URI as their data, so the filter needs the
			// "file" scheme to match them.
			filter.addDataScheme("file");
			// The same receiver object is registered up to three times with different filters; the
			// single unregisterReceiver call in close removes all of them.
			_context.registerReceiver(mBroadcastReceiver, filter);

			// shutdown handling
			IntentFilter shutdownFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
			_context.registerReceiver(mBroadcastReceiver, shutdownFilter);

			_registered = true;

			_wifiManager = (WifiManager)_context.getSystemService(Context.WIFI_SERVICE);  	
			
			_connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			// get data from last sim card setup
			_oldSimNumber = _sharedPreferencesManager.getString(PREFS_SRV_SIM_NUMBER, "");
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG + "onCreate: current recorded SIM: " + _oldSimNumber);

			// Clear a previously stored MCC value
			int icurrentID = _sharedPreferencesManager.getInt(PREFS_SIM_MCC, -1);
			if (icurrentID != -1)
			{
				_sharedPreferencesManager.putInt(PREFS_SIM_MCC, icurrentID);
				_sharedPreferencesManager.remove(PREFS_SIM_MCC);
				_sharedPreferencesManager.commit();
			}
			
			// Initial sync
			manageSimState();
		}
		catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "create, Exception ", e);
		}
	}

	@Override
	public boolean isStarted()
	{
		return true;
	}

	@Override
	public void onStart(Bundle bundle)
	{
		// Nothing to do
	}

	@Override
	public Object onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onNewCommand(Intent intent)
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "onNewCommand");
		}
	}

	/**
	 * close runs first because it still uses _context and _telManager; once the fields are nulled,
	 * later calls through the share object fail or fall back to defaults.
	 */
	@Override
	public void onDestroy()
	{
		close();
		mBroadcastReceiver = null;
		_phoneStateListener = null;
		_telManager = null;
		_connectivityManager = null;
	    _wifiManager = null;		
		_sharedPreferencesManager = null;
		_phoneStateShareObject = null;
		_context = null;
	}

	/**
	 * The _registered guard stops a second call from unregistering the receiver again, which the
	 * platform rejects with an exception; the network registration is dropped separately and
	 * nulled so that also happens once.
	 */
	public void close()
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "close");
		}

		if (_registered == true)
		{
			_context.unregisterReceiver(mBroadcastReceiver);

			if (_telManager != null && _phoneStateListener != null)
			{
				_telManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
			_registered = false;
		}
		if( null != _networkEventRegister )
		{
			_networkEventRegister.unregisterNetworkEvent(this);
			_networkEventRegister = null;
		}
	}
	
	@Override
	public List<IDatabaseComponent> getDatabaseComponents() 
	{
		// Return null: we do NOT require database sync
		return null;
	}
	
	/**
	 * As a field initializer the receiver exists before onCreate registers it, even though it is
	 * declared after that method. SIM changes go to onSimStateChanged, media changes push the
	 * current mount state to listeners, and shutdown only sets a flag.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equalsIgnoreCase(ACTION_SIM_STATE_CHANGED))
			{
				onSimStateChanged();
			}
			else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED) || intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED))
			{
				if (CoreConfig.DEBUG)
				{
					Log.d(CoreConfig.TAG_APP, TAG + "MediaStorage State has changed ...");
				}
				if (_phoneStateListenerList != null)
				{
					for (IPhoneStateListener listener : _phoneStateListenerList)
					{
						// The storage state is queried again for each listener rather than read
						// from the intent, so listeners see the state at delivery time, true only
						// for MEDIA_MOUNTED.
						if (listener != null)
							listener.onMediaStorageStateChanged(isMediaStorageAvailable());
					}
				}
			}
			else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN))
			{
				Log.w(CoreConfig.TAG_APP, TAG + "onReceive ACTION_SHUTDOWN received.");
				_bIsShutdown = true;
			}
		}
	};
	/**
	 * Notification uses getSimState, so a ready SIM whose serial is still empty counts as unknown
	 * and is not reported, while manageSimState runs in every case except shutdown. Each
	 * listener's exception is caught separately, so one failing listener does not stop the others,
	 * and listeners receive the serial straight from TelephonyManager, which can be null for an
	 * absent SIM.
	 */
	protected void onSimStateChanged()
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "onSimStateChanged");
		}
		if(_bIsShutdown)
		{
			Log.i(CoreConfig.TAG_APP, TAG + "onSimStateChanged: device is stopping, abort.");
			return ;
		}

		if( null != _telManager )
		{
			// Notify listeners only when the SIM is ready or absent
			int simState = getSimState();
			if( simState  ==  TelephonyManager.SIM_STATE_READY ||
				simState  ==  TelephonyManager.SIM_STATE_ABSENT)
			{
				if (LOCAL_DEBUG)
					Log.d(CoreConfig.TAG_APP, TAG + "called onSimStateChanged interface");
				if (_phoneStateListenerList != null)
				{
					for (IPhoneStateListener listener : _phoneStateListenerList)
					{
						if( null != listener)
						{
							try
							{
								listener.onSimStateChanged(_telManager.getSimSerialNumber());
							}
							catch(Exception e)
							{
								Log.e(CoreConfig.TAG_APP, TAG + "onSimStateChanged Exception ", e);
							}
						}
					}
				}
			}
			else
			{
				if (CoreConfig.DEBUG)
				{
					Log.d(CoreConfig.TAG_APP, TAG + "SIM state not ready or absent, so bypass");
				}
			}
		}
		// Now we sync (Remove Sim card for example)
		manageSimState();
	}

	// /////////////////////////////////////////
	//
	// NetworkManager notification
	//
	// /////////////////////////////////////////
	@Override
	public void networkConnected(int type)
	{
		// The type argument is not used; the active network decides, and listeners hear
		// onNetworkMobileConnected only when it is mobile. The loop sits inside a single try, so
		// an exception from one listener skips those after it.
		try
		{
			//2G 3G activated
			if (_connectivityManager != null)
			{
				NetworkInfo activeNetInfo = _connectivityManager.getActiveNetworkInfo();
				if (activeNetInfo != null)  
				{
					if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE)
					{
						if( LOCAL_DEBUG)
						{
							Log.v(CoreConfig.TAG_APP, TAG+"MyPhoneStateListener.onDataConnectionStateChanged 3G network activated");
						}
						if (_phoneStateListenerList != null)
						{
							for (IPhoneStateListener listener : _phoneStateListenerList)
							{
								if( null != listener)
								{
									listener.onNetworkMobileConnected();
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "networkConnected Exception ", e);
		}
	}

	@Override
	public void networkSwitch(int oldType, int newType)
	{
		// A switch is handled as a fresh connection, so moving from wifi to mobile data notifies
		// listeners.
		networkConnected(newType);
	}

	@Override
	public void networkDisConnected(int type)
	{
		//nothing to do
	}

	/**
	 * Its methods read the outer instance's fields directly, so they reflect live state and fail
	 * or return defaults once onDestroy has cleared those fields.
	 */
	public class PhoneStateShareObject extends ShareObject implements IPhoneState
	{
		public PhoneStateShareObject(String name, Object parent)
			{
			super(name, parent);
			}

		@Override
		public boolean getWifi()
		{
			return isWifi();
		}

		@Override
		public boolean getRoaming()
		{
			return isRoaming();
		}

		@Override
		public boolean isConnected()
		{
			// Returns false when no network register was found in onCreate or after close has
			// cleared it.
			if (_networkEventRegister != null)
			{
				return _networkEventRegister.isConnected();
			}
			return false;
		}

		@Override
		public boolean getSimSwapped()
		{
			return isSimSwapped();
		}
		
		/**
		 * Returns null when telephony is missing or the subscriber ID query throws.
		 */
		public String getIMSI()
		{
			return retrieveIMSI();
		}
		
		// MediaStorage state (ex : sdcard is loading is true)
		@Override
		public boolean isMediaStorageAvailable()
			{
			return checkMediaStorageAvailable();
			}

		@Override
		public void registerPhoneState(IPhoneStateListener listener)
		{
			   if (LOCAL_DEBUG)
			   Log.w(CoreConfig.TAG_APP, TAG + "registerPhoneState");

				if (_phoneStateListenerList != null)
				{
					if (listener != null)
					{
						// ArrayList.add always returns true, so the failure log below is not
						// reached, and registering the same listener twice makes it receive every
						// event twice.
						if (_phoneStateListenerList.add(listener) == false)
						{
							Log.e(CoreConfig.TAG_APP, TAG + "registerPhoneState FAILED to add event listener");
						}
					}
					else
					{
						Log.e(CoreConfig.TAG_APP, TAG + "registerPhoneState FAILED listener null");
					}
				}
				else
				{
					Log.e(CoreConfig.TAG_APP, TAG + "registerPhoneState FAILED _phoneStateListenerList null");
				}
			}

		@Override
		public void unregisterPhoneState(IPhoneStateListener listener)
		{
			   if (LOCAL_DEBUG)
			   Log.w(CoreConfig.TAG_APP, TAG + "unregisterPhoneState");
				if (_phoneStateListenerList != null)
				{
									// A null listener clears the whole list instead of being
									// rejected; a non-null one removes only its first occurrence.
									if (listener != null)
					{
						if (_phoneStateListenerList.remove( listener) == false)
						{
							Log.i(CoreConfig.TAG_APP, TAG + "unregisterPhoneState FAILED to remove event listener");
						}
					}
					else
					{
						_phoneStateListenerList.clear();
					}

				}
				else
				{
					Log.i(CoreConfig.TAG_APP, TAG + "unregisterPhoneState FAILED _phoneStateListenerList null");
				}
			}
			
			/**
			 * Uses the outer context, so it throws once onDestroy has set that to null.
			 */
			public boolean isAirplaneEnabled()
			{
				return isAirplaneModeOnA(_context);
			}
			
			/**
			 * Reads the persisted value rather than _oldSimNumber, so after a saved swap it
			 * returns the new serial, and an empty string when nothing was stored.
			 */
			public String getPreviousSimNumber()
			{
				return _sharedPreferencesManager.getString(PREFS_SRV_SIM_NUMBER, "");
			}
			
			@Override
			public boolean isNetworkConnected()
			{
				return isNetworkConnectedA();
			}
			
			@Override
			public int getGsmSignalStrength()
			{
				return getGsmSignalStrengthA();
			}
			
			@Override
			public String getNetWorkType()
			{
				return getNetWorkTypeA();
			}
			
			public boolean enableWifi() {
				return activateWifi();
			}
			
			/**
			 * Passes the raw operator string, which is null before a ready SIM has been read.
			 */
			public String getLocaleMcc() 
			{
				return Utils.getLocaleFromMCC(_context, _simMccMnc);
			}
			
			public String getTimeZone() 
			{
			return Utils.getTimeZone(_context);
			}
		}

	/**
	 * With no TelephonyManager the call throws and the catch turns that into false.
	 */
	protected boolean isRoaming()
	{
		try
		{
			return _telManager.isNetworkRoaming();
		}
		catch(Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "isRoaming - Exception ", e);
			return false;
		}
	}

	protected boolean isWifi()
	{
		// Connected to wifi
		try
		{
			if (_connectivityManager != null)
			{
				NetworkInfo activeNetInfo = _connectivityManager.getActiveNetworkInfo();
				if (activeNetInfo != null)  
				{
					if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)
					{
						return true;
					}
				}
			}
		}
		catch(Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "isWifi, Exception ", e);
		}
		
		return false;
	}

	protected String retrieveIMSI()
	{
		String imsi = null;
		try
		{
			imsi = _telManager.getSubscriberId();
		}
		catch(Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "retrieveIMSI Exception ", e);
		}
		return imsi;
	}

	/**
	 * No null check or try block here, so calling after onDestroy throws; activateWifi returns
	 * whatever setWifiEnabled reports.
	 */
	protected void deactivateWifi() 
	{
		_wifiManager.setWifiEnabled(false);  	
	}

	protected boolean activateWifi()
	{
		return _wifiManager.setWifiEnabled(true);  	
	}
	
	/**
	 * Without simulation, a swap counts only after a serial has been read, so an absent or
	 * not-yet-ready SIM reads as not swapped even if _simSwap was set earlier.
	 */
	protected boolean isSimSwapped()
	{
		if( _simulateSimSwap)
		{
			// if asked to simulate simswap: always true
			return true;
		}
		return _simNumberReady && _simSwap;
	}

	/**
	 * Called each time simIsReady reads a serial, whether or not a swap was found, and carries the
	 * current _simSwap value; the app-level broadcast goes out before the listener callbacks.
	 */
	protected void sendSimSwap()
	{
		if( LOCAL_DEBUG)
		{
			Log.v(CoreConfig.TAG_APP, TAG+"sendSimSwap, SIM swap = "+_simSwap);
		}
		
		// The boolean _simSwap indicates if there is a SimSwap
		DeviceServiceApi.sendBroadcast(_context, PhoneStateManager.ACTION_SIM_READY_RESULT, new Intent().putExtra(PhoneStateManager.MESSAGE_SIM_SWAP,_simSwap));
		
		if (_phoneStateListenerList != null)
		{
			for (IPhoneStateListener listener : _phoneStateListenerList)
			{
				if( null != listener)
				{
					listener.onSimSwap(_simSwap);
				}
			}
		}
	}
	
	protected boolean debugSimMCC()
	{
		return _debugSimMcc;
	}
	
	/**
	 * The in-memory _oldSimNumber takes the current _simNumber rather than the argument; the shown
	 * callers pass that same value, so a later comparison in this run finds no difference. The
	 * argument is what goes to preferences, committed at once.
	 */
	protected void saveSimNumber( String simNumber)
	{
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "saveSimNumber: " + simNumber);
		_oldSimNumber = _simNumber;
		_sharedPreferencesManager.putString(PREFS_SRV_SIM_NUMBER, simNumber);
		_sharedPreferencesManager.commit();
	}

	/**
	 * Derives an internal country code and keeps it in preferences; for example "23415" gives
	 * prefix "234" and SIM_MCC_UK. A null or two-character operator leaves SIM_MCC_UNKNOWN unless
	 * debug mode forces DEBUG_SIM_MCC_VALUE.
	 */
	protected void sendSimMcc(Context context)
	{
		int mccID = _sharedPreferencesManager.getInt(PREFS_SIM_MCC, SIM_MCC_UNKNOWN);
		int country = SIM_MCC_UNKNOWN;
		if (_debugSimMcc)
		{
			country = DEBUG_SIM_MCC_VALUE;
		}
		else
		{
			if (_simMccMnc != null && _simMccMnc.length() > 2)
			{
				String mccID_String = _simMccMnc.substring(0, 3);
			
				if (mccID_String.equalsIgnoreCase(SIM_MCC_208)
					|| mccID_String.equalsIgnoreCase(SIM_MCC_647) )
				{
					country = SIM_MCC_FR;

				}
				else if (mccID_String.equalsIgnoreCase(SIM_MCC_234)
						|| mccID_String.equalsIgnoreCase(SIM_MCC_260) )
				{
					country = SIM_MCC_UK;
				}
				else if (mccID_String.equalsIgnoreCase(SIM_MCC_214))
				{
					country = SIM_MCC_ES;
				}
				else
				{
					country = SIM_MCC_OTHER;
				}
			}
		}

		// Both branches store country, and when the stored value already equals it nothing
		// changes, so afterwards the stored code always equals country; the commit runs in every
		// case.
		if (mccID == SIM_MCC_UNKNOWN)
		{
			_sharedPreferencesManager.putInt(PREFS_SIM_MCC, country);
		}
		else if (mccID != country)
		{
			// We have a change !
			if( LOCAL_DEBUG)
			{
				Log.v(CoreConfig.TAG_APP, TAG+"sendSimMcc new Sim with different MCC");
			}
			_sharedPreferencesManager.putInt(PREFS_SIM_MCC, country);
		}
		_sharedPreferencesManager.commit();

		if( LOCAL_DEBUG)
		{
			Log.v(CoreConfig.TAG_APP, TAG+"sendSimMcc internal country "+country);
		}
	}

	/**
	 * Splits the operator into a three-digit MCC and the remaining MNC, for example "20801" into
	 * 208 and 1, and needs at least five characters. A non-numeric operator makes Integer.parseInt
	 * throw NumberFormatException out of this method; the results are only logged.
	 */
	protected void sendSimMccMnc(Context context)
	{
		int country = 0;
		int network = 0;
		if( _debugSimMcc)
		{
			country = DEBUG_SIM_MCC_VALUE; 
			network = DEBUG_SIM_MNC_VALUE;
		 	String checkString = country+"0"+network;
		}
		else if (_simMccMnc != null && _simMccMnc.length() >= 5)
		{
			String mccID_String = _simMccMnc.substring(0, 3);
			String mncID_String = _simMccMnc.substring(3);
			country = Integer.parseInt(mccID_String);
			network = Integer.parseInt(mncID_String);
		}
		if( LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP,TAG+"sendSimMccMnc country "+country+", network "+network);		
	}
	
	
	
	/**
	 * Records the decision and, when asked, saves the current serial as the reference that later
	 * runs compare against.
	 */
	protected void setSimSwap( boolean swapped,
							boolean saveNewSimNumber)
	{
		if( LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP,TAG+"setSimSwap: "+swapped);		
		_simSwap = swapped;
		
		if( saveNewSimNumber)
 		{
 			saveSimNumber( _simNumber);
 		}
	}

	/**
	 * Runs only for a ready SIM. Traced swap rules: stored "A" and read "B" gives a swap, saved
	 * only when SaveNewSimNumberOnSwap is set; stored "" gives a swap that is always saved, so the
	 * first SIM ever seen counts as swapped; stored "A" and read "A" leaves _simSwap as it was. If
	 * the serial or operator is still empty, its latch stays false and a later SIM state broadcast
	 * retries.
	 */
	private void simIsReady()
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "simIsReady: sim card present.");
		}
		try {

			//try to retrieve simnumber as soon as possible !
			if (! _simNumberReady)
			{
				_simNumber = _telManager.getSimSerialNumber();
				if (LOCAL_DEBUG)
					Log.v(CoreConfig.TAG_APP, TAG + "SIM serial number: " + _simNumber);
				
				// We test if there is a serial number (not null): otherwise we wait
				if (  ( _simNumber != null && _simNumber.length() >  0 ) || _simulateSimSwap)
				{		
					_simNumberReady = true;
					if (LOCAL_DEBUG)
						Log.v(CoreConfig.TAG_APP, TAG + "OLD SIM serial number: " + _oldSimNumber);
					if ((_oldSimNumber != null
						 && _oldSimNumber.length() != 0
						 && !_simNumber.equalsIgnoreCase(_oldSimNumber)) || _simulateSimSwap)
					{
						if (LOCAL_DEBUG)
							Log.d(CoreConfig.TAG_APP, TAG + "simIsReady: SIM swap identified, from " + _oldSimNumber + " to " + _simNumber);
						setSimSwap(true, _saveNewSimNumberOnSwap);
					}

					// Covers the case the check above excludes, an empty stored serial; saving
					// here makes this first serial the reference for later runs.
					if (_oldSimNumber == null
						|| _oldSimNumber.length() == 0)
					{
						if (LOCAL_DEBUG)
							Log.d(CoreConfig.TAG_APP, TAG + "Old SIM serial number empty => simswap detected");
						setSimSwap( true, true);
					}
					
					sendSimSwap();
				}
			}
			
			// The operator is read independently of the serial, so one latch can be set while the
			// other is still retried.
			if (! _simMccReady)
			{
				_simMccMnc = _telManager.getSimOperator();
				if (LOCAL_DEBUG)
					Log.v(CoreConfig.TAG_APP, TAG + "MCC+MNC: " + _simMccMnc);
				
				// We test if there is an operator (not null): otherwise we wait
				if( ( _simMccMnc != null && _simMccMnc.length() > 0 ) || debugSimMCC())
				{
					_simMccReady = true;
					
					sendSimMcc(_context);
				}
			}

		}
		catch (Exception e)
		{
            Log.e(CoreConfig.TAG_APP, TAG + "simIsReady Exception ", e);
		}
		}

	/*
	 * Boolean properties (sim card ready, SIM number...) are set here (also when
	 * SIM card absent).
	 */
	private void manageSimState()
	{
		// States outside the listed cases are only logged and leave both latches untouched.
		int iState = getSimState();
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "manageSimState: getSimState()=" + iState);

		switch (iState)
		{
		case TelephonyManager.SIM_STATE_READY:
			if (LOCAL_DEBUG)
				Log.i(CoreConfig.TAG_APP, TAG + "manageSimState: SIM ready.");
			simIsReady();
			break;
		case TelephonyManager.SIM_STATE_ABSENT:
			if (LOCAL_DEBUG)
				Log.i(CoreConfig.TAG_APP, TAG + "manageSimState: SIM card is absent.");
			// With no SIM the latches take the debug flag, so in debug mode they stay set;
			// otherwise both reset so a reinserted SIM is read afresh. _simMccMnc is not cleared,
			// so sendSimMcc derives the country from the last operator read, or unknown if none
			// was read.
			_simMccReady = _debugSimMcc;
			_simNumberReady = _debugSimMcc;
			sendSimMcc(_context); // check if the linked is same
			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			if (LOCAL_DEBUG)
				Log.i(CoreConfig.TAG_APP, TAG + "manageSimState: SIM not ready.");
			// Clearing both latches makes the next ready state reread the serial and operator and
			// rerun swap detection.
			_simNumberReady = false;
			_simMccReady = false;
			break;
		default:
			Log.e(CoreConfig.TAG_APP, TAG + "Unknown SimState");
			break;
		}
	}

	/**
	 * Static so it can be called without an instance; true only for MEDIA_MOUNTED, so a read-only
	 * mount or any thrown error yields false.
	 */
	public static boolean isMediaStorageAvailable()
	{
		try
		{
			String state = Environment.getExternalStorageState();
			if (LOCAL_DEBUG)
			{
				Log.i(CoreConfig.TAG_APP, TAG + "isMediaStorageAvailable state " + state);
			}
			if (Environment.MEDIA_MOUNTED.equals(state))
			{
				return true;
			}
			else
			{
				if (LOCAL_DEBUG)
				{
					Log.i(CoreConfig.TAG_APP, TAG + "isMediaStorageAvailable NOT available " + state);
				}
			}
		}
		catch (Throwable e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "isMediaStorageAvailable Throwable NOT available " + e.getMessage(), e);
		}
		return false;
	}
	
	/**
	 * Unlike getSimState, this does not check the serial number, so a ready SIM counts even before
	 * its serial is readable.
	 */
	public static boolean isSimCardPresent(Context context)
	{
		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "isSimCardPresent");
		}

		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
		{
			return true;
		}
		return false;
	}

	protected boolean checkMediaStorageAvailable()
	{
		return isMediaStorageAvailable();
	}
	
	protected boolean isAirplaneModeOnA(Context context)
	{
		return isAirplaneModeOn(context);
	}
	
	private boolean isAirplaneModeOn(Context context)
	{
		if (CoreConfig.CALLS_SQL_DEBUG)
		SqlTools.logCall(TAG, "isAirplaneModeOn, CALLER=", StackTools.caller());
		// The setting is read with a default of 0, so a missing entry counts as airplane mode off.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}
	
	/**
	 * True when the active network is connected, or when it exists but is not connected while
	 * telephony reports a data connection; no active network, no manager or any exception gives
	 * false.
	 */
	private boolean isNetworkConnectedA()
	{
		try
		{
			if(_connectivityManager != null)
			{
				NetworkInfo activeInfo = _connectivityManager.getActiveNetworkInfo();
				if (activeInfo != null)
				{
					if (activeInfo.getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}
					else
					{				  
						if (_telManager != null && _telManager.getDataState() == TelephonyManager.DATA_CONNECTED)
						{
							return true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "isNetworkConnectedA Exception ", e);
		}
		return false;
	}
	
	/**
	 * Returns the cached callback value without querying, so it may be a CDMA dBm figure despite
	 * the name.
	 */
	private int getGsmSignalStrengthA()
	{
		return _networkSignalStrength;
	}
	
	/**
	 * Maps the active network to a short label: a mobile network with subtype LTE gives "4g",
	 * HSPAP gives "3g", wifi gives "wifi", and ethernet or an unlisted mobile subtype gives
	 * "unknown". Every branch assigns a label, so null is never returned; no manager, no active
	 * network or an exception also yields "unknown".
	 */
	private String getNetWorkTypeA()
	{
		try
		{
			if(_connectivityManager != null)
			{
				NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
				if (networkInfo != null)
				{
					String networkType = null;
					int theType = networkInfo.getType();
	
	                if( theType == ConnectivityManager.TYPE_MOBILE)
	                {
	                       switch (networkInfo.getSubtype())
	                       {
	                              case TelephonyManager.NETWORK_TYPE_EDGE: 
	                            	  networkType =  "edge";
	                            	  break;
	                              case TelephonyManager.NETWORK_TYPE_GPRS: 
	                            	  networkType =  "gprs";
	                            	  break;
	                              case TelephonyManager.NETWORK_TYPE_UMTS: 
	                              case TelephonyManager.NETWORK_TYPE_HSUPA: 
	                              case TelephonyManager.NETWORK_TYPE_HSDPA: 
	                              case TelephonyManager.NETWORK_TYPE_HSPA: 
							case TelephonyManager.NETWORK_TYPE_HSPAP:
	                            	  networkType =  "3g";
	                            	  break;
	     					 case TelephonyManager.NETWORK_TYPE_LTE:
	     						networkType =  "4g";
	     						break;
	     					case TelephonyManager.NETWORK_TYPE_CDMA:
	     						networkType =  "cdma";
	     						break;
	                            default:
                                if( LOCAL_DEBUG)
                                {
                                    Log.d(CoreConfig.TAG_APP,TAG+"getNetWorkTypeA: unknown mobile subtype = "+networkInfo.getSubtype());
                                }
	                            	  networkType =  "unknown";
	                            	  break;
	                       }
	                }
	                else if( theType == ConnectivityManager.TYPE_WIFI)
	                {
	                	networkType =  "wifi";
	                }
	                else
	                {
	                    if( LOCAL_DEBUG)
	                    {
	                        Log.d(CoreConfig.TAG_APP,TAG+"getNetWorkTypeA: unknown network type = "+networkInfo.getType());
	                    }
	                	networkType = "unknown";
	                }
	
					return networkType;
				}
				if (LOCAL_DEBUG)
				{
					Log.w(CoreConfig.TAG_APP, TAG + "getNetWorkTypeA: no active network info.");
				}
			}
			else
			{
				if (LOCAL_DEBUG)
				{
					Log.w(CoreConfig.TAG_APP, TAG + "getNetWorkTypeA: no connectivity manager.");
				}
			}

		}
		catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "isNetworkConnectedA Exception ", e);
		}
		return "unknown";
	}
	
	/**
	 * The downgrade below makes manageSimState treat a ready SIM with an unreadable serial as not
	 * ready, and makes onSimStateChanged skip notifying for it; an exception leaves the state at
	 * unknown.
	 */
	private int getSimState()
	{
		int state = TelephonyManager.SIM_STATE_UNKNOWN;
		String simId = null;
		try
		{
			if (_telManager != null)
			{
				state = _telManager.getSimState();
				if (state == TelephonyManager.SIM_STATE_READY)
				{
					// A ready SIM without serial number is reported as unknown
					simId = _telManager.getSimSerialNumber();
					if (TextUtils.isEmpty(simId))
					{
						state = TelephonyManager.SIM_STATE_UNKNOWN;
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "isNetworkConnectedA Exception ", e);
		}

		if (LOCAL_DEBUG)
		{
			Log.d(CoreConfig.TAG_APP, TAG + "getSimState SIM Id=" + (simId == null ? "<no SIM>" : simId) + ", state=" + state);
		}
		return state;
	}

	/**
	 * Callbacks this manager delivers: media changes from the receiver, mobile connections from
	 * networkConnected, service state from the telephony listener, SIM state from
	 * onSimStateChanged and swap results from sendSimSwap.
	 */
	public interface IPhoneStateListener
	{
		void onMediaStorageStateChanged(boolean available);

		void onNetworkMobileConnected();

		/**
		 * phoneState is a ServiceState state value, not a SIM state.
		 */
		void onPhoneStateChanged(int phoneState);

		/**
		 * The serial may be null when the SIM is absent.
		 */
		void onSimStateChanged(String simSerialNumber);

		void onSimSwap(boolean swapped);
	}

	/**
	 * Implemented by PhoneStateShareObject; its extra methods such as getIMSI and enableWifi are
	 * not part of this interface, so callers need the concrete type to reach them.
	 */
	public interface IPhoneState
	{
		int getGsmSignalStrength();

		String getNetWorkType();

		boolean getRoaming();

		boolean getSimSwapped();

		boolean getWifi();

		boolean isConnected();

		boolean isMediaStorageAvailable();

		boolean isNetworkConnected();

		void registerPhoneState(IPhoneStateListener listener);

		void unregisterPhoneState(IPhoneStateListener listener);
	}

}
