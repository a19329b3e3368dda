package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;

import java.io.InputStream;
import java.util.Map;

/**
 * Class handles the requests to retrieve message attachments.
 */
public class GetMessageAttachments extends ResponseHandler {

  public GetMessageAttachments(ILogging logging,
      IConfiguration configuration, IServerCallback callback, String tid,
      Encryption encryption, Map<String, String> headers) {
    super(logging, configuration, callback, tid, encryption, headers);
  }

  @Override
  public HttpEngine.Response executeCall() {
    //Note does not support range requests; the result will always return
    // all the attachments the callback provides
    logging.logInfo("getMessageAttachments requested");
    try {
      // All attachments for the request headers are fetched in one call.
      InputStream result = callback.getMessagesAttachments(headers);
      if (result == null) {
        return createResponse(HttpStatus.NO_CONTENT, "",
            HttpStatus.NO_CONTENT.getDescription());
      } else {
        // This stream is passed through streamFromStream and is not run through encrypt, unlike
        // the message and content handlers.
        return createResponse(HttpStatus.OK, "application/octet-stream", //Note not application/Json...
            streamFromStream(result));
      }
    } catch (Exception e) {
      // Failures are answered with 500 without being logged.
      return createInternalServerErrorResponse();
    }
  }
}
