/*
 * Adds one success method without arguments to IClientRequestCallback.
 */
package com.minonia.p2p.callbacks;

public interface IUpdateItemStatusCallback extends IClientRequestCallback {
	void success();
}
