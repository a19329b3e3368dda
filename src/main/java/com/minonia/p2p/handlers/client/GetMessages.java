/*
 * Fetches messages of one type from /getmessages. run asks getRange for a content-range value
 * built from from and to, sends it only when it is not null, and sends type in the message-type
 * header on every request. RANGE_NOT_SATISFIABLE goes to rangeNotAccessible and OK passes the
 * decrypted body to success. Any other status is thrown as a plain Exception carrying the code,
 * which the final catch wraps into a P2PException for error.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetMessagesCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

public class GetMessages extends CallbackRequestHandler {
    
    /**
     * Bounds handed to getRange; the range-less constructor sets both to -1.
     */
    private int from=-1, to=-1;

    private final IGetMessagesCallback callback;
    private final String type;
    

    public GetMessages(ILogging logging, IConfiguration configuration, IPeer peer, String authorization, Encryption encryptCallback,
            int timeOut, int from, int to, String type, IGetMessagesCallback callback)
    {
        super(logging, configuration, peer, authorization, encryptCallback, timeOut);
        this.from = from;
        this.to = to;
        this.callback = callback;
        this.type = type;
    }

  /**
   * Requests all messages of the given type, without a range.
   */
  public GetMessages(ILogging logging, IConfiguration configuration, IPeer peer, String authorization, Encryption encryptCallback, int timeOut, String type, IGetMessagesCallback callback)
  {
      this(logging, configuration, peer, authorization, encryptCallback, timeOut, -1, -1, type, callback);
  }

    @Override
    protected void run() {
        HttpURLConnection urlConnection = null;
        try {
            String range = this.getRange(from, to);
            
            urlConnection = getBaseConnection("/getmessages");

            if (range != null) {                
                urlConnection.setRequestProperty("content-range", range);
            }
            
            // The message type goes on every request as a header, not in the URL.
            urlConnection.setRequestProperty("message-type", this.type);
            
            int response = getAuthResponse(urlConnection);
  
            if (response == HttpStatus.RANGE_NOT_SATISFIABLE.getRequestStatus()) {
                callback.rangeNotAccessible();
            } else if (response == HttpStatus.OK.getRequestStatus()) {
                callback.success(this.decrypt(urlConnection.getInputStream()));
            } else {
                throw new Exception(String.valueOf(response));
            }
        } catch (IOException e) {
            callback.error(new P2PException(e));
        } catch (P2PAuthException e) {
            callback.onUnauthorized();
        } catch (Exception e) {            
            callback.error(new P2PException(e));
        } finally {
            safeClose(urlConnection);      
        }            
    }
}
