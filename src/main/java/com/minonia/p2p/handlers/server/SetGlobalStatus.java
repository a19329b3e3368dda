/*
 * Accepts a posted status from the status header: parses its JSON into a Status, logs it with its
 * formatted eta, hands it and the headers to the server callback, and answers 202 Accepted.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.Utils;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;

import java.util.Map;

import org.json.JSONObject;

public class SetGlobalStatus extends ResponseHandler {

	public SetGlobalStatus(ILogging logging,
			IConfiguration configuration,
			IServerCallback cb,
			String encryptionPolicy,
			Encryption encryption,
			Map<String, String> headers) {

		super(logging, configuration, cb, encryptionPolicy, encryption, headers);
	}

	@Override
	public HttpEngine.Response executeCall() {
		
		// Any exception, including one thrown by the callback, is swallowed and answered with the
		// same 400 as a missing header.
		try {
			if (headers.containsKey("status")) {
				String status = headers.get("status");
                Status stat = Status.fromJson(new JSONObject(status));
				logging.logInfo("SERVER/setGlobalStatus posted (Status." + stat.getStatus().toString() + ", eta=" +
						stat.getEta() + " formatted="+ Utils.formatEta(stat.getEta()) + ")" + " timeout=" + timeOut);
				callback.message(stat, headers);
				
				return createResponse(HttpStatus.ACCEPTED, "", "Success");
			}
		} catch (Exception e) {
		}
		
		return createBadRequestResponse("A status must be specified");
	}
}
