package com.vallevel.service.pushnotification.parameters;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A sync that a push asks for: databases, modes, server URIs and how to run it.
 */
public class SyncParameters implements Serializable {
	private static final long serialVersionUID = 1L;

	public int _syncCmd;
	public int[] _databases;
	public int[] _modes;
	public ArrayList<String> _serverUris;
	public boolean _resume;
	public int _syncType;
	public boolean _retrySync;
	public boolean _stopIfNoChange;
	public String _mainType;
}
