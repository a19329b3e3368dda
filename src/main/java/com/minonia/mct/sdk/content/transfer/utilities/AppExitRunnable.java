/*
 * Posts an appExit global status to the peer through the wrapper's client each time it is run.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.containers.Status;

class AppExitRunnable implements Runnable {

    final ServiceWrapperStub outer;

    AppExitRunnable( final ServiceWrapperStub outer ) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // The reply goes to the callback the wrapper supplies, with a timeout of 10000.
        outer.serviceWrapper.client.postGlobalStatus(new Status(Status.Statuses.appExit), 10000, outer.serviceWrapper.getCancelledIMessageCallback());
    }
}
