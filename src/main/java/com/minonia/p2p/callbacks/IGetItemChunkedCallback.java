/*
 * Receives an InputStream chunk with long from and to bounds, or noContent.
 */
package com.minonia.p2p.callbacks;

import java.io.InputStream;

public interface IGetItemChunkedCallback extends IClientRequestCallback {
	void success(InputStream content, long chunkedFrom, long chunkedTo);
	void noContent();
}
