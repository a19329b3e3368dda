/*
 * Turns each peer identity found by UDP pairing discovery into a local broadcast that carries the
 * identity under the "result" extra, using the action string the creator chose.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import android.content.Intent;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.p2p.discovery.Identity;
import com.minonia.p2p.discovery.UDPPairing;

class DiscoveryCallback implements UDPPairing.DiscoveryCallback {

    final ServiceWrapperStub outer;
    /**
     * Intent action that listeners must register for to receive discovered identities.
     */
    final String action;

    DiscoveryCallback( final ServiceWrapperStub outer, final String action ) {
        this.outer = outer;
        this.action = action;
    }

    @Override
    public void discovered(final Identity identity) {
        final Intent intent = new Intent(action);
        intent.putExtra("result", identity);
        MCTBroadcastManager.getInstance(outer.serviceWrapper.context).sendBroadcast(intent);
    }
}
