/*
 * Receives application shortcuts as a single InputStream on success.
 */
package com.minonia.p2p.callbacks;

import java.io.InputStream;

public interface IGetApplicationShortcutsCallback extends IClientRequestCallback {
	void success(InputStream input);
}
