/*
 * Acts on the peer's acknowledgement of a pause message by pausing the wrapper's transfer handler
 * when one is set; error and unauthorized replies leave the handler untouched.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.common.P2PException;

class PauseMessageCallback implements IMessageCallback {

    final ServiceWrapperStub outer;

    PauseMessageCallback( final ServiceWrapperStub outer ) {
        this.outer = outer;
    }

    @Override
    public void success() {
        if (outer.serviceWrapper.transferHandler != null) {
            outer.serviceWrapper.transferHandler.pause();
        }
    }

    @Override
    public void onUnauthorized() {
    }

    @Override
    public void error(final P2PException ex) {
    }
}
