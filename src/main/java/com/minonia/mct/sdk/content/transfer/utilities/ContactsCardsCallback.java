/*
 * Writes a contact-card stream received from the peer to a file at the given path and reports the
 * card count through a one-element array owned by the caller. The caller reads result[0] once the
 * request has finished; an IOException, an error or an unauthorized reply leaves result[0] at
 * whatever value the caller set.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.callbacks.IGetContactsCardsCallback;
import com.minonia.p2p.common.P2PException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

class ContactsCardsCallback implements IGetContactsCardsCallback {

    final ServiceWrapperStub outer;
    final String path;
    final int[] result;

    ContactsCardsCallback( final ServiceWrapperStub outer, final String path, final int[] result ) {
        this.outer = outer;
        this.path = path;
        this.result = result;
    }

    @Override
    public void success(final int cardCount, final InputStream inputStream) {
        try {
            final FileOutputStream fileOutputStream = new FileOutputStream(path);
            IOUtils.copy(inputStream, fileOutputStream);
            fileOutputStream.close();
            // The count is written only after the stream has been fully copied and the file
            // closed.
            result[0] = cardCount;
        } catch (IOException ex) {
        }
    }

    @Override
    public void onUnauthorized() {
    }

    @Override
    public void error(final P2PException ex) {
    }
}
