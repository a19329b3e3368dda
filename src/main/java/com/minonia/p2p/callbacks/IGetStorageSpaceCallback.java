/*
 * Receives a StorageSpace object on success.
 */
package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.StorageSpace;

public interface IGetStorageSpaceCallback extends IClientRequestCallback {
	void success(StorageSpace item);
}
