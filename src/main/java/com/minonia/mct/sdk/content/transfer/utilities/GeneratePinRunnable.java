/*
 * When run, asks the peer to generate a PIN for target, with a timeout of 10000, and passes the
 * reply to a GeneratePinCallback that broadcasts on action.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

class GeneratePinRunnable implements Runnable {

    final ServiceWrapperStub outer;
    final String target;
    final String action;

    GeneratePinRunnable( final ServiceWrapperStub outer, final String target, final String action ) {
        this.outer = outer;
        this.target = target;
        this.action = action;
    }

    @Override
    public void run() {
        // Without a client nothing is sent, and no result broadcast follows.
        if (outer.serviceWrapper.client != null) {
            outer.serviceWrapper.client.generatePin(10000, target, new GeneratePinCallback(this));
        }
    }
}
