/*
 * Requests raw content of a given type from a peer, adding extra request headers, and reports a
 * decrypted body, no content or an error to its callback. Status 200 gives success, 204 gives
 * noContent, and any other status becomes an error.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetRawContentCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public class GetRawContent extends CallbackRequestHandler {

  private final IGetRawContentCallback callback;
  private final String type;
  private final Map<String, String> headers;

  public GetRawContent(final ILogging logging, final IConfiguration config, final IPeer server, final String myToken,
                       final Encryption encryption, final IGetRawContentCallback callback, final String type,
                       final Map<String, String> headers, final int timeOut) {
    super(logging, config, server, myToken, encryption, timeOut);
    this.callback = callback;
    this.type = type;
    this.headers = headers;

  }

  @Override
  protected void run() {
    HttpURLConnection connection = null;
    try {

      // Get the raw content according to type (photo etc'), get a connection to it
      connection = this.getBaseConnection("/getRawContent?" + "type=" + this.type);

      // Headers must be set before getAuthResponse sends the request; the map must not be null,
      // and an empty map adds none.
      for (Map.Entry<String, String> cur : headers.entrySet()) {
        connection.setRequestProperty(cur.getKey(), cur.getValue());

      }

      int responseStatus = this.getAuthResponse(connection);
      if (responseStatus == HttpStatus.OK.getRequestStatus()) {
        InputStream input = this.decrypt(connection.getInputStream());
        callback.success(input);
      }
      else if (responseStatus == HttpStatus.NO_CONTENT.getRequestStatus())
        callback.noContent();
      else {
        // Any status other than 200 or 204 is reported with the BAD_REQUEST description, whatever
        // the actual code was; the throw is caught below and passed to callback.error.
        throw new P2PException(HttpStatus.BAD_REQUEST.getDescription());
      }

    } catch (IOException e) {
      e.printStackTrace();
      callback.error(new P2PException(e));
    } catch (P2PAuthException e) {
      // Authorization failures go to onUnauthorized rather than error.
      callback.onUnauthorized();
    } catch (P2PException e) {
      callback.error(e);
    } finally {
      this.safeClose(connection);
    }

  }

}
