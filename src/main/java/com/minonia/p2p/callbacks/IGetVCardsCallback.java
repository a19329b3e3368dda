/*
 * Receives a parsed VCard array on success, or a noContent signal.
 */
package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.VCard;

public interface IGetVCardsCallback extends IClientRequestCallback {
	void success(VCard[] vCards);
	void noContent();
}
