/*
 * Accepts an inventory filter sent as JSON in the filter header, builds InventoryItems from it,
 * passes them with all headers to the server callback, and answers 202 Accepted.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.InventoryItems;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

import org.json.JSONObject;

public class SetInventoryFilter extends ResponseHandler {

	public SetInventoryFilter(ILogging logging,
			IConfiguration configuration,
			IServerCallback cb,
			String encryptionPolicy,
			Encryption encryption,
			Map<String, String> headers) {
		super(logging, configuration, cb, encryptionPolicy, encryption, headers);
	}

	@Override
	public HttpEngine.Response executeCall() {
		
		// Parse or callback failures fall through to the 400 response, the same answer as when the
		// filter header is absent.
		try {
			logging.logInfo("SetInventoryFilter received");
			if (headers.containsKey("filter")) {
				String filter = headers.get("filter");
				callback.inventoryFilterReceived(new InventoryItems(new JSONObject(filter)), headers);
				return createResponse(HttpStatus.ACCEPTED, "", "Success");				
			}
		} catch (Exception e) {
		}
		
		return createBadRequestResponse("A filter must be set");
	}

}
