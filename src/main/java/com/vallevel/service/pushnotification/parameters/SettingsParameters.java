package com.vallevel.service.pushnotification.parameters;

import java.io.Serializable;

/**
 * Sync settings that a push carries; -1 (or null) marks a value that is not set.
 */
public class SettingsParameters implements Serializable {
	private static final long serialVersionUID = 1L;

	public String _login;
	public String _password;
	public String _url;
	public int _roaming = -1;
	public int _scheduleType = -1;
	public int _scheduleDayOfWeek = -1;
	public int _scheduleDayOfMonth = -1;
	public int[] _autoSyncAddDbs;
	public int[] _autoSyncRemoveDbs;
}
