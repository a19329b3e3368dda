/*
 * Client-side user directory that turns account calls into command intents for a background
 * service. It also keeps a local copy of the user, the authentication state, the storage and the
 * device list, which the service's replies refresh. onServiceStarted sends an update-parameters
 * command carrying a MyResultReceiver; the authentication-state reply fills the cached fields, and
 * onServiceStartedAndInitialized then announces the started service and registers
 * UpdateUserReceiver for later pushed updates. Events delivered through onReceiveEvent rebuild the
 * device list and storage and reach observers through notifyState. The _bSetAuthentication flag
 * ties setAuthentication, the result receiver and notifyState together so that credentials set by
 * the caller survive until a SET_AUTHENTICATION state arrives.
 */
package com.vallevel.api.userdirectory.impl;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.impl.BAbstractApiInstance;
import com.vallevel.api.impl.IReceiverEvent;
import com.vallevel.api.userdirectory.AccountParameterKey;
import com.vallevel.api.userdirectory.AuthenticationState;
import com.vallevel.api.userdirectory.Device;
import com.vallevel.api.userdirectory.Storage;
import com.vallevel.api.userdirectory.User;
import com.vallevel.api.userdirectory.UserDirectory;
import com.vallevel.api.userdirectory.UserDirectoryException;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.api.userdirectory.UserStateKey;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.userdirectory.UserDirectoryDeviceAgent;
import com.vallevel.service.userdirectory.UserDirectoryManager;
import com.vallevel.service.userdirectory.UserStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultUserDirectory extends BAbstractApiInstance implements IReceiverEvent, UserDirectory
{
	/**
	 * Base name of the update broadcast; DeviceServiceApi.getAction turns it into the real action
	 * with a context, and both the receiver's filter and its onReceive check use that same derived
	 * value, so they must stay in step.
	 */
	public static final String UPDATE_USER_PARAMETERS = "api.userdirectory.impl.DefaultUserDirectory.updateUserParameters";
	
	/**
	 * Handles pushed user updates after initialization and replaces the authentication state, the
	 * four credential fields and the storage wholesale; unlike the result receiver it does not
	 * consult _bSetAuthentication, so a pushed update overwrites credentials set through
	 * setAuthentication.
	 */
	private class UpdateUserReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context a_Context, Intent a_Intent)
		{
			if(LOCAL_DEBUG)Log.d(CoreConfig.TAG_APP, TAG + "UpdateUserReceiver - onReceive intent " + a_Intent.getAction());
			
			try
			{
				// The action is compared case-insensitively; any exception in this block is caught
				// below and only logged, so fields assigned before the failure keep their new
				// values.
				if( a_Intent.getAction().equalsIgnoreCase(DeviceServiceApi.getAction(a_Context, UPDATE_USER_PARAMETERS)) )
				{
					UserDirectoryManager.AuthenticationState l_AuthenticationState = (UserDirectoryManager.AuthenticationState) a_Intent.getSerializableExtra("authentication_state_param");

					// A missing state extra becomes NONE rather than null, so _authenticationState
					// always receives a mapped value.
					if(null == l_AuthenticationState)
					{
						l_AuthenticationState = UserDirectoryManager.AuthenticationState.NONE;
					}

					_authenticationState = UserDirectoryApiTools.getAuthenticationState(l_AuthenticationState);

					if(LOCAL_DEBUG)Log.d(CoreConfig.TAG_APP, TAG + "onReceive - Action UPDATE_USER_PARAMETERS - State =  - Authentication State = "+_authenticationState);

					/*
					 * Update User
					 */
					_user._userName = a_Intent.getStringExtra("authentication_state_login");
					// getStringExtra yields null for an absent extra, so each credential missing
					// from the broadcast is cleared rather than kept.
					_user._passWord = a_Intent.getStringExtra("authentication_state_pwd");
					_user._msisdn =  a_Intent.getStringExtra("authentication_state_msisdn");
					_user._authToken =  a_Intent.getStringExtra("authentication_state_token");
					
					/*
					 * Update Storage
					 */
					UserStorage l_UserStorage = (UserStorage) a_Intent.getParcelableExtra("storage_param");
					// The cached storage is replaced by whatever getStorage makes of the parcel,
					// also when the extra is absent.
					_storage = UserDirectoryApiTools.getStorage(l_UserStorage);
				}
			}
			catch (Throwable e)
			{
				Log.e(CoreConfig.TAG_APP, TAG + "UpdateUserReceiver - Throwable", e);
			}
		}

	}

	/**
	 * An instance travels inside the command intent; because it is built with a Handler, the
	 * framework posts onReceiveResult to that handler's thread, so the cached fields are updated
	 * on the thread that constructed this directory.
	 */
	@SuppressLint("ParcelCreator")
	public class MyResultReceiver extends ResultReceiver
	{

		public MyResultReceiver(Handler handler)
		{
			super(handler);
		}

		@Override
		protected void onReceiveResult(int a_ResultCode, Bundle a_Bundle)
		{
			if(LOCAL_DEBUG)Log.d(CoreConfig.TAG_APP, TAG + "onReceiveResult - a_ResultCode = " + a_ResultCode);

			try
			{
				// result code 1 carries the authentication state
				if (a_ResultCode == UserDirectoryManager.RECEIVER_RESULT_CODE_AUTHENTICATION_STATE && a_Bundle != null)
				{
					UserDirectoryManager.AuthenticationState l_AuthenticationState = (UserDirectoryManager.AuthenticationState) a_Bundle.getSerializable("authentication_state_param");

					if(null == l_AuthenticationState)
					{
						l_AuthenticationState = UserDirectoryManager.AuthenticationState.NONE;
					}

					_authenticationState = UserDirectoryApiTools.getAuthenticationState(l_AuthenticationState);

					try
					{
						// Observers hear a NONE state as soon as the authentication state is
						// known; a failure there is only logged so the remaining fields are still
						// filled.
						notifyState(UserState.NONE, null);
					}
					catch (UserDirectoryException e)
					{
						Log.e(CoreConfig.TAG_APP, TAG+"onReceive - error while sending NONE state.", e);
					}

					if(LOCAL_DEBUG)Log.i(CoreConfig.TAG_APP, TAG + "onReceiveResult - Code RECEIVER_RESULT_CODE_AUTHENTICATION_STATE - State =  - Authentication State = "+_authenticationState);
					
					//don't set values if user called setAuthentication
					if(!_bSetAuthentication)
					{
						/*
						 * Update User
						 */
						_user._userName = a_Bundle.getString("authentication_state_login");
						_user._passWord = a_Bundle.getString("authentication_state_pwd");
						_user._msisdn = a_Bundle.getString("authentication_state_msisdn");
						_user._authToken = a_Bundle.getString("authentication_state_token");
					}
					
					/*
					 * Update Storage
					 */
					UserStorage l_UserStorage = (UserStorage) a_Bundle.getParcelable("storage_param");
					// Storage is refreshed even when the credentials were skipped, and only then
					// is the directory marked initialized.
					_storage = UserDirectoryApiTools.getStorage(l_UserStorage);
					_isAuthenticationStateInitialized = true;
				}

				// Once initialized, every later result, whatever its code, runs
				// onServiceStartedAndInitialized again; that re-notifies service-started
				// observers, but the update receiver is registered only once because of
				// _isUserReceiverRegistered.
				if (_isAuthenticationStateInitialized)
				{
					onServiceStartedAndInitialized();
				}
			}
			catch (Exception e)
			{
				Log.e(CoreConfig.TAG_APP, TAG + "onReceiveResult - Exception", e);
			}
		}

	}

	private static final String TAG = "DefaultUserDirectory - ";

	protected static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
	private UserDirectoryObserverList _observerList;
	private User _user;
	private List<Device> _deviceList;
	private Handler _handler;
	/**
	 * Set by the first authentication-state result and never reset here; it gates
	 * onServiceStartedAndInitialized.
	 */
	private boolean _isAuthenticationStateInitialized = false;
	private boolean _isUserReceiverRegistered = false;
	private AuthenticationState _authenticationState = AuthenticationState.NONE;
	/**
	 * True from a valid setAuthentication call until a SET_AUTHENTICATION state passes through
	 * notifyState; while true, result replies leave _user unchanged.
	 */
	private boolean _bSetAuthentication=false;
	
	private BroadcastReceiver _updateUserReceiver;
	private MyResultReceiver _resultReceiver;
	/**
	 * Last storage converted from a service reply; null until one arrives and again after close,
	 * and retrieveStorage returns it as is.
	 */
	private Storage _storage;

	public DefaultUserDirectory()
	{
		_storage = null;
		// The no-argument Handler binds to the Looper of the constructing thread, so the object
		// must be created on a thread that has one; result callbacks then run there.
		_handler = new Handler();
	}

	@Override
	public ApiInstanceKey getApiInstanceKey()
	{
		return ApiInstanceKey.USER_DIRECTORY;
	}

	@Override
	public void init(Context a_Context, int a_Handler)
	{
		if(LOCAL_DEBUG)Log.d(CoreConfig.TAG_APP, TAG + "init");
		// init must come before the other calls: the commands need _context, and login,
		// setAuthentication and both receivers write into _user.
		_context = a_Context;
		_user = new User();
		_deviceList = new ArrayList<Device>();
		_observerList = new UserDirectoryObserverList();
	}

	@Override
	public void login() throws UserDirectoryException
	{			
		if(CoreConfig.DEBUG)Log.d(CoreConfig.TAG_APP, TAG + "login");
		// _user is null only before init.
		if(null != _user)
		{
			// Either a user name or an auth token suffices; with name "" and token null the call
			// throws INVALID_AUTHENTICATION, while name "" and token "abc" sends the command.
			if( TextUtils.isEmpty(_user._userName) &&  TextUtils.isEmpty(_user._authToken))
			{
				throw new UserDirectoryException(UserDirectoryException.INVALID_AUTHENTICATION);
			}
		}
		else
		{
			throw new UserDirectoryException(UserDirectoryException.INVALID_AUTHENTICATION);
		}

		Intent l_Intent = new Intent().putExtra("com.vallevel.service.command", "service.user.command.login");
		DeviceServiceApi.sendCommand(_context, "UserDirectoryManager", l_Intent);
	}

	@Override
	public void logout()
	{
		if(CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "logout");
		Intent l_Intent = new Intent().putExtra("com.vallevel.service.command", "service.user.command.logout");
		DeviceServiceApi.sendCommand(_context, "UserDirectoryManager", l_Intent);
	}

	@Override
	public void createAccount(Map<AccountParameterKey, Object> a_AccountParameter) throws UserDirectoryException
	{
		if(CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "createAccount");

		if(a_AccountParameter == null)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "createAccount invalid parameter");
			throw new UserDirectoryException(UserDirectoryException.INVALID_PARAMETER);
		}
		// Each known key is copied only when present, and its value must be a String or the cast
		// throws ClassCastException before anything is sent; an empty map still sends a
		// createaccount command with no parameters.
		Intent l_Intent = new Intent().putExtra("com.vallevel.service.command", "service.user.command.createaccount");

		if(a_AccountParameter.containsKey(AccountParameterKey.LOGIN))
		{
			l_Intent.putExtra("service.userdirectory.param.login", (String)	a_AccountParameter.get(AccountParameterKey.LOGIN));
		}
		if(a_AccountParameter.containsKey(AccountParameterKey.PASSWORD))
		{
			l_Intent.putExtra("service.userdirectory.param.password", (String)	a_AccountParameter.get(AccountParameterKey.PASSWORD));
		}
		if(a_AccountParameter.containsKey(AccountParameterKey.EMAIL))
		{
			l_Intent.putExtra("service.userdirectory.param.email", (String)	a_AccountParameter.get(AccountParameterKey.EMAIL));
		}
		if(a_AccountParameter.containsKey(AccountParameterKey.FIRSTNAME))
		{
			l_Intent.putExtra("service.userdirectory.param.firstname", (String)	a_AccountParameter.get(AccountParameterKey.FIRSTNAME));
		}
		if(a_AccountParameter.containsKey(AccountParameterKey.LASTNAME))
		{
			l_Intent.putExtra("service.userdirectory.param.lastname", (String)	a_AccountParameter.get(AccountParameterKey.LASTNAME));
		}
		if(a_AccountParameter.containsKey(AccountParameterKey.MSISDN))
		{
			l_Intent.putExtra("service.userdirectory.param.msisdn", (String)	a_AccountParameter.get(AccountParameterKey.MSISDN));
		}

		if(a_AccountParameter.containsKey(AccountParameterKey.AUTH_TOKEN))
		{
			l_Intent.putExtra("service.userdirectory.param.authtoken", (String)	a_AccountParameter.get(AccountParameterKey.AUTH_TOKEN));
		}

		if(a_AccountParameter.containsKey(AccountParameterKey.URL))
		{
			l_Intent.putExtra("service.userdirectory.param.url", (String)	a_AccountParameter.get(AccountParameterKey.URL));
		}
		
		if(a_AccountParameter.containsKey(AccountParameterKey.PUSH_TOKEN))
		{
			l_Intent.putExtra("service.userdirectory.param.pushtoken", (String)	a_AccountParameter.get(AccountParameterKey.PUSH_TOKEN));
		}


		DeviceServiceApi.sendCommand(_context, "UserDirectoryManager", l_Intent);
	}

	@Override
	public void finalizeAccount(String a_SmsCode) throws UserDirectoryException
	{
		if(CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "finalizeAccount");

		// TextUtils.isEmpty rejects both null and "".
		if(TextUtils.isEmpty(a_SmsCode))
		{
			Log.e(CoreConfig.TAG_APP, TAG + "finalizeAccount invalid parameter");
			throw new UserDirectoryException(UserDirectoryException.INVALID_PARAMETER);
		}
		Intent l_Intent = new Intent().putExtra("com.vallevel.service.command", "service.user.command.finalizeaccount");
		l_Intent.putExtra("service.userdirectory.param.smscode", a_SmsCode);

		DeviceServiceApi.sendCommand(_context, "UserDirectoryManager", l_Intent);
	}

	@Override
	public void forgotPassword(String a_Email) throws UserDirectoryException
	{
		if(CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "forgotPassword");

		if(TextUtils.isEmpty(a_Email))
		{
			Log.e(CoreConfig.TAG_APP, TAG + "forgotPassword invalid parameter");
			throw new UserDirectoryException(UserDirectoryException.INVALID_PARAMETER);
		}
		Intent l_Intent = new Intent().putExtra("com.vallevel.service.command", "service.user.command.forgotpassword");
		l_Intent.putExtra("service.userdirectory.param.email", a_Email);

		DeviceServiceApi.sendCommand(_context, "UserDirectoryManager", l_Intent);
	}
	@Override
	public void setPushToken(String a_Token) 
	{
		if(CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setPushToken a_Token "+a_Token);

		// No validation: a null token is put as a null extra and still sent.
		Intent l_Intent = new Intent().putExtra("com.vallevel.service.command", "service.user.command.setpsuhtoken");
		l_Intent.putExtra("service.userdirectory.param.pushtoken", a_Token);

		DeviceServiceApi.sendCommand(_context, "UserDirectoryManager", l_Intent);
	}
	
	@Override
	public void requestSmsCode()
	{
		if(CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "createAccount");

		Intent l_Intent = new Intent().putExtra("com.vallevel.service.command", "service.user.command.requestsmscode");

		DeviceServiceApi.sendCommand(_context, "UserDirectoryManager", l_Intent);
	}

	@Override
	public void setAuthentication(Map<AccountParameterKey, Object> a_AccountParameter) throws UserDirectoryException
	{
		if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "setAuthentication");

		if(a_AccountParameter == null)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "setAuthentication invalid parameter");
			throw new UserDirectoryException(UserDirectoryException.INVALID_PARAMETER);
		}

		Intent l_Intent = new Intent().putExtra("com.vallevel.service.command", "service.user.command.setauthentication");

		// LOGIN wins over AUTH_TOKEN: with both keys present only the login goes into the intent,
		// though both still land in _user below; with neither the call throws and the flag stays
		// false.
		if(a_AccountParameter.containsKey(AccountParameterKey.LOGIN))
		{
			l_Intent.putExtra("service.userdirectory.param.login", (String) a_AccountParameter.get(AccountParameterKey.LOGIN));
		}
		else if(a_AccountParameter.containsKey(AccountParameterKey.AUTH_TOKEN))
		{
			l_Intent.putExtra("service.userdirectory.param.authtoken", (String) a_AccountParameter.get(AccountParameterKey.AUTH_TOKEN));
		}
		else
		{
			Log.e(CoreConfig.TAG_APP, TAG + "setAuthentication INPUT_PARAM_LOGIN invalid parameter");
			throw new UserDirectoryException(UserDirectoryException.INVALID_PARAMETER);
		}
		// Set only after validation, so a rejected call never stops result replies from updating
		// _user.
		_bSetAuthentication = true;

		if(a_AccountParameter.containsKey(AccountParameterKey.URL))
		{
			l_Intent.putExtra("service.userdirectory.param.url", (String)	a_AccountParameter.get(AccountParameterKey.URL));
		}
		if(a_AccountParameter.containsKey(AccountParameterKey.PASSWORD))
		{
			l_Intent.putExtra("service.userdirectory.param.password", (String)	a_AccountParameter.get(AccountParameterKey.PASSWORD));
		}

		if(a_AccountParameter.containsKey(AccountParameterKey.MSISDN))
		{
			l_Intent.putExtra("service.userdirectory.param.msisdn", (String)	a_AccountParameter.get(AccountParameterKey.MSISDN));
		}

		if(a_AccountParameter.containsKey(AccountParameterKey.PUSH_TOKEN))
		{
			l_Intent.putExtra("service.userdirectory.param.pushtoken", (String)	a_AccountParameter.get(AccountParameterKey.PUSH_TOKEN));
		}
		
		if(a_AccountParameter.containsKey(AccountParameterKey.HTTP_HEADERS))
		{
			// The headers value must be a HashMap<String,String>; it travels as a Serializable
			// extra.
			l_Intent.putExtra("service.userdirectory.param.headers", (HashMap<String,String>)	a_AccountParameter.get(AccountParameterKey.HTTP_HEADERS));
		}

		// Map.get returns null for absent keys, so fields not given are cleared; the local user
		// now holds the caller's values, which result replies will not overwrite until the flag is
		// reset.
		_user._userName = (String) a_AccountParameter.get(AccountParameterKey.LOGIN);
		_user._passWord = (String) a_AccountParameter.get(AccountParameterKey.PASSWORD);
		_user._msisdn =   (String) a_AccountParameter.get(AccountParameterKey.MSISDN);
		_user._authToken  = (String) a_AccountParameter.get(AccountParameterKey.AUTH_TOKEN);
		
		
		DeviceServiceApi.sendCommand(_context, "UserDirectoryManager", l_Intent);
	}

	@Override
	public void registerObserver(UserDirectoryObserver a_Observer) throws UserDirectoryException
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "registerObserver");

		if (a_Observer == null)
		{
			throw new UserDirectoryException(UserDirectoryException.INVALID_PARAMETER);
		}

		_observerList.add(a_Observer);
	}

	@Override
	public void unregisterObserver(UserDirectoryObserver a_Observer) throws UserDirectoryException
	{
		if(LOCAL_DEBUG)Log.d(CoreConfig.TAG_APP, TAG + "unregisterObserver");
		if (a_Observer == null)
		{
			throw new UserDirectoryException(UserDirectoryException.INVALID_PARAMETER);
		}

		// The empty check runs before remove, so unregistering from an empty list throws
		// NO_REGISTERED_OBSERVER even for a non-null observer.
		if (_observerList.isEmpty())
		{
			throw new UserDirectoryException(UserDirectoryException.NO_REGISTERED_OBSERVER);
		}
		
		_observerList.remove(a_Observer);
	}

	/**
	 * Shared dispatch used by both receivers and onReceiveEvent; a null state is rejected before
	 * any observer is called.
	 */
	public void notifyState(UserState a_State, Map<UserStateKey, Object> a_StateParameters) throws UserDirectoryException
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "notifyState - State=" + a_State);

		if  (a_State == null)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "notifyState invalid parameter");
			throw new UserDirectoryException(UserDirectoryException.INVALID_PARAMETER);
		}

		// A SET_AUTHENTICATION state ends the setAuthentication window so later result replies
		// refresh _user again; the flag is cleared before observers run.
		if((a_State == UserState.SET_AUTHENTICATION) && _bSetAuthentication)
		{
			_bSetAuthentication = false;
			if(LOCAL_DEBUG)Log.d(CoreConfig.TAG_APP, TAG + "notifyState - reset = _bSetAuthentication"+_bSetAuthentication);
		}

		_observerList.notifyObservers(a_State, a_StateParameters);
	}

	@Override
	protected void close()
	{
		if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "close");

		// Marks the inherited service observer list as stopped and drops the cached storage.
		_serviceObserverList._bServiceStarted = false;
		_storage = null;

		// Unregistering only when both the flag and the receiver are set avoids the
		// IllegalArgumentException that unregisterReceiver throws for an unknown receiver;
		// clearing both lets a later onServiceStartedAndInitialized register a fresh one.
		if( _isUserReceiverRegistered && (_updateUserReceiver != null))
		{
			_context.unregisterReceiver(_updateUserReceiver);
			_isUserReceiverRegistered = false;
			_updateUserReceiver = null;
		}
			
		if(_observerList != null)
		{
			_observerList.clear();
		}
	}

	@Override
	public void onReceiveEvent(Intent a_Intent){
		if(LOCAL_DEBUG)Log.d(CoreConfig.TAG_APP, TAG + "UserDirectoryReceiver - onReceiveEvent");
			String l_Verb = a_Intent.getStringExtra("user_directory_verb");
			// Only intents whose verb matches case-insensitively are handled; others are ignored
			// without notifying anyone.
			if((!TextUtils.isEmpty(l_Verb)) && l_Verb.equalsIgnoreCase("verb_event_user_directory")){
				
				Map<UserStateKey, Object> l_StateParam = new HashMap<UserStateKey, Object>();

				// Missing extras fall back to event type 0 and error code -1, which then go
				// through the UserDirectoryApiTools mappings.
				int l_EventType = a_Intent.getIntExtra("userdirectory_state", 0);
				int l_ErrorCode = a_Intent.getIntExtra("userdirectory_error_code", -1);
				String l_RetCode = a_Intent.getStringExtra("userdirectory_reponsevalue");
				UserStorage l_us = null;
				// A bad storage parcel is only logged; l_us stays null and the cached storage is
				// kept.
				try
				{
					l_us = (UserStorage)a_Intent.getParcelableExtra("userdirectory_storage");
				}
				catch(Exception e)
				{
					Log.e(CoreConfig.TAG_APP, TAG + "UserDirectoryReceiver - onReceiveEvent", e);
				}
				Boolean l_OnServer = a_Intent.getBooleanExtra("userdirectory_data_on_server", Boolean.FALSE);
				Boolean l_NewDevice = a_Intent.getBooleanExtra("userdirectory_new_device", Boolean.FALSE);
				// The map always holds these four keys plus REMOTE_ACCOUNTS, which is null when
				// the intent has no list; STORAGE is added only when conversion yields a non-null
				// value.
				l_StateParam.put(UserStateKey.ERROR_CODE, UserDirectoryApiTools.getUserRetCode(l_ErrorCode));
				l_StateParam.put(UserStateKey.RESPONSE_VALUE, l_RetCode);
				l_StateParam.put(UserStateKey.DATA_ON_SERVER, l_OnServer);
				l_StateParam.put(UserStateKey.NEW_DEVICE, l_NewDevice);

				ArrayList<Parcelable> l_RemoteAccounts = a_Intent.getParcelableArrayListExtra("userdirectory_list_remoteaccounts");
				l_StateParam.put(UserStateKey.REMOTE_ACCOUNTS, l_RemoteAccounts);
				ArrayList<UserDirectoryDeviceAgent> l_Devices =	a_Intent.getParcelableArrayListExtra("userdirectory_list_device");
				
				if(null != l_us){
					/*
					 * Update Storage
					 */
					_storage = UserDirectoryApiTools.getStorage(l_us);
					if(null != _storage){
						l_StateParam.put(UserStateKey.STORAGE, _storage);
					}
				}

				/*
				 * Feed Device list
				 */
				_deviceList.clear();
				if( null !=	l_Devices)
				{
					for(int i=0; i<l_Devices.size(); ++i)
					{
						Device l_DeviceInfo	= UserDirectoryApiTools.getDevice(l_Devices.get(i)); 
						if(null!=l_DeviceInfo)
						{	
							_deviceList.add(l_DeviceInfo);
						}
						else
						{
							Log.e(CoreConfig.TAG_APP, TAG + "UserDirectoryReceiver - onReceiveEvent - cannot get device information");
						}
					}
				}
				else
				{
					if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "UserDirectoryReceiver - onReceiveEvent - no information on devices available");
				}
				try {
					// If the event type maps to a null state, notifyState throws and the error is
					// only logged, so no observer hears this event although storage and devices
					// are already updated.
					notifyState(UserDirectoryApiTools.getUserState(l_EventType), l_StateParam);
				} catch (UserDirectoryException e) {
					Log.e(CoreConfig.TAG_APP, TAG + "UserDirectoryReceiver - onReceive", e);
				}
			}
	}

	/**
	 * Runs from result replies once initialized; it notifies service-started observers each time
	 * but registers UpdateUserReceiver only on the first call after construction or close.
	 */
	private void onServiceStartedAndInitialized()
	{
		if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onServiceStartedAndInitialized");
		_serviceObserverList.notifyServiceStartedObservers();

		if(!_isUserReceiverRegistered)
		{
			_updateUserReceiver = new UpdateUserReceiver();
			IntentFilter l_Filter = new IntentFilter(DeviceServiceApi.getAction(_context, DefaultUserDirectory.UPDATE_USER_PARAMETERS));
			// From API 33 the receiver is registered as not exported; on older versions it is
			// guarded by a package-specific permission so only senders holding it can deliver the
			// broadcast.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				_context.registerReceiver(_updateUserReceiver, l_Filter, Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				_context.registerReceiver(_updateUserReceiver, l_Filter,
						_context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
			}
			_isUserReceiverRegistered = true;
		}
	}

	@Override
	public User getUser(){
		// Returns the live object that the receivers and setAuthentication mutate; null before
		// init.
		return _user;
	}

	@Override
	public void onServiceStarted()
	{
		if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onServiceStarted");

		// A new result receiver is made for each start; its replies are handled by
		// MyResultReceiver on _handler's thread.
		MyResultReceiver l_ResultReceiver = new MyResultReceiver(_handler);

		DeviceServiceApi.sendCommand(_context, "UserDirectoryManager",
				new Intent().putExtra("com.vallevel.service.command", "service.user.command.updateuserparameters")
				.putExtra("result_receiver_param", l_ResultReceiver));
	}

	@Override
	public AuthenticationState getAuthenticationState()
	{
		if(CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getAuthenticationState - State = " + _authenticationState);
		// Cached value: NONE until the first result reply or pushed update.
		return _authenticationState;
	}
	
	@Override
	public List<Device> getDevices()
	{
		if(CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getDevices");
		return _deviceList;
	}
	@Override
	public Storage retrieveStorage(boolean a_Refresh)
	{
		if(CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "retrieveStorage");
		// With refresh the command is only sent; this call still returns the previously cached
		// storage, and _storage changes only when a reply or event carrying storage arrives.
		if(a_Refresh)
	    {
			Intent l_Intent = new Intent().putExtra("com.vallevel.service.command", "service.user.command.retievestorage");
			DeviceServiceApi.sendCommand(_context, "UserDirectoryManager", l_Intent);
	    }
		return _storage;
	}
	
	@Override
	public void retrieveRemoteAccounts()
	{
		if(CoreConfig.DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "retrieveRemoteAccounts");
		// Nothing is returned here; onReceiveEvent exposes account lists under REMOTE_ACCOUNTS in
		// the parameters it hands to observers.
		Intent l_Intent = new Intent().putExtra("com.vallevel.service.command", "service.user.command.retieveremoteaccounts");
		DeviceServiceApi.sendCommand(_context, "UserDirectoryManager", l_Intent);
	}
	
}
