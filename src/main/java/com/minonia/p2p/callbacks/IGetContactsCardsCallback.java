/*
 * Receives contact cards as an InputStream together with an int size.
 */
package com.minonia.p2p.callbacks;

import java.io.InputStream;

public interface IGetContactsCardsCallback extends IClientRequestCallback {
	void success(int size, InputStream content);
}
