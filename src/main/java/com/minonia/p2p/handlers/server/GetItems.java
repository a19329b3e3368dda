/*
 * Serves the item collection as JSON. executeCall reads limit and refresh from the query
 * parameters and passes them, with all parameters and headers, to callback.getItems, and
 * processResult then picks the reply. A null result gives 204, a result holding a collection gives
 * 200 with the JSON body and inventory headers, and a result without one goes to
 * handleNotPopulated. That path either answers 204 with the progress so far, or, when the
 * enableDrip field is set, answers 200 at once with a stream that waits for the collection and
 * fills itself when it appears.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.mct.sdk.Mct;
import com.minonia.p2p.HttpConstants;
import com.minonia.p2p.callbacks.IGetItemCollectionResult;
import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.FileShareContent;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.helpers.DripByteArrayInputStream;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.Version;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetItems extends ResponseHandler implements HttpConstants {
  /**
   * Set by the caller at construction; handleNotPopulated reads this field directly to choose
   * between the 204 progress reply and the waiting stream.
   */
  final boolean enableDrip;

  public GetItems(ILogging logging, IConfiguration configuration, IServerCallback callback, String tid,
      Encryption encryption, boolean enableDrip, Map<String, String> headers, Map<String, String> parameters) {
    super(logging, configuration, callback, tid, encryption, headers, parameters);
    this.enableDrip = enableDrip;
  }

  @Override
  public HttpEngine.Response executeCall() {
    logging.logInfo("getItems requested");
    // limit defaults to 0 and refresh to true when absent; a non-numeric limit makes parseInt
    // throw NumberFormatException, which this method does not catch, while any refresh text other
    // than "true" (ignoring case) parses as false.
    int limit = parameters.containsKey("limit") ? Integer.parseInt(parameters.get("limit")) : 0;
    boolean refresh = parameters.containsKey("refresh") ? Boolean.parseBoolean(parameters.get("refresh")) : true;
    return processResult(callback.getItems(refresh, limit, parameters, headers));
  }

  JSONObject convertJson(ItemCollection collection) throws JSONException {
    // The collection is turned into JSON first, then passed through the compatibility converter
    // only when one is available, so the same collection can leave in different shapes for
    // different peers.
    JSONObject object = new JSONHelper().asJson(collection);
    return compatibilityCallback.getCompatibility() != null ? compatibilityCallback.getCompatibility().convertItemCollection(object) : object;
  }

  private boolean enableDrip() {
    boolean enableDrip = this.enableDrip;
    boolean result = false;
    if (enableDrip && compatibilityCallback != null && compatibilityCallback.getCompatibility() != null) {
      Version remoteVersion = compatibilityCallback.getCompatibility().getRemoteVersion();
      if (remoteVersion != null) {
        if (remoteVersion.compare(new Version("15.1"), 2) == -1) { // compare less than
          result = true;
        }
      }
    }
    return result;
  }

  HttpEngine.Response processResult(final IGetItemCollectionResult result) {
    try {
      if (result == null) {
        return createResponse(HttpStatus.NO_CONTENT, "", "The collection is not ready");
      }

      final ItemCollection collection = result.getCollection();
      if (collection != null) {

        // toString(1) indents nested JSON by one space per level, and getBytes uses the platform
        // default charset.
        String collectionJsonStr = convertJson(collection).toString(1);
        logging.logDebug("GetItems : collectionJsonStr : " + collectionJsonStr);
        ByteArrayInputStream bas = new ByteArrayInputStream(collectionJsonStr.getBytes());

        HttpEngine.Response response = super.createResponse(HttpStatus.OK, "application/json", streamFromStream(bas));
        response.addHeader("progress-percentage", "100");
        // One category:count:status; entry per category, for example music:12:0;photos:3:1;
        response.addHeader("inventory", buildHeaderInventory(collection));
        response.addHeader("x-share", FileShareContent.getInstance().isFileShareMode() ? "yes" : "no");
        return response;
      } else {
        return handleNotPopulated(result);
      }

    } catch (Exception e) {
      logging.logError("GetItems", e);
      return createInternalServerErrorResponse();
    }
  }

  HttpEngine.Response handleNotPopulated(final IGetItemCollectionResult result) {

    HttpEngine.Response response = null;
    if (!enableDrip) {
      logging.logDebug("GetItems : Drip is not enabled");
      response = createResponse(HttpStatus.NO_CONTENT, "", "The collection is not ready");

      // The 204 reply still carries how far building has got and, in partial-inventory, the counts
      // of any partial collection, or an empty value when there is none.
      response.addHeader("progress-percentage", String.valueOf(result.getProgressPercentage()));
      logging.logDebug("GetItems : Adding partial-inventory category counts");
      String categoryCounts = "";
      ItemCollection partialCollection = result.getPartialCollection();
      if (partialCollection == null) {
        logging.logDebug("GetItems : No partial collection");
        categoryCounts = "";
      } else {
        categoryCounts = buildHeaderInventory(partialCollection);
      }
      response.addHeader("partial-inventory", categoryCounts);
    } else {
      logging.logDebug("GetItems : Drip is enabled");
      DripByteArrayInputStream bas = new DripByteArrayInputStream();
      // The stream polls trip: true means the collection is still missing and reading must wait,
      // false means the buffer was just filled from the collection and reading can go on.
      bas.setCallback(new DripByteArrayInputStream.Callback() {

        @Override
        public boolean trip() {

          if (result.getCollection() == null) {
            // The requested data is still not ready; returning true
            // means one needs to wait more to retry fetching the
            // data.
            return true;
          }
          try {
            logging.logDebug("GetItems : items retrieved");
            bas.setBuffer(convertJson(result.getCollection()).toString(1).getBytes());
          } catch (JSONException e) {
          }
          return false;

        }
      });
      bas.setDripEnabled(true);
      response = super.createResponse(HttpStatus.OK, "application/json", streamFromStream(bas));
      // progress-percentage is sent as 100 before the drip stream has produced any data.
      response.addHeader("progress-percentage", "100");
    }

    return response;
  }

  /**
   * Media types are counted with getMediaCountByType and standard types with their Item's count;
   * status comes from Mct for both, except that a standard item whose status is source_perm_denied
   * (ignoring case) gets 3. A null collection gives an empty string.
   */
  private String buildHeaderInventory(ItemCollection collection) {
    StringBuilder buffer = new StringBuilder();
    if (collection != null) {
      for (String category : collection.getMediaTypes()) {
        int count = collection.getMediaCountByType(category);
        int status = Mct.getInstance().isCategoryScanning(category);
        buffer.append(category).append(":").append(count).append(":").append(status).append(";");
      }

      for (String category : collection.getStandardTypes()) {
        Item item = collection.getStandardItem(category);
        int count = item.getCount();
        int status = Mct.getInstance().isCategoryScanning(category);
        if (item.getStatus().equalsIgnoreCase("source_perm_denied")) {
          status = 3;
        }
        buffer.append(category).append(":").append(count).append(":").append(status).append(";");
      }
    }
    logging.logDebug("GetItems : buildHeaderInventory=" + buffer.toString());
    return buffer.toString();
  }

}
