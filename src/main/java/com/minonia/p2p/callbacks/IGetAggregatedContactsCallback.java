/*
 * Receives aggregated contacts as an InputStream, or a noContent signal instead.
 */
package com.minonia.p2p.callbacks;

import java.io.InputStream;

public interface IGetAggregatedContactsCallback extends IClientRequestCallback {
	void success(InputStream input);
	void noContent();
}
