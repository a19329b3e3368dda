/*
 * Keeps the DataCollection returned by the peer in the wrapper's mDataCollection field for later
 * code to read; error and unauthorized replies do nothing, so the previous value stays.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.callbacks.IGetDataCollectorCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.datacollector.DataCollection;

class DataCollectorCallback implements IGetDataCollectorCallback {

    final ServiceWrapperStub outer;

    DataCollectorCallback( final ServiceWrapperStub outer ) {
        this.outer = outer;
    }

    @Override
    public void success(final DataCollection dataCollection) {
        // The received object is stored as it is.
        outer.serviceWrapper.mDataCollection = dataCollection;
    }

    @Override
    public void onUnauthorized() {
    }

    @Override
    public void error(final P2PException ex) {
    }
}
