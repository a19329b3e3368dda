package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;

import java.util.HashMap;

/**
 * Answers a request that no handler serves (an unknown path or method, or a failure of the
 * dispatch), with the headers every answer carries.
 */
public class Responder extends ResponseHandler {

    public Responder(ILogging logging, IConfiguration configuration, IServerCallback callback, String token, Encryption encryption) {
        super(logging, configuration, callback, token, encryption, new HashMap<String, String>());
    }

    @Override
    public HttpEngine.Response executeCall() {
        return createBadRequestResponse("Method not found");
    }
}
