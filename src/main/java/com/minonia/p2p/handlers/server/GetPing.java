package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.HttpConstants;

import java.io.InputStream;
import java.util.Map;

/**
 * Answers a ping with as many bytes as the length parameter asks for (at most
 * HttpConstants.MAX_PING), so the peer can measure the bandwidth.
 */
public class GetPing extends ResponseHandler {

    public GetPing(ILogging logging, IConfiguration configuration, IServerCallback callback, String token, Encryption encryption, Map<String, String> headers, Map<String, String> parameters) {
        super(logging, configuration, callback, token, encryption, headers, parameters);
    }

    @Override
    public HttpEngine.Response executeCall() {
        logging.logInfo("ping requested");
        int length;
        try {
            length = Integer.parseInt(parameters.get("length"));
        } catch (NumberFormatException e) {
            return createBadRequestResponse("length must be specified");
        }
        if (length < 0 || length > HttpConstants.MAX_PING) {
            return createBadRequestResponse("length must be between 0 and " + HttpConstants.MAX_PING);
        }
        callback.ping(headers, length);
        return createResponse(HttpStatus.OK, "application/octet-stream", encrypt(new PingStream(length)));
    }

    /**
     * Gives the given number of zero bytes.
     */
    static class PingStream extends InputStream {
        private long left;

        PingStream(long length) {
            left = length;
        }

        @Override
        public int read() {
            if (left <= 0) {
                return -1;
            }
            left--;
            return 0;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            if (left <= 0) {
                return -1;
            }
            int count = (int) Math.min(len, left);
            java.util.Arrays.fill(b, off, off + count, (byte) 0);
            left -= count;
            return count;
        }
    }
}
