package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.containers.Content;

import java.util.Map;

/**
 * Sends the thumbnail of the item named by the id parameter; 204 when the item has none.
 */
public class GetItemThumb extends ResponseHandler {

    public GetItemThumb(ILogging logging, IConfiguration configuration, IServerCallback callback, String token, Encryption encryption, Map<String, String> headers, Map<String, String> parameters) {
        super(logging, configuration, callback, token, encryption, headers, parameters);
    }

    @Override
    public HttpEngine.Response executeCall() {
        logging.logInfo("getItemThumb requested");
        if (!parameters.containsKey("id")) {
            return createBadRequestResponse("id must be specified");
        }
        try {
            Content thumb = callback.getItemThumb(parameters.get("id"), headers);
            if (thumb == null || !thumb.isSuccessful()) {
                return createResponse(HttpStatus.NO_CONTENT, "", HttpStatus.NO_CONTENT.getDescription());
            }
            return createResponse(HttpStatus.OK, thumb.getMimeType(), streamFromStream(thumb.getStream()));
        } catch (Exception e) {
            logging.logError("GetItemThumb", e);
            return createInternalServerErrorResponse();
        }
    }
}
