/*
 * Supplies items through getNextItem and answers isCancelled. It receives an outcome for each
 * item: success, unAuthorized, error and timeOut each name the Item they concern.
 */
package com.minonia.p2p.callbacks;

import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.Item;

import java.io.InputStream;

public interface IGetMultipleItemsCallback extends IClientRequestCallback {
	boolean isCancelled();
	void success(Item content, InputStream inputStream);
	void unAuthorized(Item item);
	void error(Item item, P2PException e);
    void timeOut(Item item);
    Item getNextItem();
}
