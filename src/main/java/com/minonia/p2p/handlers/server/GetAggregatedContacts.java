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
 * Sends the aggregated contacts; 204 when there are none.
 */
public class GetAggregatedContacts extends ResponseHandler {

    public GetAggregatedContacts(ILogging logging, IConfiguration configuration, IServerCallback callback, String token, Encryption encryption, Map<String, String> headers) {
        super(logging, configuration, callback, token, encryption, headers);
    }

    @Override
    public HttpEngine.Response executeCall() {
        logging.logInfo("getAggregatedContacts requested");
        try {
            InputStream contacts = callback.getAggregatedContacts(headers);
            if (contacts == null) {
                return createResponse(HttpStatus.NO_CONTENT, "", HttpStatus.NO_CONTENT.getDescription());
            }
            return createResponse(HttpStatus.OK, "application/json", streamFromStream(contacts));
        } catch (Exception e) {
            logging.logError("GetAggregatedContacts", e);
            return createInternalServerErrorResponse();
        }
    }
}
