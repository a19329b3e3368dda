/*
 * Saves settings received from the peer into the local DB and then sets done[0] for the waiting
 * caller. Only success sets the flag. noContent, error and onUnauthorized leave it false, so a
 * caller that waits on done[0] alone cannot see those outcomes.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.p2p.callbacks.IGetSettingsCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.settings.Settings;

class SettingsCallback implements IGetSettingsCallback {

    final ServiceWrapperStub outer;
    final boolean[] done;

    SettingsCallback( final ServiceWrapperStub outer, final boolean[] done ) {
        this.outer = outer;
        this.done = done;
    }

    @Override
    public void onUnauthorized() {
    }

    @Override
    public void noContent() {
    }

    @Override
    public void success(final Settings settings) {
        final DB db = new DB(outer.serviceWrapper.context);
        db.populate(settings);
        db.close();
        done[0] = true;
    }

    @Override
    public void error(final P2PException ex) {
    }
}
