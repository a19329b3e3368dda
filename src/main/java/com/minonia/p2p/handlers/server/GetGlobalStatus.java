package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

/**
 * Tells the peer whether this side is ready: SERVICE_READY when it is, OK when not yet.
 */
public class GetGlobalStatus extends ResponseHandler {

    public GetGlobalStatus(ILogging logging, IConfiguration configuration, IServerCallback callback, String token, Encryption encryption, Map<String, String> headers, Map<String, String> parameters) {
        super(logging, configuration, callback, token, encryption, headers, parameters);
    }

    @Override
    public HttpEngine.Response executeCall() {
        logging.logInfo("getGlobalStatus requested");
        try {
            boolean ready = callback.getGlobalStatus(headers);
            return ready ? createResponse(HttpStatus.SERVICE_READY, "", HttpStatus.SERVICE_READY.getDescription())
                         : createResponse(HttpStatus.OK, "", "Not ready");
        } catch (Exception e) {
            logging.logError("GetGlobalStatus", e);
            return createInternalServerErrorResponse();
        }
    }
}
