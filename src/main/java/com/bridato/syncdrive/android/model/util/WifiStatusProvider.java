/*
 * Reports the device's Wi-Fi and network state by querying the injected WifiManager,
 * ConnectivityManager, TelephonyManager and system settings. getSSID(WifiInfo) derives the SSID,
 * swapping in the hotspot's configured name while the device hosts an access point.
 * isWifiConnected and getWifiConnectedIpAddress build on that SSID and on isAPModeEnabled, which
 * reaches a hidden WifiManager method by reflection. The one mutable field holds the last SSID
 * seen by isWifiConnected. The remaining checks read connectivity, telephony, sleep policy and
 * scan results directly.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.ContentResolver;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.minonia.util.Log;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * With a javax.inject container one instance is shared by every injection point, so
 * currentWiFiSSID is shared too.
 */
@Singleton
public class WifiStatusProvider {

    private static final String LOG_TAG = "WifiStatusProvider";
    
    /**
     * Result codes of getPreferredNetworkStatus.
     */
    public static final int PREFERRED_NETWORK_AVAILABLE = 1;
    public static final int PREFERRED_NETWORK_NOT_AVAILABLE = 2;
    public static final int NO_OTHER_NETWORKS_AVAILABLE = 3;

    private final WifiManager mWifiManager;
    private final ConnectivityManager mConnectivityManager;
    private final TelephonyManager mTelephonyManager;
    private final Log mLog;
    private final ContentResolver mContentResolver;
    
    /**
     * Empty until the first isWifiConnected call or setter call.
     */
    private String currentWiFiSSID = "";
    
    @Inject
    public WifiStatusProvider(WifiManager wifiManager, ConnectivityManager connManager,
            TelephonyManager telephonyManager, Log pLog, ContentResolver contentResolver) {
        pLog.d(LOG_TAG, "WifiStatusProvider()");
        mWifiManager = wifiManager;
        mConnectivityManager = connManager;
        mTelephonyManager = telephonyManager;
        mLog = pLog;
        mContentResolver = contentResolver;
    }

    public String getSSID() {
		return getSSID(mWifiManager.getConnectionInfo());
    }

	/**
	 * The hotspot branch takes precedence over the station connection. If the AP configuration
	 * cannot be read, the name becomes SsidGetter.DEFAULT_AP_SSID. If the configuration or its
	 * SSID is null, the value from info is kept unchanged.
	 */
	protected String getSSID(WifiInfo info) {
		String mSSID = "";
		String BSSID = "";
		
		if (info != null) {
			mSSID = info.getSSID();
			BSSID = info.getBSSID();
		}
		
		if (isAPModeEnabled()) {
			mLog.i(LOG_TAG, "isWifiApEnabled() returns true, ie wifiApState == WIFI_AP_STATE_ENABLED?");
			try {
				// hidden API, accessed via reflection
				Method wifiConfigManager = mWifiManager.getClass().getMethod("getWifiApConfiguration");
				WifiConfiguration config = (WifiConfiguration) wifiConfigManager.invoke(mWifiManager);
				if (config != null && config.SSID != null) {
					mSSID = config.SSID.replace("\"", "");
				}
			} catch (Exception e) {
				mLog.e(LOG_TAG, "getWifiApConfiguration", e);
				mSSID = SsidGetter.DEFAULT_AP_SSID;
			}
		} else if (!TextUtils.isEmpty(mSSID) && !TextUtils.isEmpty(BSSID)) {
				mSSID = mSSID.replace("\"", "");
		}
		
		// isAPModeEnabled is evaluated a second time here, so each call performs the reflection
		// lookup twice.
		mLog.i(LOG_TAG, "full WifiInfo: SSID=%s[%s],[APmodeNEW=%s]", mSSID, (info==null) ? "null" : info.toString(), isAPModeEnabled() ? "ENABLED" : "DISABLED");

		return mSSID;
	}

	/**
	 * Any failure is logged and reported as false: a missing method, an access error or a failed
	 * cast.
	 */
	public boolean isAPModeEnabled() {
		try {
			return (boolean) mWifiManager.getClass().getDeclaredMethod("isWifiApEnabled").invoke(mWifiManager);
		} catch (Exception e) {
			mLog.e(LOG_TAG, "isWifiApEnabled", e);
		}
		return false;
	}
  
    /**
     * There are two ways to succeed. In station mode the radio must be on, info present, SSID and
     * BSSID non-empty, and an IP assigned. In AP mode a non-empty SSID suffices, whatever the IP.
     * The SSID is cached even when the result is false.
     */
    public boolean isWifiConnected() {
    	boolean isWifi = false;
   
    	final WifiInfo info = mWifiManager.getConnectionInfo();
    	mLog.i(LOG_TAG, "isWifiConnected(): WifiEnabled=%s, WiFiInfo.SupplicantState=%s", 
    			mWifiManager.isWifiEnabled() ? "YES" : "NO", info == null ? "null" : WifiInfo.getDetailedStateOf(info.getSupplicantState()).toString()
    			);

    	final String BSSID = info != null ? info.getBSSID() : null;
    	final String ssid = getSSID(info);
		setCurrentWiFiSSID(ssid);
        
    	if (mWifiManager.isWifiEnabled() && info != null  && !TextUtils.isEmpty(ssid)  && !TextUtils.isEmpty(BSSID)) {
    		final int IP = info.getIpAddress();
    		// getIpAddress packs the lowest octet first, so 0x0101A8C0 logs as 192.168.1.1. Zero
    		// means no address has been assigned.
    		isWifi = IP != 0;
    		mLog.d(LOG_TAG, "isWifiConnected(wifiEnabled): %b, IP=%d.%d.%d.%d", isWifi, (IP & 0xff), (IP >> 8 & 0xff), (IP >> 16 & 0xff), (IP >> 24 & 0xff));
    	} else if (isAPModeEnabled() && !TextUtils.isEmpty(ssid)) {
    		// Here info may be null, in which case the IP is logged as 0.
    		final int IP = info != null ? info.getIpAddress() : 0;
    		isWifi = true;
    		mLog.d(LOG_TAG, "isWifiConnected(APmode): %b, IP=%d.%d.%d.%d", isWifi, (IP & 0xff), (IP >> 8 & 0xff), (IP >> 16 & 0xff), (IP >> 24 & 0xff));
		} else {
			mLog.d(LOG_TAG, "isWifiConnected(): %b, IP = unknown", isWifi);
		}
    	return isWifi;
    }
    
    /**
     * Uses the same two paths as isWifiConnected, but the SSID must equal matchingSsid exactly.
     * Returns the dotted address, or an empty string. matchingSsid must be non-null whenever the
     * SSID is non-empty, since compareTo throws on null.
     */
    public String getWifiConnectedIpAddress(String matchingSsid) {
        boolean isWifi = false;
        int IP = 0;

        final WifiInfo info = mWifiManager.getConnectionInfo();
    	mLog.i(LOG_TAG, "getWifiConnectedIpAddress(): matchingSsid=%s, WifiEnabled=%s, WiFiInfo.SupplicantState=%s", 
    			matchingSsid,
    			mWifiManager.isWifiEnabled() ? "YES" : "NO", info == null ? "null" : WifiInfo.getDetailedStateOf(info.getSupplicantState()).toString()
    			);

        final String ssid = getSSID(info);
        
    	if (mWifiManager.isWifiEnabled() && info != null  && !TextUtils.isEmpty(ssid)  && ssid.compareTo(matchingSsid)==0) {
    		IP = info.getIpAddress();
    		isWifi = IP != 0;
    		mLog.d(LOG_TAG, "getWifiConnectedIpAddress(wifiEnabled): %b, IP=%d.%d.%d.%d", isWifi, (IP & 0xff), (IP >> 8 & 0xff), (IP >> 16 & 0xff), (IP >> 24 & 0xff));
    	} else if (isAPModeEnabled() && !TextUtils.isEmpty(ssid) && ssid.compareTo(matchingSsid)==0) {
    		// The AP branch reports success even when info is null and IP stays 0.
    		IP = info != null ? info.getIpAddress() : 0;
    		isWifi = true;
    		mLog.d(LOG_TAG, "getWifiConnectedIpAddress(APmode): %b, IP=%d.%d.%d.%d", isWifi, (IP & 0xff), (IP >> 8 & 0xff), (IP >> 16 & 0xff), (IP >> 24 & 0xff));
		} else {
			mLog.d(LOG_TAG, "getWifiConnectedIpAddress(): %b, IP = unknown", isWifi);
		}
    	
    	if (isWifi) {
    		// On little-endian devices the bytes are reversed so the first octet becomes most
    		// significant: 0x0101A8C0 becomes 0xC0A80101, and toByteArray yields C0 A8 01 01.
    		IP = ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(IP) : IP;
    		byte[] ipByteArray = BigInteger.valueOf(IP).toByteArray(); 
    		String IPstring = "";
    		try {
				// getByAddress accepts only 4- or 16-byte arrays. Other lengths, such as the
				// single byte produced for IP 0, throw here and yield an empty string.
				IPstring = InetAddress.getByAddress(ipByteArray).getHostAddress();
				mLog.d(LOG_TAG, "getWifiConnectedIpAddress(): converted, IP = " + IPstring);
			} catch (UnknownHostException ex) {
				mLog.d(LOG_TAG, "getWifiConnectedIpAddress(): unable to get host address, IP = unknown");
			}
    		return IPstring;
    	} else {
    		return "";
    	}
    }

    /**
     * Only checks that the radio is on or a hotspot is active, not that a network is joined.
     */
    public boolean isWifiNetworkConnected() {
		mLog.d(LOG_TAG, "isWifiEnabled()=%b", mWifiManager.isWifiEnabled());
		return mWifiManager.isWifiEnabled() || isAPModeEnabled();
    }

    /**
     * Delegates to isWifiConnected, so it also updates currentWiFiSSID.
     */
    public boolean isWifiOnly() {
    	boolean wifiOnly = isWifiConnected();
    	mLog.d(LOG_TAG, "isWifiOnly(): %b", wifiOnly);
        return wifiOnly;
    }

    /**
     * While hosting a hotspot this returns true even when there is no active network.
     */
    public boolean isAnyNetworkAvailable() {
        boolean anyNwAvailable = isAnyNetworkWithInternetAvailable();
		if (!anyNwAvailable) {
			anyNwAvailable = isAPModeEnabled();
			mLog.d(LOG_TAG, "API=%d, no active network, return apmode=%b!", Build.VERSION.SDK_INT, anyNwAvailable);
		}
        return anyNwAvailable;
    }
    
    public boolean isAnyNetworkWithInternetAvailable() {
    	boolean anyNwAvailable = false;
    	
		if (mConnectivityManager == null) {
			mLog.d(LOG_TAG, "no connectivity manager? weird....");
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			final NetworkInfo currentNetwork = mConnectivityManager.getActiveNetworkInfo();
			anyNwAvailable = (currentNetwork != null && currentNetwork.isConnected());
		} else {
			final Network currentNetwork = mConnectivityManager.getActiveNetwork();
			anyNwAvailable = (currentNetwork != null);
			if (anyNwAvailable) {
				mLog.d(LOG_TAG, "API=%d, has active network=%s", Build.VERSION.SDK_INT, currentNetwork.toString());
			}
		}
		return anyNwAvailable;
	}
    
    /**
     * Returns the ConnectivityManager type constant of the connected active network, or -1 when
     * there is none or no manager.
     */
    public int getNetworkConnectionType() {
        NetworkInfo activeNetworkInfo = null;
        if (mConnectivityManager != null) {
            activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        }
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return activeNetworkInfo.getType();
        }
        return -1;
    }

    /**
     * Returns true when there is no mobile NetworkInfo or it is not available, and false when
     * mobile is available.
     */
    public boolean isMobileAvailable() {
        final NetworkInfo ni = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return ni == null || !ni.isAvailable();
    }

    public boolean isMobileDataConnected() {
        final NetworkInfo ni = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return ni != null && ni.isConnected();
    }

    /**
     * Any state but SIM_STATE_ABSENT passes, except SIM_STATE_UNKNOWN (0) on a device whose phone
     * type is NONE.
     */
    public boolean isSimInsertedAndNotInAirplaneMode() {
        int simState = mTelephonyManager.getSimState();
        int phoneType = mTelephonyManager.getPhoneType();
        return simState != TelephonyManager.SIM_STATE_ABSENT
                && (simState != 0 || phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks whether the active network is a Wi-Fi or mobile connection.
     */
    public boolean checkDataConnectionEstablished() {
        // Only the active network's type is inspected, not whether it is connected; any other type
        // gives false.
        boolean dataEstablished = false;
        if (mConnectivityManager != null) {
            final NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
            if (ni != null) {
                if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                    dataEstablished = true;
                } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                    dataEstablished = true;
                }
            }
        }
        return dataEstablished;
    }
    
    public int getWifiSleepPolicy() {
        // Reads the Global key through Settings.System.getInt; a missing setting yields
        // WIFI_SLEEP_POLICY_DEFAULT.
        return Settings.System.getInt(mContentResolver, Settings.Global.WIFI_SLEEP_POLICY,
                Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
    }
    
    /**
     * Values outside the three known policies map to an empty string.
     */
    public String getWifiSleepPolicyName() {
        String name = "";
        int policy = getWifiSleepPolicy();
        switch (policy) {
            case Settings.Global.WIFI_SLEEP_POLICY_DEFAULT:
                name = "WIFI_SLEEP_POLICY_DEFAULT";
                break;
            case Settings.Global.WIFI_SLEEP_POLICY_NEVER:
                name = "WIFI_SLEEP_POLICY_NEVER";
                break;
            case Settings.Global.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
                name = "WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED";
                break;
            default:
                break;
        }
        return name;
    }
    
    /**
     * startScan is asynchronous, so getScanResults may return results of an earlier scan. A null
     * or empty list gives NO_OTHER_NETWORKS_AVAILABLE. A non-empty list gives
     * PREFERRED_NETWORK_AVAILABLE only on an exact SSID match, otherwise NOT_AVAILABLE. An empty
     * preferredNetwork never matches.
     */
    public int getPreferredNetworkStatus(String preferredNetwork) {
    	int preferredNetworkStatus = NO_OTHER_NETWORKS_AVAILABLE; 
    	
    	try {
    		if (mWifiManager != null) {
    			mWifiManager.startScan();
    			List<ScanResult> results = mWifiManager.getScanResults();
    			if ((results != null)) {
    				if(results.size() > 0) {
    					mLog.d("WifiStatusProvider", "SizeOfScan=" + results.size());
    					preferredNetworkStatus = PREFERRED_NETWORK_NOT_AVAILABLE; // False
    					for (int scanResult = 0; scanResult < results.size(); scanResult++) {
    						String wifiNetworkName = results.get(scanResult).SSID;

    						if (!preferredNetwork.isEmpty()) {
    							if (preferredNetwork.equals(wifiNetworkName)) {
    								preferredNetworkStatus = PREFERRED_NETWORK_AVAILABLE; // True
    								break;
    							}
    						}
    					}
    				}
    			}
    		} else {
    			preferredNetworkStatus = PREFERRED_NETWORK_NOT_AVAILABLE;
    		}
    	} catch (Exception e) {
    		mLog.d(LOG_TAG, "Exception : wifi network list : " + e.getMessage());
    	}
    	
    	mLog.d(LOG_TAG, "Preferred network status=%d", preferredNetworkStatus);
    	return preferredNetworkStatus;
    }

	public String getCurrentWiFiSSID() {
		return currentWiFiSSID;
	}

	public void setCurrentWiFiSSID(String currentWiFiSSID) {
		this.currentWiFiSSID = currentWiFiSSID;
	}

}
