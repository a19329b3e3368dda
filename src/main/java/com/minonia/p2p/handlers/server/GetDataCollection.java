/*
 * Returns the data collection as JSON. It is encrypted only when the peer's compatibility info
 * says the local side is not newer and the configuration enables it. Otherwise the account's IMEI
 * is blanked before serialization. shouldEncrypt therefore has a side effect and must run before
 * asJson.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Map;

public class GetDataCollection extends ResponseHandler {
    public GetDataCollection(ILogging logging, IConfiguration configuration, IServerCallback callbackHandler, String token, Encryption encryption, Map<String, String> headers, Map<String, String> parameters) {
        super(logging, configuration, callbackHandler, token, encryption, headers, parameters);
    }

    @Override
    public HttpEngine.Response executeCall() {
        try {
            logging.logInfo("GetDataCollection requested");
            DataCollection dataCollection = callback.getDataCollection(headers);
            if (dataCollection != null) {
                // Must run before asJson on the next line, because it may clear the IMEI field
                // that gets serialized.
                boolean shouldEncryptObject = shouldEncrypt(dataCollection);
                InputStream data = new ByteArrayInputStream(dataCollection.asJson().toString(1).getBytes());
                return createResponse(HttpStatus.OK, "application/json", new DataInputStream(shouldEncryptObject ? encrypt(data) : data));
            } else {
                return createResponse(HttpStatus.NOT_FOUND, "", "Not found");
            }
        } catch (Exception e) {
            return createInternalServerErrorResponse();
        }
    }

    boolean shouldEncrypt(DataCollection dataCollection)
    {
        // False when no compatibility callback was set, so the IMEI is cleared and the data is
        // sent unencrypted. Example: if isLocalNewer returns true, localNotNewer is false, the
        // IMEI becomes "" and the method returns false.
        boolean localNotNewer = compatibilityCallback != null && !compatibilityCallback.getCompatibility().isLocalNewer();
        //set the imei field to empty
        if (!localNotNewer && dataCollection != null)
            dataCollection.getAccount().setIMEI("");
        // Both conditions must hold. If localNotNewer is true but the configuration is off, the
        // data goes out unencrypted with the IMEI kept.
        return localNotNewer && configuration.encryptDataCollection();
    }
}
