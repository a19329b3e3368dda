/*
 * When a resume message is acknowledged, resumes the wrapper's transfer handler if one is set;
 * error and unauthorized replies are ignored and leave the handler untouched.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.common.P2PException;

class ResumeMessageCallback implements IMessageCallback {

    final ServiceWrapperStub outer;

    ResumeMessageCallback( final ServiceWrapperStub outer ) {
        this.outer = outer;
    }

    @Override
    public void success() {
        if (outer.serviceWrapper.transferHandler != null) {
            outer.serviceWrapper.transferHandler.resume();
        }
    }

    @Override
    public void onUnauthorized() {
    }

    @Override
    public void error(final P2PException ex) {
    }
}
