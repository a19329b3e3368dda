/*
 * Receives contacts already built into a Contact array on success.
 */
package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.Contact;

public interface IGetContactsCallback extends IClientRequestCallback {
	void success(Contact[] contacts);
}
