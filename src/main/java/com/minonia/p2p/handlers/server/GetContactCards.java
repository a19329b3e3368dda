/*
 * Returns the contacts as vCard text streamed from a file that the callback provides, with a
 * "count" header giving the number of contacts. A null result, a zero count and a missing file all
 * give 204 No Content. Any other exception gives 500.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.GetContactsInfo;
import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;

import java.io.FileNotFoundException;
import java.util.Map;

public class GetContactCards extends ResponseHandler {
	public GetContactCards(ILogging logging, IConfiguration configuration, IServerCallback callbackHandler, String token, Encryption encryption, Map<String, String> headers) {
		super(logging, configuration, callbackHandler, token, encryption, headers);
	}

	@Override
	public HttpEngine.Response executeCall() {
		logging.logInfo("getContactsCards requested");
		HttpEngine.Response response = null;
		try {
			GetContactsInfo contactInfo = callback.getContactsCards(headers);
			// The null check comes first, so getCount is never called on a null result.
			if (contactInfo == null || contactInfo.getCount() == 0)
				response = new HttpEngine.Response(HttpStatus.NO_CONTENT, "", "No contacts available");
			else
			{
				response = createResponse(HttpStatus.OK, "text/x-vcard", streamFromFile(contactInfo.getFile()));
				// The header is added to the response after it is built, and only on the OK path.
				response.addHeader("count", String.valueOf(contactInfo.getCount()));
			}
		}
		catch (FileNotFoundException e) {
			response = new HttpEngine.Response(HttpStatus.NO_CONTENT, "", HttpStatus.NO_CONTENT.getDescription());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			response = createInternalServerErrorResponse();
		}
		return response;
	}
}
