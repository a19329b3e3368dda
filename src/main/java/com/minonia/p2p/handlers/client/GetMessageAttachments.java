/*
 * Fetches the message attachments from /getmessageattachments and hands the decrypted body to the
 * callback. NO_CONTENT goes to noContent and OK to success. Any other status is reported directly
 * through error, as a P2PException whose message is just the numeric status code, instead of being
 * thrown. I/O failures go to error, rejected authorization goes to onUnauthorized, and the
 * connection is closed afterwards.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetMessageAttachmentsCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

public class GetMessageAttachments extends CallbackRequestHandler {

    private final IGetMessageAttachmentsCallback callback;

    public GetMessageAttachments(ILogging logging, IConfiguration configuration, IPeer peer, String authorization, Encryption encryptCallback,
            int timeOut, IGetMessageAttachmentsCallback callback)
    {
        super(logging, configuration, peer, authorization, encryptCallback, timeOut);
        this.callback = callback;
    }

    @Override
    protected void run() {    
        HttpURLConnection urlConnection = null;
        try {
            StringBuilder uri = new StringBuilder();
            uri.append("/getmessageattachments");
            
            urlConnection = getBaseConnection(uri.toString());
            int response = getAuthResponse(urlConnection);
            
            if (response == HttpStatus.NO_CONTENT.getRequestStatus()) {
            	callback.noContent();
            } else if (response == HttpStatus.OK.getRequestStatus()) {
            	callback.success(this.decrypt(urlConnection.getInputStream()));
            } else {
                // For example, a status of 500 produces an error whose message is the text 500.
                callback.error(new P2PException(String.valueOf(response)));
            }
        } catch (IOException e) {
            callback.error(new P2PException(e));
        } catch (P2PAuthException e) {
            callback.onUnauthorized();
        } finally {
            safeClose(urlConnection);      
        }            
    }
}
