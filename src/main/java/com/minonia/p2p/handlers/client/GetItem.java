/*
 * Downloads the content of one item from the peer's /getItemContent endpoint, optionally sending a
 * status header, and hands the decrypted body stream to the callback. run reports one outcome:
 * success, error for I/O and HTTP failures, or onUnauthorized for rejected authorization, and
 * closes the connection in the finally block. A non-OK reply also records its status code on the
 * item itself.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetItemCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

public class GetItem extends GetItemContent {

    private final Status status;
    private final IGetItemCallback callback;    
    
    public GetItem(ILogging logging, IConfiguration configuration, IPeer peer, String authorization, Status status, Encryption encryptCallback,
            int timeOut, Item item, IGetItemCallback callback)
    {
        super(logging, configuration, peer, authorization, encryptCallback, timeOut, item);
        this.status = status;
        this.callback = callback;
    }

    @Override
    protected void run() {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = getBaseConnection("/getItemContent?id=" + item.getId());
            
            // The status header is sent only when a status was given; null omits it.
            if (status != null) {
                urlConnection.setRequestProperty("status", status.toString()); 
            }
            
            int response = getAuthResponse(urlConnection);
            if (response != HttpStatus.OK.getRequestStatus()) {
                // Stored before throwing so the item keeps the failing code after callback.error
                // reports the P2PHttpException.
                this.item.setStatusCode(response);
                throw new P2PHttpException(response, urlConnection.getResponseMessage());
            }
                           
            // The full header map is passed only when the peer sent updated-size, so the callback
            // can read it; otherwise it gets null.
            if (   urlConnection != null
                    && urlConnection.getHeaderFields().containsKey("updated-size")) {
                callback.success(this.decrypt(urlConnection.getInputStream()), urlConnection.getHeaderFields());
            } else {
                callback.success(this.decrypt(urlConnection.getInputStream()), null);
            }
                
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
