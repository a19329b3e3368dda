/*
 * Describes a peer by the address and port supplied at construction, for use where the P2P library
 * expects an IPeer; the display name and identifier are empty and the key is fixed.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.common.IPeer;

class PeerInfo implements IPeer {

    final ServiceWrapperStub outer;
    final String address;
    final int port;

    PeerInfo( final ServiceWrapperStub outer, final String address, final int port ) {
        this.outer = outer;
        this.address = address;
        this.port = port;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getDisplayName() {
        return "";
    }

    @Override
    public String getIdentifier() {
        return "";
    }

    @Override
    public String getKey() {
        // The key is a constant, the same for every instance.
        return "P2P";
    }
}
