/*
 * Stores the contacts returned by a peer request on the wrapper as a P2PContacts object; error and
 * unauthorized replies are ignored, leaving any earlier value in place.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.mct.sdk.content.transfer.device.P2PContacts;
import com.minonia.p2p.callbacks.IGetContactsCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.Contact;

class ContactsCallback implements IGetContactsCallback {

    /**
     * No constructor sets this; it must be assigned before success runs, because success
     * dereferences it.
     */
    ServiceWrapperStub outer;

    @Override
    public void success(final Contact[] array) {
        this.outer.serviceWrapper.parcelledContacts = new P2PContacts(array);
    }

    @Override
    public void onUnauthorized() {
    }

    @Override
    public void error(final P2PException ex) {
    }
}
