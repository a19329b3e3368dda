/*
 * Receives raw content as an InputStream, or a noContent signal.
 */
package com.minonia.p2p.callbacks;

import java.io.InputStream;

public interface IGetRawContentCallback extends IClientRequestCallback {
	void success(InputStream content);
	void noContent();
}
