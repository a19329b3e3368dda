/*
 * Declares one success signal with no payload on top of IClientRequestCallback.
 */
package com.minonia.p2p.callbacks;

public interface IUpdateProgressCallback extends IClientRequestCallback {
	void success();
}
