/*
 * Receives parsed Settings on success, or a noContent signal.
 */
package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.settings.Settings;

public interface IGetSettingsCallback extends IClientRequestCallback {
	void success(Settings settings);
	void noContent();
}
