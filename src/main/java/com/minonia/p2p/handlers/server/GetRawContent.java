/*
 * Returns the raw content for the type query parameter. A missing type gives 400 before the
 * callback is called, a null RawContentResult gives 204, and otherwise the result's stream is
 * encrypted, buffered and sent as 200 with the result's own mime type.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.callbacks.RawContentResult;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;

import java.io.BufferedInputStream;
import java.util.Map;

/**
 * This class takes a content type and will return the raw content of that type
 * to the caller
 */
public class GetRawContent extends ResponseHandler {
  public GetRawContent(ILogging logging, IConfiguration configuration,
      IServerCallback callback, String tid, Encryption encryption,
      Map<String, String> headers, Map<String, String> parameters) {
    super(logging, configuration, callback, tid, encryption, headers, parameters);
  }

  @Override
  public HttpEngine.Response executeCall() {
    if (!parameters.containsKey("type")) {
      return createBadRequestResponse("A type must be specified as a parameter");
    } else {
      try {
        RawContentResult result = callback.getRawContent(
            parameters.get("type"), headers);
        if (result == null) {
          return createResponse(HttpStatus.NO_CONTENT, "",
              HttpStatus.NO_CONTENT.getDescription());
        } else {
          return createResponse(HttpStatus.OK, result.getMimeType(),
              new BufferedInputStream(encrypt(result.getStream())));
        }
      } catch (Exception e) {
        // Any exception from the callback or from wrapping the stream becomes 500 without being
        // logged.
        return createInternalServerErrorResponse();
      }
    }
  }

}
