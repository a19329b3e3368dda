/*
 * Sends the given content as the request body to the peer's /generatePin endpoint and tells an
 * IGeneratePinCallback whether the peer answered with 200. run writes the body, reads the status
 * and reports success or error. The connection is closed in every path through the finally block.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGeneratePinCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

public class GeneratePin extends CallbackRequestHandler {

	private final String content;
	private final IGeneratePinCallback callback;

	public GeneratePin(ILogging logging,
	                   IConfiguration configuration,
	                   IPeer peer,
	                   Encryption encryption,
	                   int timeout,
	                   final String content,
	                   final IGeneratePinCallback callback) {
		super(logging, configuration, peer, null, encryption, timeout);
		this.content = content;
		this.callback = callback;
	}

	@Override
	protected void run() {
		HttpURLConnection connection = null;

		try {
			connection = getBaseConnection("/generatePin");
			connection.setRequestMethod("GET");
			// Output has to be enabled before getOutputStream is called, because HttpURLConnection
			// refuses to hand out a body stream otherwise.
			connection.setDoOutput(true);
			// getBytes() uses the platform default charset, so how non-ASCII content is encoded
			// depends on that charset.
			connection.getOutputStream().write(content.getBytes());
			int response = connection.getResponseCode();

			// Any status other than 200, including other 2xx codes, becomes a P2PHttpException
			// that carries the status and the server's message.
			if (response != HttpStatus.OK.getRequestStatus()) {
				throw new P2PHttpException(response, connection.getResponseMessage());
			}

			callback.success();
		} catch (IOException e) {
			callback.error(new P2PException(e));
		} catch (P2PException e) {
			callback.error(e);
		} finally {
			safeClose(connection);
		}
	}
}
