package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.containers.settings.Settings;

import java.io.ByteArrayInputStream;
import java.util.Map;

/**
 * Sends the device settings as JSON; 204 when there are none.
 */
public class GetSettings extends ResponseHandler {

    public GetSettings(ILogging logging, IConfiguration configuration, IServerCallback callback, String token, Encryption encryption, Map<String, String> headers, Map<String, String> parameters) {
        super(logging, configuration, callback, token, encryption, headers, parameters);
    }

    @Override
    public HttpEngine.Response executeCall() {
        logging.logInfo("getSettings requested");
        try {
            Settings settings = callback.getSettings(headers);
            if (settings == null) {
                return createResponse(HttpStatus.NO_CONTENT, "", HttpStatus.NO_CONTENT.getDescription());
            }
            byte[] json = settings.asJson().toString().getBytes("UTF-8");
            return createResponse(HttpStatus.OK, "application/json", encrypt(new ByteArrayInputStream(json)));
        } catch (Exception e) {
            logging.logError("GetSettings", e);
            return createInternalServerErrorResponse();
        }
    }
}
