/*
 * Serves the application shortcuts supplied by the callback as an "application/json" body. The
 * stream goes through streamFromStream without the encrypt step that several other handlers apply.
 * A null stream and an exception from the callback or from building the response both end in an
 * internal server error.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;

import java.io.InputStream;
import java.util.Map;

public class GetApplicationShortcuts extends ResponseHandler {

    public GetApplicationShortcuts(ILogging logging, IConfiguration configuration, IServerCallback callbackHandler, String token, Encryption encryption, Map<String, String> headers) {
        super(logging, configuration, callbackHandler, token, encryption, headers);
    }

    @Override
    public HttpEngine.Response executeCall() {
        logging.logInfo("getApplicationShortcuts requested");
        try {
            InputStream stream = callback.getApplicationShortcuts(headers);
            if (stream != null){
                return createResponse(HttpStatus.OK, "application/json",streamFromStream(stream));
            }
        }catch (Exception e){
         //empty body is OK.
        }

        // Reached when the callback returned null or when anything in the try threw.
        return createInternalServerErrorResponse();
    }

}
