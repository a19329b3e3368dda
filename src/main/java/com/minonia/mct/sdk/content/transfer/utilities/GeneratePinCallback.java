/*
 * Turns the result of a PIN generation request into a boolean result broadcast on the action held
 * by the runnable that issued it: true on success, false on error or onUnauthorized.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.p2p.callbacks.IGeneratePinCallback;
import com.minonia.p2p.common.P2PException;

class GeneratePinCallback implements IGeneratePinCallback {

    final GeneratePinRunnable runnable;

    GeneratePinCallback( final GeneratePinRunnable runnable ) {
        this.runnable = runnable;
    }

    @Override
    public void onUnauthorized() {
        runnable.outer.sendResultBroadcast(runnable.action, false);
    }

    @Override
    public void error(final P2PException ex) {
        runnable.outer.sendResultBroadcast(runnable.action, false);
    }

    @Override
    public void success() {
        runnable.outer.sendResultBroadcast(runnable.action, true);
    }
}
