package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.RangeParser;

import java.util.Map;

/**
 * This class is used to handle http requests that are requesting to retrive a
 * number of bytes from the content.
 * 
 * Note that this mimics the http 1.1 standard for chuking http streams.
 * 
 */
public class GetItemContentChunked extends ResponseHandler {
  /**
   * Construct the http response handler chunked content fulfillment
   * 
   * @param logging
   * @param configuration
   * @param callback
   * @param tid
   * @param encryption
   * @param headers
   * @param parameters
   */
  public GetItemContentChunked(ILogging logging,
      IConfiguration configuration, IServerCallback callback, String tid,
      Encryption encryption, Map<String, String> headers,
      Map<String, String> parameters) {
    super(logging, configuration, callback, tid, encryption, headers, parameters);
  }

  @Override
  public HttpEngine.Response executeCall() {
    // Supported parameters are as follows:
    // parameters.id is the item id;
    // The following is the header-range parameters for content-range where from is the start and
    // end is inclusive
    // headers.range.from = range from (0 is first byte)
    // headers.range.end = range end (inclusive)
    logging.logInfo(GetItemContentChunked.class.getSimpleName());
    try {
      // no id; bad request
      if (!parameters.containsKey("id")) {
        return createBadRequestResponse("ID must be specified");
      }
      RangeParser.Range range = null;
      // The header is read from "content-range", not "range"; without a parsable value the request
      // is rejected below.
      if (headers.containsKey("content-range")) {
        range = RangeParser.parse(headers.get("content-range"));
      }
      // no range; bad request
      if (range == null) {
        // The error text embeds an example range built from 1 to 100 so the caller sees the
        // expected header format.
        return createBadRequestResponse("Range must be specified in the format"
            + new RangeParser.Range(1, 100).toString());
      }

      return getContent(parameters.get("id"), range);
    } catch (Exception e) {
      logging.logError(GetItemContentChunked.class.getSimpleName(), e);
      return createInternalServerErrorResponse();
    }
  }

  /**
   * Obtains and then send all or part of the content depending upon the given
   * range (in bytes) The initial requested range may not be all the data as the
   * response may send less depending upon the connection.
   * 
   * Thus a specific range may need to be queried, here, again as a chuncked set
   * of requests.
   * 
   * Additionally; if the request was all of the item this http request will be
   * for partial or all of the file but the responses html range headers will
   * properly adjust
   * 
   * 
   * @param id
   *          The identifier of the item to return
   * @param range
   *          The requested byte range
   * @return The Response containing the confirmed response to start digesting
   *         the content request
   */
  protected HttpEngine.Response getContent(String id,
      com.minonia.p2p.utilities.RangeParser.Range range) {
    // get the inputStream
    ChunkedRequest chunkedRequest = new ChunkedRequest(range, id);
    // The callback decides how many bytes it actually returns, so the response range can be
    // shorter than the requested one.
    ChunkedResponse result = callback.getChunkedItem(chunkedRequest);

    // Null result means the callback failed, a null stream means the item does not exist, and a
    // non-positive length means there is nothing to send.
    if (result == null) {
      return createInternalServerErrorResponse();
    } else if (result.getStream() == null) {
      return createResponse(HttpStatus.NOT_FOUND, "",
          HttpStatus.NOT_FOUND.getDescription());
    } else if (result.getRange().getLength() <= 0) {
      return createResponse(HttpStatus.NO_CONTENT, "",
          HttpStatus.NO_CONTENT.getDescription());
    } else {
      return getContentByRange(chunkedRequest, result);
    }

  }

  protected HttpEngine.Response getContentByRange(ChunkedRequest request,
      ChunkedResponse result) {
    // The length is narrowed to int; the end offset below is computed from it.
    int actualBytes = (int) result.getRange().getLength();
    // The status is 206 only when the returned length equals the requested length, otherwise 200.
    HttpEngine.Response response = createResponse(
        request.getRange().getLength() == result.getRange().getLength() ? HttpStatus.PARTIAL_CONTENT
            : HttpStatus.OK,
        result.getMimeType(), encrypt(result.getStream()));
    // The end is inclusive: from 10 with 5 bytes gives a range of 10 to 14.
    response.addHeader(
        "content-range",
        RangeParser.createRange(result.getRange().getFrom(), result.getRange()
            .getFrom() + actualBytes - 1));
    return response;
  }
}
