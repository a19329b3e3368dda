/*
 * Returns the call log as encrypted JSON, limited by an age in days read from the "ageindays"
 * header. If the callback has no data, the handler answers 404.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Map;

public class GetCalls extends ResponseHandler {
	public GetCalls(ILogging logging, IConfiguration configuration, IServerCallback callbackHandler, String token, Encryption encryption, Map<String, String> headers) {
		super(logging, configuration, callbackHandler, token, encryption, headers);
	}

	@Override
	public HttpEngine.Response executeCall() {
		logging.logInfo("getCalls requested");
		// 0 is passed to the callback when the header is absent.
		int days = 0;
		// A non-numeric value makes parseInt throw NumberFormatException outside the try, so the
		// exception leaves this method.
		if (headers.containsKey("ageindays"))
			days = Integer.parseInt(headers.get("ageindays"));
		InputStream callsJson = callback.getCalls(days,headers);

		if (callsJson == null)
			return createResponse(HttpStatus.NOT_FOUND, "", "Not found");
		else
			try {
				// Only failures from encrypt or createResponse reach the catch below and become
				// 500.
				return createResponse(HttpStatus.OK, "application/json", new DataInputStream(encrypt(callsJson)));
			}catch (Exception e){
				e.printStackTrace();
				return createInternalServerErrorResponse();
			}
	}
}
