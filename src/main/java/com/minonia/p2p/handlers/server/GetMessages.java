/*
 * Returns messages of the type named in the message-type header, either all of them or the range
 * given by the content-range header. getByRange or getMessages stores the callback's stream in the
 * messages field and then calls send, which encrypts it into a 200 JSON reply or gives 204 when it
 * is null; the field ties send to the call that filled it just before.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.RangeParser;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Map;

public class GetMessages extends ResponseHandler {

  private InputStream messages = null;

  public GetMessages(ILogging logging, IConfiguration configuration,
      IServerCallback callback, String tid, Encryption encryption,
      Map<String, String> headers) {
    super(logging, configuration, callback, tid, encryption, headers);
  }

  HttpEngine.Response getByRange(String type) {
    // A header the parser rejects gives 416 rather than 400, and a null stream from the ranged
    // callback also gives 416, so send never sees null on this path.
    RangeParser.Range range = RangeParser.parse(headers.get("content-range"));
    if (range == null) {
      return createResponse(HttpStatus.RANGE_NOT_SATISFIABLE, "",
          HttpStatus.RANGE_NOT_SATISFIABLE.getDescription());
    }
    // from and to are cast to int, so positions above Integer.MAX_VALUE do not keep their value.
    messages = callback.getMessages((int) range.getFrom(),
        (int) range.getTo(), type, headers);
    if (messages == null) {
      return createResponse(HttpStatus.RANGE_NOT_SATISFIABLE, "",
          HttpStatus.RANGE_NOT_SATISFIABLE.getDescription());
    } else {
      return send();
    }
  }

  HttpEngine.Response getMessages(String type) {
    messages = callback.getMessages(type, headers);
    return send();
  }

  @Override
  public HttpEngine.Response executeCall() {
    logging.logInfo("getMessages requested");
    String type = headers.get("message-type");

    if (type == null) {
      return createBadRequestResponse("A message-type must be supplied");
    } else {
      logging.logInfo("Header type is" + type);
      try {
        if (headers.containsKey("content-range")) {
          return getByRange(type);
        } else {
          return getMessages(type);
        }
      } catch (Exception e) {
        e.printStackTrace();
        return createInternalServerErrorResponse();
      }
    }
  }

  HttpEngine.Response send() {
    if (messages == null) {
      return createResponse(HttpStatus.NO_CONTENT, "",
          HttpStatus.NO_CONTENT.getDescription());
    }
    return createResponse(HttpStatus.OK, "application/json",
        new DataInputStream(encrypt(messages)));
  }

}
