package com.minonia.p2p.handlers.client;

import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.handlers.BaseHandler;
import com.minonia.p2p.helpers.Encryption;

/**
 * A client request that reports its outcome to a callback. It runs on the caller's thread.
 */
public abstract class CallbackRequestHandler extends BaseHandler {

    protected CallbackRequestHandler(ILogging logging, IConfiguration configuration, IPeer peer, String token, Encryption encryption, int timeOut) {
        super(logging, configuration, token, encryption, peer, timeOut);
    }

    /**
     * Sends the request with the compatibility data of the engine and hands the outcome to the
     * callback.
     */
    public void run(BaseHandler.ICompatibilityCallback compatibilityCallback) {
        this.compatibilityCallback = compatibilityCallback;
        run();
    }

    protected abstract void run();
}
