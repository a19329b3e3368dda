package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.handlers.BaseHandler;
import com.minonia.p2p.utilities.Utilities;

import java.util.Map;

/**
 * Checks the PIN the peer sends in the pin header against the one generatePin made. With
 * usePinMD5 the peer sends the checksum of the PIN. A missing or wrong PIN is refused with 403.
 */
public class Authenticate extends ResponseHandler {

    private final String pin;

    public Authenticate(ILogging logging, IConfiguration configuration, IServerCallback callback, Encryption encryption, String pin, Map<String, String> headers) {
        super(logging, configuration, callback, null, encryption, headers);
        this.pin = pin;
    }

    @Override
    public HttpEngine.Response execute(BaseHandler.ICompatibilityCallback compatibilityCallback) {
        // The PIN itself authenticates this call; no session token exists yet.
        this.compatibilityCallback = compatibilityCallback;
        extractRemoteVersion(headers);
        return executeCall();
    }

    @Override
    public HttpEngine.Response executeCall() {
        logging.logInfo("auth requested");
        String received = headers.get("pin");
        if (pin == null || received == null) {
            return createResponse(HttpStatus.FORBIDDEN, "", HttpStatus.FORBIDDEN.getDescription());
        }
        String expected = configuration.usePinMD5() ? Utilities.generateChecksum(pin) : pin;
        if (!expected.equals(received)) {
            callback.unAuthorizedAccess(received, headers);
            return createResponse(HttpStatus.FORBIDDEN, "", HttpStatus.FORBIDDEN.getDescription());
        }
        return createResponse(HttpStatus.OK, "", "Success");
    }
}
