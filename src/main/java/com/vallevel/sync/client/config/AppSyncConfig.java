package com.vallevel.sync.client.config;

/**
 * Settings of the sync client for one application, filled by the launcher.
 */
public class AppSyncConfig
{
	/** How long (ms) a server session id stays valid; 0 makes every session start a new one. */
	public static long JSESSIONID_VALIDITY = 30 * 60 * 1000L;

	/** Flags of the databases the application syncs. */
	public int DBS;
	public int DBS_SYNCED;
	public String DBS_AUTO_SYNCED;
	public String VERSION;
	public String LANGUAGE;
	/** Adds the message id to the request url. */
	public boolean ADD_MSG_ID_PARAMETER;
	public int CONNECTION_TIME_OUT;
	public int ADAPTATIVE_DELAY;
	public int ADAPTATIVE_MAX_MSG_SIZE;
	/** Authenticates with MD5 digests instead of basic credentials. */
	public boolean AUTH_MD5;
	public boolean SITE_MINDER_AUTH;
	public boolean SYNC_WITHOUT_SEPARATE_INIT;
	/** Light SyncML headers once authenticated. */
	public boolean SYNCML_LIGHT;
	public boolean NO_DEVINF;
	public boolean BACKUP_MODE;
}
