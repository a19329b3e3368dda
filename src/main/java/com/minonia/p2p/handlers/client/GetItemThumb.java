/*
 * Fetches an item's thumbnail from /getItemThumb and hands the decrypted image stream, with the
 * reply's content type, to the callback. NO_CONTENT is reported as unAvailable rather than as an
 * error. Other non-OK statuses become P2PHttpException and go to error, I/O failures are wrapped
 * in P2PException, and rejected authorization goes to onUnauthorized. The connection is closed
 * whatever the outcome.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetItemThumbCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

public class GetItemThumb extends GetItemContent {

    /**
     * Receives the single outcome of each run.
     */
    final IGetItemThumbCallback callback;
    
    public GetItemThumb(ILogging logging, IConfiguration configuration, IPeer peer, String authorization, Encryption encryptCallback,
            int timeOut, Item item, IGetItemThumbCallback callback) {
        super(logging, configuration, peer, authorization, encryptCallback, timeOut, item);        
        this.callback = callback;
    }

    @Override
    protected void run() {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = getBaseConnection("/getItemThumb?id=" + item.getId());            
            int response = getAuthResponse(urlConnection);
            if (response == HttpStatus.NO_CONTENT.getRequestStatus())
                callback.unAvailable();
            else if (response == HttpStatus.OK.getRequestStatus()) {
                // getContentType returns the reply's Content-Type header, or null when the peer
                // sent none.
                callback.success(this.decrypt(urlConnection.getInputStream()), urlConnection.getContentType());
            }
            else
                throw new P2PHttpException(response, urlConnection.getResponseMessage());
                
        } catch (IOException e) {
            callback.error(new P2PException(e));
        } catch (P2PAuthException e) {
            callback.onUnauthorized();
        } catch (P2PHttpException e) {
            callback.error(e);
        } finally {
            safeClose(urlConnection);      
        }            
    }
}
