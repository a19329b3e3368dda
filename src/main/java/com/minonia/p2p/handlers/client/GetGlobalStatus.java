/*
 * Queries the peer's /getglobalstatus endpoint once and turns the reply into a yes-or-no readiness
 * answer on the callback. run builds the connection through the base class and sends it with
 * getAuthResponse. It then reports one outcome: success with a boolean, error for I/O failures
 * wrapped in P2PException, or onUnauthorized when authorization is rejected. The connection is
 * closed in the finally block whatever the outcome.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetGlobalStatusCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * A request handler that asks the peer for its global status and reports whether the service is ready.
 *
 */
public class GetGlobalStatus extends CallbackRequestHandler {
    
    /**
     * Receives the single outcome of each run; set only by the constructor.
     */
    IGetGlobalStatusCallback callback;

    public GetGlobalStatus(ILogging logging, IConfiguration configuration, IPeer peer, String authorization, Encryption encryptCallback, int timeOut, IGetGlobalStatusCallback getGlobalStatusCallback) {
        super(logging, configuration, peer, authorization, encryptCallback, timeOut);
        callback = getGlobalStatusCallback;
    }
    
    
    @Override
    protected void run() {        
        HttpURLConnection urlConnection = null;
        try {
            logging.logInfo("CLIENT/getGlobalStatus requested: timeout=" + timeOut);
             
            urlConnection = getBaseConnection("/getglobalstatus");

            int response = getAuthResponse(urlConnection);
            
            // Any status other than SERVICE_READY, including OK, yields success(false) rather than
            // an error.
            callback.success(response == HttpStatus.SERVICE_READY.getRequestStatus());
               
        } catch (IOException e) {
            callback.error(new P2PException(e));
        } catch (P2PAuthException e) {
            callback.onUnauthorized();
        } finally {
            safeClose(urlConnection);            
        }
             
    }
}
