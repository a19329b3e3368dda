/*
 * Sends the inventory filter to a peer as a POST to "/setInventoryFilter". The filter travels in a
 * "filter" request header built from the inventory's string form, not in a request body. run opens
 * the connection through the base class and accepts only the ACCEPTED and SERVICE_READY statuses
 * as success. It reports the outcome to the callback as success or as an error wrapped in a
 * P2PException, and it closes the connection on every path.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.InventoryItems;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

public class SetInventoryFilter extends CallbackRequestHandler {
    private final IMessageCallback callback;
    private final InventoryItems inventory;

    public SetInventoryFilter(ILogging logging, IConfiguration configuration, IPeer peer, String uri, Encryption encryption, int timeOut, InventoryItems inventory,
                              IMessageCallback callback) {
        super(logging, configuration, peer, uri, encryption, timeOut);
        this.callback = callback;
        this.inventory = inventory;
    }

    @Override
    protected void run() {
        HttpURLConnection con = null;
        try {
            con = getBaseConnection("/setInventoryFilter");
            // Only the connect timeout is set here.
            con.setConnectTimeout(timeOut);
            con.setRequestMethod("POST");
            con.setRequestProperty("filter", inventory.toString());

            // getResponseCode sends the request and blocks until a status line arrives.
            int code = con.getResponseCode();

            // Any other status, including 200 OK, counts as failure and becomes a P2PHttpException
            // that carries the code and the server's message.
            if (code != HttpStatus.ACCEPTED.getRequestStatus() && code != HttpStatus.SERVICE_READY.getRequestStatus()) {
                throw new P2PHttpException(code, con.getResponseMessage());
            }

            callback.success();
        } catch (IOException e) {
            e.printStackTrace();
            // Wrapping the IOException means the callback receives a P2PException on both failure
            // paths.
            callback.error(new P2PException(e));
        } catch (P2PException e) {
            e.printStackTrace();
            callback.error(e);
        } finally {
            // con is still null here if getBaseConnection threw.
            safeClose(con);
        }
    }
}
