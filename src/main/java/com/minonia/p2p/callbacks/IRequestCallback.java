/*
 * Adds a single success method with no arguments to IClientRequestCallback.
 */
package com.minonia.p2p.callbacks;

public interface IRequestCallback extends IClientRequestCallback {
	void success();
}
