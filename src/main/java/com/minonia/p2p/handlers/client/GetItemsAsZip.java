/*
 * Downloads several items at once from /getItemsZipped as one archive stream. createCsvIds joins
 * the item ids into the ids query parameter, an optional status header is added, and only an OK
 * reply is accepted. The decrypted body is then wrapped in an ItemContainerStream and handed to
 * success. Any other status, I/O failure, rejected authorization or JSONException is reported
 * through the matching callback method, and the connection is closed in the finally block.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetItemsAsZipCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.common.P2PJsonException;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.io.ItemContainerStream;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONException;

public class GetItemsAsZip extends GetItemContent {

    private final Status status;
    private final List<Item> items;
    private final IGetItemsAsZipCallback callback;

    public GetItemsAsZip(ILogging logging, IConfiguration configuration, IPeer peer, String authorization, Status status, Encryption encryptCallback,
            int timeOut, List<Item> items, IGetItemsAsZipCallback callback)
    {
        // No single item applies, so the inherited item is null; items holds the list instead.
        super(logging, configuration, peer, authorization, encryptCallback, timeOut, null);
        this.status = status;
        this.items = items;
        this.callback = callback;
    }

    @Override
    protected void run() {
    	logging.logDebug( "GetItemsAsZip.run()" );
        HttpURLConnection urlConnection = null;
        try {            
            urlConnection = getBaseConnection("/getItemsZipped?ids=" + createCsvIds());
            
            if (status != null) {
                urlConnection.setRequestProperty("status", status.toString());
            }
            
            int response = getAuthResponse(urlConnection);
            if (response != HttpStatus.OK.getRequestStatus()) {
                throw new P2PHttpException(response, urlConnection.getResponseMessage());
            }
            
            callback.success(new ItemContainerStream(this.decrypt(urlConnection.getInputStream())));                    
        } catch (IOException e) {
            callback.error(new P2PException(e));
        } catch (P2PAuthException e) {
            callback.onUnauthorized();
        } catch (P2PHttpException e) {
            callback.error(e);
        } catch( JSONException e ) {
            // A JSONException from the try block is passed on as a P2PJsonException that keeps
            // only its message.
            callback.error(new P2PJsonException(e.getMessage()));
        } finally {
            safeClose(urlConnection);      
        }          
    }
    
    /**
     * Joins ids with commas: ids 7, 12 and 30 build ,7,12,30 and the leading comma is cut, giving
     * 7,12,30. An empty list gives an empty string, so the query ends in ids= with no value. Ids
     * are inserted without URL encoding.
     */
    String createCsvIds()
    {
        StringBuilder ids = new StringBuilder();
        
        for (Item item : this.items)
            ids.append("," + item.getId());
        
        return ids.length() > 0 ? ids.substring(1) : "";
    }
    

}
