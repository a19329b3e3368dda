/*
 * Reports an auth request either as success with a transaction id string or as unauthorized.
 */
package com.minonia.p2p.callbacks;

public interface IAuthCallback extends IClientRequestCallback {
	void success(String transcationId);
	void unauthorized();
}
