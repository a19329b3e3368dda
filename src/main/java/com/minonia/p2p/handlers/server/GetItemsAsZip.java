/*
 * Answers with one stream built from the items named in the comma-separated ids parameter.
 * executeCall hands the id list and the callback to ItemContainerStream and returns it as a 200
 * body with an empty mime type; a missing ids parameter gives 400, and an IOException or
 * JSONException while building the stream gives 500 with the exception message as the body.
 */
package com.minonia.p2p.handlers.server;

import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.io.ItemContainerStream;
import com.minonia.p2p.server.HttpEngine;
import com.minonia.p2p.server.HttpStatus;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 
 * Returns a zip of requested data
 * 
 * 
 */
public class GetItemsAsZip extends ResponseHandler {

    public GetItemsAsZip(ILogging logging,
	    IConfiguration configuration, IServerCallback callback,
	    String tid, Encryption encryption, Map<String, String> headers,
	    Map<String, String> parameters) {
	super(logging, configuration, callback, tid, encryption, headers,
		parameters);
    }

    @Override
    public HttpEngine.Response executeCall() {
	logging.logInfo("GetItemsAsZip requested");
	try {
	    List<String> ids = getIds();
	    if (ids != null && !ids.isEmpty()) {
		ItemContainerStream cs = new ItemContainerStream(ids, callback);
		return createResponse(HttpStatus.OK, "", streamFromStream(cs));
	    } else {
		return createBadRequestResponse("ids must be specified");
	    }
	} catch (IOException e) {
	    return createResponse(HttpStatus.INTERNAL_ERROR, "", e.getMessage());
	} catch (JSONException e) {
	    return createResponse(HttpStatus.INTERNAL_ERROR, "", e.getMessage());
	}

    }

    List<String> getIds() {
	List<String> ids = null;
	if (parameters.containsKey("ids")) {
	    // split keeps the text between commas as is, so "ids=" yields a list of one empty string,
	    // which passes the emptiness check in executeCall.
	    String[] tmp = parameters.get("ids").split(",");
	    ids = Arrays.asList(tmp);
	}
	return ids;
    }

    Runnable removeFile(final File file) {
	return new Runnable() {

	    @Override
	    public void run() {
		try {
		    file.delete();
		} catch (Exception e) {
		}
	    }
	};
    }
}
