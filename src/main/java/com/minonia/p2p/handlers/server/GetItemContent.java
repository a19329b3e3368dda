/*
 * Streams the original file of an item found by its "id" parameter, with the item's MIME type and
 * a "file-length" header. A missing id gives 400. An unknown item or a missing file gives 410
 * Gone, and any other exception gives 500.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;

import java.io.FileNotFoundException;
import java.util.Map;

public class  GetItemContent extends ResponseHandler {
	
	public GetItemContent(ILogging logging, IConfiguration configuration, IServerCallback callbackHandler,String token, Encryption encryption, Map<String, String> headers, Map<String, String> parameters) {
		super(logging, configuration, callbackHandler, token, encryption, headers, parameters);
	}
	@Override
	public HttpEngine.Response executeCall() {
		try {
			logging.logInfo("getMediaItem requested");
			if (parameters.containsKey("id"))
			{
				Item item = callback.getItem(parameters.get("id"), headers);
				if (item != null)
				{
					logging.logInfo("getMediaItem requested for item " + item.toString());
					// streamFromFile can throw FileNotFoundException, which the catch below maps
					// to 410.
					HttpEngine.Response response = createResponse(HttpStatus.OK, item.getMimeType(), streamFromFile(item.getOriginalPath()));
					// The length comes from the item's stored size, not from the file that was
					// opened.
					response.addHeader("file-length", String.valueOf(item.getSizeInBytes()));
					// Runs after the response is built. If it throws, the built response is
					// discarded and a 500 is returned.
					extractStatus();
					return response;
				}
				else
					return createResponse(HttpStatus.GONE, "", HttpStatus.GONE.getDescription());
			}
			else
				return createBadRequestResponse("id must be specified");

		}catch (FileNotFoundException e){
			// A file that no longer exists gets the same 410 as an unknown item.
			return createResponse(HttpStatus.GONE, "", HttpStatus.GONE.getDescription());
		}
		catch (Exception e) {
			return createInternalServerErrorResponse();
		}
	}
}
