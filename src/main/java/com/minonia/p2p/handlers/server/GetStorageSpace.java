package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.containers.StorageSpace;

import java.io.ByteArrayInputStream;
import java.util.Map;

/**
 * Sends the total and used storage space as JSON; 404 when it is not known.
 */
public class GetStorageSpace extends ResponseHandler {

    public GetStorageSpace(ILogging logging, IConfiguration configuration, IServerCallback callback, String token, Encryption encryption, Map<String, String> headers) {
        super(logging, configuration, callback, token, encryption, headers);
    }

    @Override
    public HttpEngine.Response executeCall() {
        logging.logInfo("getStorageSpace requested");
        try {
            StorageSpace space = callback.getStorageSpace(headers);
            if (space == null) {
                return createResponse(HttpStatus.NOT_FOUND, "", HttpStatus.NOT_FOUND.getDescription());
            }
            byte[] json = space.asJson().toString().getBytes("UTF-8");
            return createResponse(HttpStatus.OK, "application/json", streamFromStream(new ByteArrayInputStream(json)));
        } catch (Exception e) {
            logging.logError("GetStorageSpace", e);
            return createInternalServerErrorResponse();
        }
    }
}
