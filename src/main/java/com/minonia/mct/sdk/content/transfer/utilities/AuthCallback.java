/*
 * Receives the outcome of an authorization request and records only success, by setting the
 * wrapper's authorised flag; unauthorized, error and onUnauthorized replies leave the flag as it
 * was.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.callbacks.IAuthCallback;
import com.minonia.p2p.common.P2PException;

class AuthCallback implements IAuthCallback {

    final ServiceWrapperStub outer;

    AuthCallback( final ServiceWrapperStub outer ) {
        this.outer = outer;
    }

    @Override
    public void onUnauthorized() {
    }

    @Override
    public void error(final P2PException ex) {
    }

    @Override
    public void success(final String transactionId) {
        // The transaction id is dropped; only the fact of success is kept.
        outer.serviceWrapper.authorised = true;
    }

    @Override
    public void unauthorized() {
    }
}
