/*
 * Returns the device info from the callback as JSON indented by one space, encrypted, with 200. A
 * null result gives 404, and a JSONException gives 500.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.events.DeviceInfo;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;

public class GetDeviceInfo extends ResponseHandler {

	public GetDeviceInfo(ILogging logging, IConfiguration configuration, IServerCallback callbackHandler, String token, Encryption encryption,Map<String, String> headers) {
		super(logging, configuration, callbackHandler, token, encryption, headers);
	}
	@Override
	public HttpEngine.Response executeCall() {
		logging.logInfo("GetDeviceInfo requested");
		
		// The callback is called outside the try, so its exceptions are not turned into a 500
		// response.
		DeviceInfo info = callback.getDeviceInfo(headers);
		
		if (info == null)
			return createResponse(HttpStatus.NOT_FOUND, "", "Not found");
		else
			try {
				// getBytes uses the platform default charset.
				InputStream stream = new ByteArrayInputStream(info.asJson().toString(1).getBytes());
				return createResponse(HttpStatus.OK, "application/json", new DataInputStream(encrypt(stream)));
			}catch (JSONException e){
				e.printStackTrace();
				return createInternalServerErrorResponse();
			}
	}

}
