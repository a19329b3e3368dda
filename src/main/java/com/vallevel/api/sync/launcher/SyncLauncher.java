package com.vallevel.api.sync.launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The sync API: parameters, databases, profiles, sync start/stop and observers.
 */
public interface SyncLauncher
{
	void setSyncParameters(Map<SyncConfigKey, Object> params) throws SyncException;
	Map<SyncConfigKey, Object> getSyncParameters();
	void setAccountFilePath(String a_AccountFilePath);
	void registerDatabase(SyncDatabase a_Database , Map<SyncDatabaseConfigKey, Object> a_DatabaseParameters) throws SyncException;
	void unregisterDatabase(SyncDatabase a_Database) throws SyncException;
	Map<SyncDatabaseConfigKey, Object> getDataBaseConfiguration(SyncDatabase a_Database);
	void setSyncProfile(SyncProfile a_SyncProfile, SyncDatabase a_Database, SyncMode a_SyncMode);
	void setAuthentication(String a_UserName, String a_Password) throws SyncException;
	void resetSyncData() throws SyncException;
	void resetSyncAuthentication() throws SyncException;
	void forceSlowSync(SyncDatabase[] dbs) throws SyncException;
	void forceSlowSync();
	void setHttpHeaders(Map<String, String> headers);
	void resetHttpHeaders();
	void setHttpCookies(Map<String, String> cookies);
	void resetHttpCookies();
	String getSDKVersion();
	@Deprecated
	void startSync(SyncProfile a_SyncProfile ,SyncDatabase[] a_Databases) throws SyncException;
	void startSync(SyncProfile a_SyncProfile ,SyncDatabase[] a_Databases, SyncType a_SyncType) throws SyncException;
	boolean isSyncing();
	void stopSync(boolean a_ForceCloseConnection) throws SyncException;
	boolean resumeLastSync();
	SyncHistoryList getHistory();
	void resetHistory();
	void enableLogs(boolean a_Value);
	void registerSyncObserver(SyncObserver a_Observer) throws SyncException;
	void registerServiceObserver(ServiceObserver a_ServiceObserver) throws SyncException;
	void unregisterSyncObserver(SyncObserver a_Observer) throws SyncException;
	void unregisterServiceObserver(ServiceObserver a_ServiceObserver) throws SyncException;
	void setScheduling(Map<SyncSchedulingKey, Object> schedulingParameters) throws SyncException;
	Map<SyncSchedulingKey, Object> getScheduling() throws SyncException;
	void resetScheduling();
	List<SyncAccount> getContactSyncAccounts();
	void setContactSyncAccounts(ArrayList<SyncAccount> a_SyncAccount) throws SyncException;
	void setDeviceInformation(DeviceInfo a_DeviceInfo) throws SyncException;
	void getPendingCount(SyncDatabase[] dbs) throws SyncException;
}
