/*
 * Receives several items packed into one ItemContainerStream on success.
 */
package com.minonia.p2p.callbacks;

import com.minonia.p2p.io.ItemContainerStream;

public interface IGetItemsAsZipCallback extends IClientRequestCallback {
	void success(ItemContainerStream zipStream);
}
