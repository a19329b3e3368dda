/*
 * Receives a statusCode string map together with a raw stream, or the map alone on noContent.
 */
package com.minonia.p2p.callbacks;

import java.io.InputStream;
import java.util.Map;

public interface IGetRawStream extends IClientRequestCallback {
	void success(Map<String, String> statusCode, InputStream content);
	void noContent(Map<String, String> statusCode);
}
