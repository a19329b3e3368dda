/*
 * Converts the contacts array from the callback into a JSON array and returns it encrypted with
 * 200. The JSON is written with one-space indentation. A null array gives 404, and a JSONException
 * gives 500.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.Contact;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class GetContacts extends ResponseHandler {

	public GetContacts(ILogging logging, IConfiguration configuration, IServerCallback callbackHandler,String token, Encryption encryption, Map<String, String> headers) {
		super(logging, configuration, callbackHandler, token, encryption, headers);
	}
	@Override
	public HttpEngine.Response executeCall() {
		logging.logInfo("getContacts requested");

		// The callback is called outside the try, so anything it throws propagates out of
		// executeCall.
		Contact[] contacts = callback.getContacts(headers);

		if (contacts == null)
			return createResponse(HttpStatus.NOT_FOUND, "", "Not found");
		else
			try {
				JSONArray callsJson = new JSONHelper().asJson(contacts);
				// getBytes uses the platform default charset.
				InputStream stream = new ByteArrayInputStream(callsJson.toString(1).getBytes());

				return createResponse(HttpStatus.OK, "application/json", new DataInputStream(encrypt(stream)));
			}catch (JSONException e){
				e.printStackTrace();
				return createInternalServerErrorResponse();
			}
	}

}
