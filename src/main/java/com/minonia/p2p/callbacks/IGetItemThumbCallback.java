/*
 * Receives thumbnail content with its content type string, or unAvailable.
 */
package com.minonia.p2p.callbacks;

import java.io.InputStream;

public interface IGetItemThumbCallback extends IClientRequestCallback {
	void success(InputStream content, String contentType);
	void unAvailable();
}
