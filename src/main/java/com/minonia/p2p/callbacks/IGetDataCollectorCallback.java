/*
 * Receives a DataCollection result object on success.
 */
package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.datacollector.DataCollection;

public interface IGetDataCollectorCallback extends IClientRequestCallback {
	void success(DataCollection result);
}
