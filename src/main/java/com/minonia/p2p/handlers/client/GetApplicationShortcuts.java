/*
 * Requests application shortcuts from /getApplicationShortcuts for the session and reports them to
 * an IGetApplicationShortcutsCallback. On 200 the response body is passed through decrypt before
 * it goes to success. Any other status becomes an error whose message is just the numeric status,
 * and I/O failures become wrapped errors. A P2PAuthException raised in the try leads to
 * onUnauthorized instead of error.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetApplicationShortcutsCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

public class GetApplicationShortcuts extends CallbackRequestHandler {

	private final IGetApplicationShortcutsCallback callback;

	public GetApplicationShortcuts(ILogging logging,
	                               IConfiguration configuration,
	                               IPeer peer,
	                               String sessionId,
	                               Encryption encryption,
	                               int timeout,
	                               final IGetApplicationShortcutsCallback callback) {
		super(logging, configuration, peer, sessionId, encryption, timeout);
		this.callback = callback;
	}

	@Override
	protected void run() {
		HttpURLConnection connection = null;

		try {
			// The StringBuilder yields the same path string as the literal on its own.
			connection = getBaseConnection(new StringBuilder().append("/getApplicationShortcuts").toString());

			int authResponse = getAuthResponse(connection);

			if (authResponse == HttpStatus.OK.getRequestStatus()) {
				callback.success(decrypt(connection.getInputStream()));
			} else {
				// Example: a 500 status reaches the callback as a P2PException whose message is
				// "500".
				callback.error(new P2PException(String.valueOf(authResponse)));
			}
		} catch (IOException e) {
			callback.error(new P2PException(e));
		} catch (P2PAuthException e) {
			callback.onUnauthorized();
		} finally {
			safeClose(connection);
		}
	}
}
