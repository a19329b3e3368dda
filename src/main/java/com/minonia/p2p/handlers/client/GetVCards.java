/*
 * Requests the peer's contact vCards and hands the parsed VCard result to the callback; 204 goes
 * to noContent and other statuses to error.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetVCardsCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.VCard;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

public class GetVCards extends CallbackRequestHandler {

  private final IGetVCardsCallback callback;
  /**
   * Range bounds, as printed in the debug line before the request.
   */
  private final int start;
  private final int end;

  public GetVCards(ILogging logging, IConfiguration config, IPeer server, String myToken, Encryption encryption,
      IGetVCardsCallback callback, int start, int end, int timeOut) {
    super(logging, config, server, myToken, encryption, timeOut);
    this.callback = callback;
    this.start = start;
    this.end = end;
  }

  @Override
  protected void run() {
    this.logging.logDebug("Requesting contacts VCards with range " + this.start + "-" + this.end);
    HttpURLConnection connection = null;
    try {
      connection = this.getBaseConnection("/getvcards");
      // Statuses other than 200 and 204 are passed straight to error as a P2PHttpException with an
      // empty message, not thrown.
      int responseStatus = this.getAuthResponse(connection);
      if (responseStatus == HttpStatus.OK.getRequestStatus()) {
        // VCard.fromInputStream parses straight from the connection's stream and can raise the
        // JSONException caught below.
        this.callback.success(VCard.fromInputStream(connection.getInputStream()));
      } else if (responseStatus == HttpStatus.NO_CONTENT.getRequestStatus()) {
        this.callback.noContent();
      } else
        this.callback.error(new P2PHttpException(responseStatus, ""));
    } catch (IOException e) {
      // I/O and JSON failures are both wrapped in P2PException; authorization failures go to
      // onUnauthorized.
      this.callback.error(new P2PException(e));
    } catch (JSONException e) {
      this.callback.error(new P2PException(e));
    } catch (P2PAuthException e) {
      this.callback.onUnauthorized();
    } finally {
      this.safeClose(connection);
    }
  }
}
