/*
 * Lets the platform account manager add and remove this app's accounts. Adding never creates an
 * account directly: addAccount returns an intent for a login screen, and that screen finishes the
 * job through the response object it carries. Removal is allowed or refused by the constructor
 * flag, and when allowed, stored sync information is reset before the answer goes back. The other
 * callbacks only log when debugging and return null.
 */
package com.vallevel.sync.client.android.syncadapter;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.sync.SyncCoreServices;

public class ABAccountAuthenticator extends AbstractAccountAuthenticator 
{
	public static String ACTION_LOGIN = "action.LOGIN";

	private static final String TAG = "ABAccountAuthenticator - ";
	
	private Context mContext;
	/**
	 * Set once in the constructor; it both answers removal requests and decides whether sync data
	 * is cleared.
	 */
	private boolean mAllowSyncAdapterRemoval;
	
	public ABAccountAuthenticator(Context context, boolean allowSyncAdapterRemoval) {
		super(context);
		mContext = context;
		mAllowSyncAdapterRemoval = allowSyncAdapterRemoval;
	}	

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) 
	{
		final Bundle reply = new Bundle();

		// The action string comes from DeviceServiceApi.getAction applied to ACTION_LOGIN, not
		// ACTION_LOGIN itself.
		final Intent intent = new Intent(DeviceServiceApi.getAction(mContext, ACTION_LOGIN));
		intent.addCategory("android.intent.category.DEFAULT");
		// The intent may be started from outside an activity, which requires a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The login activity needs this response to report success or failure back to the account
        // manager's caller.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		reply.putParcelable(AccountManager.KEY_INTENT, intent);
		
		return reply;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) 
	{
		if (CoreConfig.DEBUG) Log.v(CoreConfig.TAG_APP, TAG+"confirmCredentials");
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) 
	{
		if (CoreConfig.DEBUG) Log.v(CoreConfig.TAG_APP, TAG+"editProperties");
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) 
	{
		if (CoreConfig.DEBUG) Log.v(CoreConfig.TAG_APP, TAG+"getAuthToken");
		
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) 
	{
		if (CoreConfig.DEBUG) Log.v(CoreConfig.TAG_APP, TAG+"getAuthTokenLabel");
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) 
	{
		if (CoreConfig.DEBUG) Log.v(CoreConfig.TAG_APP, TAG+"updateCredentials");
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
	{
		return null;
	}
	
	 @Override
	 public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) 
     {
         final Bundle result = new Bundle();
 		 result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, mAllowSyncAdapterRemoval);
 		 if(mAllowSyncAdapterRemoval)
 		 {
 			 // This runs as soon as removal is allowed, before the account manager has actually
 			 // removed the account.
 			 SyncCoreServices.resetSyncInfos(mContext);
 		 }
         return result;
     }
}
