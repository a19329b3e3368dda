/*
 * Looks up source information from the request headers and returns it as one-space-indented JSON
 * with status 200, or 404 with the body "Not found" when the callback returns null. A
 * JSONException while building the JSON prints a stack trace and gives 500; other exceptions from
 * the callback are not caught here.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.json.JSONException;

public class GetSourceInfo extends ResponseHandler {


  public GetSourceInfo(ILogging logging, IConfiguration configuration,
      IServerCallback callback, String tid, Encryption encryption,
      Map<String, String> headers) {
    super(logging, configuration, callback, tid, encryption, headers);
  }

  @Override
  public HttpEngine.Response executeCall() {
    logging.logInfo("GetSourceInfo requested");
    SourceInfo sourceInfo = callback.getSourceInfo(headers);
    if (sourceInfo == null) {
      return createResponse(HttpStatus.NOT_FOUND, "", "Not found");
    } else {
      try {
        ByteArrayInputStream bas = new ByteArrayInputStream(
            sourceInfo.asJson().toString(1).getBytes());
        return createResponse(HttpStatus.OK, "application/json",
            streamFromStream(bas));
      } catch (JSONException e) {
        e.printStackTrace();
        return createInternalServerErrorResponse();
      }
    }
  }

}
