/*
 * Serializes the capabilities matrix from the callback to JSON, encrypts it and returns it with
 * 200. A null matrix gives 404, and any exception gives 500.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.CapabilitiesMatrix;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

public class GetCapabilities extends ResponseHandler {
    public GetCapabilities(ILogging logging, IConfiguration configuration, IServerCallback callbackHandler, String token, Encryption encryption, Map<String,String> headers, Map<String,String> parameters) {
        super(logging, configuration, callbackHandler, token, encryption, headers, parameters);
    }

    @Override
    public HttpEngine.Response executeCall() {
        logging.logDebug("GetCapabilities");
        // ret is assigned on both remaining paths, so it always holds a response at the return.
        HttpEngine.Response ret;
        try {
            CapabilitiesMatrix capabilities = callback.getCapabilitiesMatrix(headers);
            if (capabilities == null)
                return createResponse(HttpStatus.NOT_FOUND, "", HttpStatus.NOT_FOUND.getDescription());
            else {
                // getBytes uses the platform default charset.
                InputStream stream = new ByteArrayInputStream(capabilities.asJson().toString().getBytes());
                // The content type is written "application/JSON" here, unlike the lowercase form
                // in the other handlers.
                ret = createResponse(HttpStatus.OK, "application/JSON", encrypt(stream));
            }
        }catch (Exception e){
            ret = createInternalServerErrorResponse();
        }
        return ret;
    }
}
