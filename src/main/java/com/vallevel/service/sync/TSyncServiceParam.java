package com.vallevel.service.sync;

import android.content.Context;

import com.vallevel.service.ServiceParserConfig;

/**
 * Parameters of the sync service component, read from the parameters of its service entry in
 * the service config; a parameter that is absent keeps its default below.
 */
public class TSyncServiceParam
{
	/** default number of entries kept in the sync history */
	public static final int DEFAULT_JOURNAL_SIZE = 10;

	public String _syncServerUrl;
	public boolean _syncOverWifi = false;
	public int _transferMode = 1;
	public int _transferModeAuto = 1;
	public boolean _syncWhileRoaming = false;
	public int _journalSize = DEFAULT_JOURNAL_SIZE;
	public boolean _enableAuthMd5 = false;
	public boolean _stopSyncLowBattery = false;
	public boolean _cleanServiceAfterSimSwap = false;
	public boolean _simSwapManagement = false;
	public String _productLanguage = "en";
	public boolean _bWhiteMark = false;
	public int _timeout = 60000;
	public int _timeoutWifi = 60000;
	public boolean _siteMinderAuthEnabled = false;
	public boolean _bJSessionIdValidityNull = false;
	public boolean _bSyncAccountNative = false;
	public long _syncMinDelayInterval = 0;
	public long _retrySyncMinInterval = 0;
	public int _maxNbDailySync = 0;
	public boolean _authMsisdn = false;
	public boolean _light = false;
	public int _lastOperationsListSize = 10;
	public boolean _bForceSlowSyncRequiredFromVersionCode = false;
	public String _authenticationHeaderKey;
	public boolean _deleteOnExport = false;
	public boolean _wifiAuthByToken = false;
	public String _transportClassName;
	public boolean _proxyManagementEnabled = false;
	public int _maxMsgSize = 64000;
	public int _maxMsgSizeWifi = 64000;
	public int _maxMsgSizeMultiMediaWifi = 64000;
	public int _connectionRetries = 1;
	public int _retryDelay = 5000;
	public boolean _cookiesEnabled = true;
	public boolean _compressionEnabled = false;
	public int _nMaxAuthAttempts = 2;

	private final Context _context;

	private final SyncSharedPreferencesController _preferences;

	public TSyncServiceParam(Context a_Context, SyncSharedPreferencesController a_Preferences)
	{
		_context = a_Context;
		_preferences = a_Preferences;
	}

	private static String string(ServiceParserConfig.TServiceParameters a_Params, String a_Name, String a_Default)
	{
		String value = a_Params.get(a_Name);
		return value != null ? value : a_Default;
	}

	public void parseSyncOptionnalParameters(ServiceParserConfig.TServiceParameters a_Params)
	{
		if (a_Params == null)
		{
			return;
		}
		_syncServerUrl = string(a_Params, "syncServerUrl", _syncServerUrl);
		_syncOverWifi = a_Params.getBoolean("syncOverWifi", _syncOverWifi);
		_transferMode = a_Params.getInt("transferMode", _transferMode);
		_transferModeAuto = a_Params.getInt("transferModeAuto", _transferModeAuto);
		_syncWhileRoaming = a_Params.getBoolean("syncWhileRoaming", _syncWhileRoaming);
		_journalSize = a_Params.getInt("journalSize", _journalSize);
		_enableAuthMd5 = a_Params.getBoolean("enableAuthMd5", _enableAuthMd5);
		_stopSyncLowBattery = a_Params.getBoolean("stopSyncLowBattery", _stopSyncLowBattery);
		_cleanServiceAfterSimSwap = a_Params.getBoolean("cleanServiceAfterSimSwap", _cleanServiceAfterSimSwap);
		_simSwapManagement = a_Params.getBoolean("simSwapManagement", _simSwapManagement);
		_productLanguage = string(a_Params, "productLanguage", _productLanguage);
		_bWhiteMark = a_Params.getBoolean("whiteMark", _bWhiteMark);
		_timeout = a_Params.getInt("timeout", _timeout);
		_timeoutWifi = a_Params.getInt("timeoutWifi", _timeoutWifi);
		_siteMinderAuthEnabled = a_Params.getBoolean("siteMinderAuthEnabled", _siteMinderAuthEnabled);
		_bJSessionIdValidityNull = a_Params.getBoolean("jSessionIdValidityNull", _bJSessionIdValidityNull);
		_bSyncAccountNative = a_Params.getBoolean("syncAccountNative", _bSyncAccountNative);
		_syncMinDelayInterval = a_Params.getLong("syncMinDelayInterval", _syncMinDelayInterval);
		_retrySyncMinInterval = a_Params.getLong("retrySyncMinInterval", _retrySyncMinInterval);
		_maxNbDailySync = a_Params.getInt("maxNbDailySync", _maxNbDailySync);
		_authMsisdn = a_Params.getBoolean("authMsisdn", _authMsisdn);
		_light = a_Params.getBoolean("light", _light);
		_lastOperationsListSize = a_Params.getInt("lastOperationsListSize", _lastOperationsListSize);
		_bForceSlowSyncRequiredFromVersionCode = a_Params.getBoolean("forceSlowSyncRequiredFromVersionCode", _bForceSlowSyncRequiredFromVersionCode);
		_authenticationHeaderKey = string(a_Params, "authenticationHeaderKey", _authenticationHeaderKey);
		_deleteOnExport = a_Params.getBoolean("deleteOnExport", _deleteOnExport);
		_wifiAuthByToken = a_Params.getBoolean("wifiAuthByToken", _wifiAuthByToken);
		_transportClassName = string(a_Params, "transportClassName", _transportClassName);
		_proxyManagementEnabled = a_Params.getBoolean("proxyManagementEnabled", _proxyManagementEnabled);
		_maxMsgSize = a_Params.getInt("maxMsgSize", _maxMsgSize);
		_maxMsgSizeWifi = a_Params.getInt("maxMsgSizeWifi", _maxMsgSizeWifi);
		_maxMsgSizeMultiMediaWifi = a_Params.getInt("maxMsgSizeMultiMediaWifi", _maxMsgSizeMultiMediaWifi);
		_connectionRetries = a_Params.getInt("connectionRetries", _connectionRetries);
		_retryDelay = a_Params.getInt("retryDelay", _retryDelay);
		_cookiesEnabled = a_Params.getBoolean("cookiesEnabled", _cookiesEnabled);
		_compressionEnabled = a_Params.getBoolean("compressionEnabled", _compressionEnabled);
		_nMaxAuthAttempts = a_Params.getInt("maxAuthAttempts", _nMaxAuthAttempts);
	}
}
