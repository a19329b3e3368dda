/*
 * Asks the server callback for a PIN of length 4, passing the request headers, and answers 200
 * with the body "Success". The PIN goes into a field that the caller reads with getPin after
 * execution, and it is not part of the response body. No token is passed to the base class.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.handlers.BaseHandler;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

public class GeneratePin extends ResponseHandler {
    private String pin;

    public GeneratePin(ILogging logging, IConfiguration configuration, IServerCallback callbackHandler, Encryption encryption, Map<String,String> headers, Map<String,String> parameters) {
        super(logging, configuration, callbackHandler, null, encryption, headers, parameters);
    }

    public String getPin() {
        return pin;
    }

    @Override
    public HttpEngine.Response execute(BaseHandler.ICompatibilityCallback compatibilityCallback) {
        // Stored before executeCall, so the handler's compatibility state is set when the call
        // runs.
        this.compatibilityCallback = compatibilityCallback;
        return executeCall();
    }

    @Override
    public HttpEngine.Response executeCall() {
        logging.logInfo("generatePin requested");
        final int pinLength = 4;
        // pin stays null until executeCall has run, so getPin returns null before then.
        pin = callback.generatePin(pinLength, headers);

        return createResponse(HttpStatus.OK, "", "Success");
    }
}
