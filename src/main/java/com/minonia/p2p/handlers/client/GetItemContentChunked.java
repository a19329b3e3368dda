/*
 * Fetches one byte range of an item's content from /getItemContentChunked. run sends the requested
 * span in a content-range header built by RangeParser.createRange, then branches on the status.
 * NO_CONTENT goes to noContent, PARTIAL_CONTENT or OK goes to contentRetrieved, and anything else
 * becomes a P2PHttpException reported through error. contentRetrieved reads the span the peer
 * actually returned from the reply's content-range header and passes it with the decrypted body to
 * success.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetItemChunkedCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.RangeParser;

import java.io.IOException;
import java.net.HttpURLConnection;

public class GetItemContentChunked extends CallbackRequestHandler {

    final Item item;    
    /**
     * Requested bounds, formatted by RangeParser.createRange; the range reported on success comes
     * from the reply, not from these.
     */
    final long from, to;
    final IGetItemChunkedCallback callback;
    
    
    public GetItemContentChunked(ILogging logging, IConfiguration configuration, IPeer peer, String authorization, Encryption encryptCallback,
            int timeOut, Item item, long from, long to, IGetItemChunkedCallback callback)
    {
        super(logging, configuration, peer, authorization, encryptCallback, timeOut);
        this.item = item;
        this.from = from;
        this.to = to;
        this.callback = callback;
    }

    @Override
    protected void run() {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = getBaseConnection("/getItemContentChunked?id=" + item.getId());
            urlConnection.setRequestProperty("content-range", RangeParser.createRange(from, to));
            
            int response = getAuthResponse(urlConnection);
            
            if (response == HttpStatus.NO_CONTENT.getRequestStatus())
                callback.noContent();
            else if ((response == HttpStatus.PARTIAL_CONTENT.getRequestStatus())||(response == HttpStatus.OK.getRequestStatus()))
                contentRetrieved(urlConnection);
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
    
    /**
     * Throws P2PHttpException when the reply lacks a usable content-range header, which run turns
     * into callback.error, so success is called only with a parsed range.
     */
    void contentRetrieved(HttpURLConnection urlConnection) throws P2PHttpException, IOException
    {         
        RangeParser.Range range;
        
        String rangeHeader = urlConnection.getHeaderField("content-range");
        // A missing or empty header skips parsing; both cases, and a parse that yields null, end
        // in the exception below.
        if (rangeHeader != null && rangeHeader.length() > 0)
            range = RangeParser.parse(rangeHeader);
        else
            range = null;
        
        if (range == null)
            throw new P2PHttpException("Cannot retrievecontent-range");            
            
        callback.success(this.decrypt(urlConnection.getInputStream()), range.getFrom(), range.getTo());
    }
}
