/*
 * Receives a single boolean status value on success.
 */
package com.minonia.p2p.callbacks;

public interface IGetGlobalStatusCallback extends IClientRequestCallback {
	void success(boolean status);
}
