/*
 * Asks the peer for a body of a chosen length and either saves it, decrypted, to a file or reads
 * and discards it. Any failure, including a status other than 200, is wrapped in P2PException and
 * sent to error only when a callback was given.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IRequestCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class Ping extends CallbackRequestHandler {
  private final IRequestCallback callback;
  private final int responseSize;
  private final String destinationFile;

  public Ping(final ILogging logging, final IConfiguration config, final IPeer server, final String myToken,
      final Encryption encryption, final int timeOut, final IRequestCallback callback, final int responseSize,
      final String destinationFile) {
    super(logging, config, server, myToken, encryption, timeOut);
    this.callback = callback;
    this.responseSize = responseSize;
    this.destinationFile = destinationFile;
  }

  @Override
  protected void run() {
    HttpURLConnection conn = null;
    try {
      // The size goes in the query, e.g. a responseSize of 1024 gives "/ping?length=1024".
      conn = this.getBaseConnection("/ping" + "?length=" + this.responseSize);

      // Reads the status with getResponseCode directly rather than getAuthResponse, so there is no
      // separate unauthorized case.
      int status = conn.getResponseCode();

      if (status == HttpStatus.OK.getRequestStatus()) {
        if (this.destinationFile != null) {
          DataOutputStream fos = new DataOutputStream(new FileOutputStream(this.destinationFile));

          // The decrypted body is copied into the file, replacing any earlier content.
          MinoniaIOUtils.copy(this.decrypt(conn.getInputStream()), fos);
          fos.close();
          this.callback.success();
        } else // we need to at least consume the input stream
        {
          // Read until end of stream so the whole body is consumed, then report success.
          InputStream in = conn.getInputStream();
          byte[] buffer = new byte[4096];
          // The empty loop reads 4096-byte chunks until read returns -1 and drops them; this path
          // does not decrypt.
          while (in.read(buffer) != -1) {
          }
          this.callback.success();
        }
      } else {
        throw new P2PHttpException(status, conn.getResponseMessage());
      }
    } catch (Exception e) {
      if (this.callback != null)
        this.callback.error(new P2PException(e));
    } finally {
      this.safeClose(conn);
    }
  }
}
