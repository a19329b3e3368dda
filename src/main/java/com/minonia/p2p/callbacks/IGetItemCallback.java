/*
 * Receives item content as an InputStream, plus headers that map each name to a list of values.
 */
package com.minonia.p2p.callbacks;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface IGetItemCallback extends IClientRequestCallback {
	void success(InputStream content, Map<String, List<String>> headers);
}
