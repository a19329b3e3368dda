/*
 * Receives an ItemCollection on success. Its two notReady overloads pair a retryAfter integer with
 * either a Progress or a message string.
 */
package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Progress;

public interface IItemCollectionCallback extends IClientRequestCallback {
	void success(ItemCollection items);
	void notReady(int retryAfter, Progress progress);
	void notReady(int retryAfter, String message);
}
