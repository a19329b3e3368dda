package com.vallevel.api.remoteaccess;

/**
 * The remote access API: refreshes the contacts activity kept on the server.
 */
public interface RemoteAccess {

	void registerObserver(RemoteAccessObserver anObserver) throws RemoteAccessException;

	void unregisterObserver(RemoteAccessObserver anObserver) throws RemoteAccessException;

	void refreshContactsActivity();
}
