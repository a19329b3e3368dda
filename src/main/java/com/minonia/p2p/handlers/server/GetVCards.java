package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;

import java.io.InputStream;
import java.util.Map;

/**
 * Sends the contacts as vCards, unencrypted (the peer reads them as they come); 204 when there
 * are none. The request names no range, so all vCards are asked for (0, 0).
 */
public class GetVCards extends ResponseHandler {

    public GetVCards(ILogging logging, IConfiguration configuration, IServerCallback callback, String token, Encryption encryption, Map<String, String> headers) {
        super(logging, configuration, callback, token, encryption, headers);
    }

    @Override
    public HttpEngine.Response executeCall() {
        logging.logInfo("getVCards requested");
        try {
            InputStream vCards = callback.getVCards(0, 0, headers);
            if (vCards == null) {
                return createResponse(HttpStatus.NO_CONTENT, "", HttpStatus.NO_CONTENT.getDescription());
            }
            return createResponse(HttpStatus.OK, "text/x-vcard", vCards);
        } catch (Exception e) {
            logging.logError("GetVCards", e);
            return createInternalServerErrorResponse();
        }
    }
}
