/*
 * Accepts the reply to a request and discards it: success, error and onUnauthorized all do
 * nothing, so the sender receives no outcome.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.callbacks.IRequestCallback;
import com.minonia.p2p.common.P2PException;

class RequestCallback implements IRequestCallback {

    final ServiceWrapperStub outer;

    RequestCallback(final ServiceWrapperStub outer) {
        this.outer = outer;
    }

    @Override
    public void onUnauthorized() {

    }

    @Override
    public void success() {

    }

    @Override
    public void error(final P2PException ex) {
    }
}
