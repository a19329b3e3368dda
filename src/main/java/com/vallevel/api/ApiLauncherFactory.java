package com.vallevel.api;

import android.content.Context;
import android.util.Log;

import com.vallevel.api.impl.DefaultApiLauncher;
import com.vallevel.app.CoreConfig;

/**
 * ApiLauncherFactory
 */
public class ApiLauncherFactory
{
/////////////////////////////////////////////////////////////////////////////////////////////////
//   								MEMBER METADATA								   			   	   //
/////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String TAG 				= "ApiLauncherFactory - ";
    
    /**
     * ANDing with false keeps local logging off whatever CoreConfig.DEBUG is.
     */
    private static final boolean LOCAL_DEBUG		= CoreConfig.DEBUG & false;
   
/////////////////////////////////////////////////////////////////////////////////////////////////
//   											FUNCTIONS								   	   	   //
/////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * description
     * <br> 
     * get the SyncInstance
     * @param key key of the specified instanceDesc,
     * @return an instance of ApiInstance
     * @throws ApiException
     */
    public static Object getInstance(ApiInstanceKey key) throws ApiException
    {
    	if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getSyncLauncherInstance, key="+key);
    	
    	return DefaultApiLauncher.getInstance(key);
    }
    
    /**
     * description
     * <br> 
     * get the SDK instance version of the api
     * 
     * @return ApiInstance
     * @throws ApiException
     */
    public static ApiInstance getSDKInstance() throws ApiException
    {
    	if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "getSDKInstance");
    	
    	// Returns the SDK instance without creating it; use createInstance first.
    	return DefaultApiLauncher.getInstance();
    }
    
    /**
     * description
     * <br> 
     * Create an instance of Synchronization Client library DefaultApiLauncher
     * 
     * @param applicationLabel label of the application in the android system
     * @param applicationIcon of the application in the android system
     * 
     * @return the instance of the API DefaultApiLauncher
     * 
     * @throws ApiException
     */
    public static ApiInstance createInstance(final Context context, final int applicationLabel, final int applicationIcon) throws ApiException
    {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.TAG_APP, TAG + " createInstance");
        }
    	
    	// applicationLabel and applicationIcon are resource ids passed straight to
    	// DefaultApiLauncher.
    	return DefaultApiLauncher.createInstance(context, applicationLabel, applicationIcon);
    }
    
    /**
     * description
     * <br> 
     * Close the instance of the SDK DefaultApiLauncher and stop it
     * 
     * @throws ApiException
     */
    public static void closeInstance(final Context context) throws ApiException
    {
    	if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + " closeInstance");
    	
    	// Shorthand for closeInstance(context, true), which keeps the service running.
    	DefaultApiLauncher.closeInstance(context, true);
    }
    
    /**
     * description
     * <br> 
     * Close the instance of the SDK ApiLauncher.
     * a_bKeepServiceRunning tells whether the service keeps running.
     * 
     * @throws ApiException
     */
    public static void closeInstance(final Context context, final boolean a_bKeepServiceRunning) throws ApiException
    {
    	if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + " closeInstance a_bKeepServiceRunning " + a_bKeepServiceRunning);
    	
    	DefaultApiLauncher.closeInstance(context, a_bKeepServiceRunning);
    }
    
    /**
     * Start or Stop enabling logs.
     * 
     * @param a_bEnableLogs enable or not
     */
    public static void enableLogs(final Context context, final boolean a_bEnableLogs)
    {
    	if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + " enableLogs");
    	
    	DefaultApiLauncher.enableLogs(context, a_bEnableLogs);
    }
    
    /**
     * Method use to set by default the product name value
     * 
     * @param a_SyncProductName define the product name type
     */
    public static void setSyncProductName(final CoreConfig.SyncProductName a_SyncProductName)
    {
    	if(LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + " setSyncProductName ");
    	
    	// Sets a process-wide value in CoreConfig, so it affects every later reader, not only this
    	// factory.
    	CoreConfig.setSyncProductName(a_SyncProductName);
    }
    
    
}
