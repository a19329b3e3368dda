package com.vallevel.api.sync.launcher;

/**
 * Told when the device service starts and stops.
 */
public interface ServiceObserver
{
	void onServiceStarted();

	void onServiceStopped();
}
