/*
 * Routes traffic for one host over the high-priority mobile network
 * (ConnectivityManager.TYPE_MOBILE_HIPRI), reaching the hidden ConnectivityManager calls by
 * reflection, and can later undo that. forceMobileConnectionForAddress checks the HIPRI state and
 * asks for the enableHIPRI feature. It then resolves the host to a packed IPv4 int through
 * extractAddressFromUrl and lookupHost, polls once per second until HIPRI is connected or the
 * timeout runs out, and requests a host route. restoreDefaultConnection releases the feature. Both
 * write the shared _isForceMobile and _networkType fields, which the two getters read back.
 */
package com.vallevel.tools.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Network3GTools
{
    private static final String TAG = "Network3GTools - ";
    private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
    
    /**
     * Feature name passed to both startUsingNetworkFeature and stopUsingNetworkFeature; the two
     * must use the same string so the stop releases what the start requested.
     */
    private static final String ENABLE_HIPRI = "enableHIPRI";
    
    /**
     * Outcome of the last force or restore: set from the HIPRI state, the start result and finally
     * requestRouteToHost, cleared by a successful restore.
     */
    private boolean _isForceMobile = false;
    
    /**
     * Label derived from the HIPRI subtype; empty until a force attempt reaches the subtype
     * switch, and emptied again when restore succeeds.
     */
    private String _networkType = "";

    /**
     * Every force and restore call checks this for null before using it.
     */
    private ConnectivityManager _connectivityManager = null;

    public Network3GTools(Context context)
    {
        _isForceMobile = false;

        _connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    public boolean isForceMobileConnection()
    {
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP,TAG + "isForceMobileConnection : " + _isForceMobile);
        }
        
        return _isForceMobile;
    }
    
    public String getNetWorkType()
    {
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP,TAG + "getNetWorkType : " + _networkType);
        }
        
        return _networkType;
    }
 
    public void forceMobileConnectionForAddress(String address)
    {
        // A timeout of 60 means at most about sixty one-second polls before the route is
        // requested.
        forceMobileConnectionForAddress(address, 60);
    }
    
    /**
     * connectionTimeout counts one-second sleeps, not milliseconds. Nothing is returned; callers
     * read isForceMobileConnection and getNetWorkType afterwards.
     */
    public void forceMobileConnectionForAddress(String address, int connectionTimeout/*1 second*/)
    {
        if(LOCAL_DEBUG)
        {   
            Log.d(CoreConfig.TAG_APP,TAG + "forceMobileConnectionForAddress : " + address);
        }
        
        // Cleared first so a failed attempt never reports the result of an earlier one.
        _isForceMobile = false;
        
        if(_connectivityManager == null)
        {
            Log.e(CoreConfig.TAG_APP,TAG + "forceMobileConnectionForAddress ConnectivityManager is null, cannot try to force a mobile connection");
            _isForceMobile = false;
            return;
        }

        try
        {
            // This NetworkInfo is kept and read again at the end for the subtype, so the label
            // reflects the state before the wait.
            NetworkInfo networkInfo = _connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);

            if (networkInfo == null)
            {
                Log.e(CoreConfig.TAG_APP,TAG + "forceMobileConnectionForAddress NetworkInfo is null, cannot try to force a mobile connection");
                _isForceMobile = false;
                return;
            }
            
            NetworkInfo.State networkState = networkInfo.getState();
            if(LOCAL_DEBUG)
            {            
                Log.d(CoreConfig.TAG_APP,TAG + "TYPE_MOBILE_HIPRI network state: " + networkState);
            }
            
            // A HIPRI link that is already connected or connecting counts as forced for now; the
            // start result and the route request below can still change this.
            if ((NetworkInfo.State.CONNECTED.compareTo(networkState) == 0) ||
                (NetworkInfo.State.CONNECTING.compareTo(networkState) == 0))
            {
                _isForceMobile = true;
            }

            int result = 0;
            try
            {
                //invoke _connectivityManager.startUsingNetworkFeature for functionname enableHIPRI
                Method connMgrMethod = _connectivityManager.getClass().getMethod("startUsingNetworkFeature", 
                                                                                 Integer.TYPE, String.class);
                // 0 is the value of ConnectivityManager.TYPE_MOBILE, the network on which the
                // enableHIPRI feature is asked for.
                Integer argument = 0;
                result = (Integer)connMgrMethod.invoke(_connectivityManager, argument, ENABLE_HIPRI);
            }
            catch (Exception e)
            {
                // call failed, report it as a failure
                result = -1;
            }
            
            if (LOCAL_DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "forceMobileConnectionForAddress startUsingNetworkFeature for enableHIPRI result: " + result);
            }
            
            // startUsingNetworkFeature returns -1 on failure and 0 when the feature is already
            // active. Any other value leaves the flag as set by the state check above. A thrown
            // exception sets result to -1, so it is treated as a failure.
            if (-1 == result) 
            {
                if (CoreConfig.DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "forceMobileConnectionForAddress Wrong result of startUsingNetworkFeature, maybe problems");
                }
                _isForceMobile = false;
            }

            // if the HIPRI type is reported as active, then our work is already done
            if (0 == result) 
            {
                if (CoreConfig.DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "forceMobileConnectionForAddress No need to perform additional network settings");
                }
                
                _isForceMobile = true;
            }

            // Resolved before the wait. A failed lookup gives -1, and that value is passed on to
            // requestRouteToHost unchanged.
            int hostAddress = getHostAddress(address); 
            if (LOCAL_DEBUG)
            {
                Log.d(CoreConfig.TAG_APP,TAG + "forceMobileConnectionForAddress host address transformation = " + hostAddress); 
            }

            // wait a little bit. Startin : 1 second
            int retryCount = 0;
            // Each pass sleeps one second. Once HIPRI reports CONNECTED, one more second passes
            // and the loop ends. An interrupt also ends the wait early, and the route is still
            // requested afterwards.
            while (retryCount < connectionTimeout)
            {                   
                try
                {
                    NetworkInfo networkInfoHIPRI = _connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
                    
                    if (NetworkInfo.State.CONNECTED.compareTo(networkInfoHIPRI.getState()) == 0)
                    {
                        Thread.sleep(1000); // Give a change to really establish the connexion
                        break;
                    }
                    else
                    {
                        Thread.sleep(1000);
                    }
                }
                catch (InterruptedException e) 
                {
                    // ignore it
                    break;
                }

                retryCount ++;
            }
 
            try
            {
                Class targetClass = _connectivityManager.getClass();
                Method targetMethod = targetClass.getMethod("requestRouteToHost", 
                                                            Integer.TYPE, Integer.TYPE);
                
                // The route result replaces whatever the earlier steps set, so it decides the
                // final flag. If the reflective call throws, the flag keeps its value from the
                // start step.
                _isForceMobile = (Boolean)targetMethod.invoke(_connectivityManager, ConnectivityManager.TYPE_MOBILE_HIPRI, 
                                                             hostAddress);
            }
            catch (Exception e)
            {
                // call failed, keep the current state
            }
            
            if (LOCAL_DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "forceMobileConnectionForAddress requestRouteToHost result: " + _isForceMobile);
            }
            
            if (!_isForceMobile)
            {
                if (CoreConfig.DEBUG)
                {
                    Log.d(CoreConfig.TAG_APP, TAG + "Wrong requestRouteToHost result: expected true, but was false"); 
                }
            }
            
            // Read from the NetworkInfo fetched before the wait, not from the one polled in the
            // loop.
            int mobileType = networkInfo.getSubtype();
            
            // For example, NETWORK_TYPE_HSDPA falls through to "3g" and NETWORK_TYPE_LTE gives
            // "4g". Any subtype not listed gets the default label and a debug log.
            switch (mobileType)
            {
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    _networkType = "cdma";
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    _networkType = "gprs";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    _networkType = "4g";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    _networkType = "edge";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    _networkType = "3g";
                    break;
                default:
                    _networkType = "unknwown";
                    if (CoreConfig.DEBUG)
                    {
                        Log.d(CoreConfig.TAG_APP, TAG + "forceMobileConnectionForAddress: unknown mobile subtype = " + networkInfo.getSubtype());
                    }
                    break;
            }

        }
        catch (Exception e)
        {
            // Any exception, such as a runtime error from the polled NetworkInfo, ends the attempt
            // with the flag and label as they were last set.
            Log.e(CoreConfig.TAG_APP, TAG + "forceMobileConnectionForAddress: exception ", e);
            
            return;
        }
    }

    /**
     * Returns false only when stopUsingNetworkFeature reports -1 or the manager is null. If the
     * reflective call throws, result stays 0, so that case counts as success.
     */
    public boolean restoreDefaultConnection()
    {
        if(_connectivityManager != null)
        {
            boolean disconnectNetworkOK = false;
            
            // Cleared before the call and set back to true only when the stop fails, so the flag
            // keeps reporting the forced state in that case.
            _isForceMobile = false;
            
            int result = 0;
            try 
            {
                //invoke _connectivityManager.stopUsingNetworkFeature for functionname enableHIPRI
                Method connMgrMethod = _connectivityManager.getClass().getMethod("stopUsingNetworkFeature", 
                                                                                 Integer.TYPE, String.class);
                Integer argument = 0;
                
                result = (Integer)connMgrMethod.invoke(_connectivityManager, argument, ENABLE_HIPRI);
            }
            catch (Exception e) 
            {}

            if (LOCAL_DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "restoreDefaultConnection for enableHIPRI result: " + result);
            } 
            
            if(result == -1)
            {
                Log.e(CoreConfig.TAG_APP, TAG + "restoreDefaultConnection stopUsingNetworkFeature failed");
                _isForceMobile = true;
            }
            else
            {
                disconnectNetworkOK = true;                    
                _networkType = "";
            }

            return disconnectNetworkOK;
        }
        else
        {
            Log.e(CoreConfig.TAG_APP, TAG + "restoreDefaultConnection ConnectivityManager is null, cannot try to force a mobile connection");
            return false;
        }
    }
    
    /*
     * get host address
     */
    private static int getHostAddress(String address)
    {
        String hostAddress = extractAddressFromUrl(address);
        int result = -1;
       
        if (LOCAL_DEBUG)
        {
            Log.d(CoreConfig.TAG_APP, TAG + "Source address: " + address + " host address to route: " + hostAddress); 
        }
      
        result = lookupHost(!TextUtils.isEmpty(hostAddress) ? hostAddress : address); 
        
        if (-1 == result)
        {
            if (CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.TAG_APP, TAG + "Wrong host address transformation, result was -1"); 
            }
            return -1;
        }

        return result; 
    }
    
    /**
     * Cuts in a fixed order: the scheme up to "://", then everything from the first ':', then from
     * the first '/', then from the first '?'. A "://" at index 0 is not stripped, because the
     * check needs an index above 0. A string without any of these markers is returned whole.
     */
    private static String extractAddressFromUrl(String url)
    {
        String urlToProcess = null;
        
        //find protocol
        int protocolEndIndex = url.indexOf("://");
        
        if (protocolEndIndex > 0)
        {
            urlToProcess = url.substring(protocolEndIndex + 3);
        }
        else
        {
            urlToProcess = url;
        }
        
        //find port
        int portIndex = urlToProcess.indexOf(':');
        
        if (portIndex >= 0)
        {
            urlToProcess = urlToProcess.substring(0, portIndex);
        }

        //remove path if any
        int pathIndex = urlToProcess.indexOf('/');

        if (pathIndex >= 0)
        {
            urlToProcess = urlToProcess.substring(0, pathIndex);
        }

        //remove all variables in the query string if any
        int variableIndex = urlToProcess.indexOf('?');

        if (variableIndex >= 0)
        {
            urlToProcess = urlToProcess.substring(0, variableIndex);
        }

        return urlToProcess;
    }

    
    private static int lookupHost(String hostname)
    {
        InetAddress inetAddress;
        
        try 
        {
            inetAddress = InetAddress.getByName(hostname);
        } 
        catch (UnknownHostException e) 
        {
            return -1;
        }
        
        byte[] addrBytes;
        int addr;

        addrBytes = inetAddress.getAddress();
        addr = ((addrBytes[3] & 0xff) << 24)
                | ((addrBytes[2] & 0xff) << 16)
                | ((addrBytes[1] & 0xff) << 8)
                | (addrBytes[0] & 0xff);
        return addr;
    }

}
