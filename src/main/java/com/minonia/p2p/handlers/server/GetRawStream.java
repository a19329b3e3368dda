/*
 * Passes every query parameter to callback.getRawStream and sends the encrypted stream as a 200
 * reply with an empty mime type; a null response object or a null stream inside it gives 204 with
 * the body "no content", and any exception gives 500.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

/**
 * 
 * Class is used to retrieve GET based raw streams. 
 * 
 */
public class GetRawStream extends ResponseHandler {

  public GetRawStream(ILogging logging, IConfiguration configuration,
      IServerCallback callback, String tid, Encryption encryption,
      Map<String, String> headers, Map<String, String> parameters) {
    super(logging, configuration, callback, tid, encryption, headers, parameters);
  }

  @Override
  public HttpEngine.Response executeCall() {
    try {
      IServerCallback.IRawStreamResponse result = callback.getRawStream(parameters);
      if (result == null || result.getInputStream() == null) {
        return createResponse(HttpStatus.NO_CONTENT, "", "no content");
      } else {
        return createResponse(HttpStatus.OK, "", encrypt(result.getInputStream()));
      }

    } catch (Exception e) {
      return createInternalServerErrorResponse();
    }
  }

}
