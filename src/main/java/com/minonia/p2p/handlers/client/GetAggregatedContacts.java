/*
 * Fetches aggregated contacts from /getaggregatedcontacts for the session and passes the outcome
 * to an IGetAggregatedContactsCallback. run gets the status through getAuthResponse. It calls
 * success with the response stream for OK, noContent for NO_CONTENT, and error with a
 * P2PHttpException for any other status; any exception along the way is wrapped in a P2PException.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetAggregatedContactsCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.net.HttpURLConnection;

public class GetAggregatedContacts extends CallbackRequestHandler {

	final IGetAggregatedContactsCallback callback;

	public GetAggregatedContacts(ILogging logging,
	                             IConfiguration configuration,
	                             IPeer peer,
	                             String sessionId,
	                             Encryption encryption,
	                             IGetAggregatedContactsCallback callback,
	                             int timeout) {
		super(logging, configuration, peer, sessionId, encryption, timeout);
		this.callback = callback;
	}

	@Override
	protected void run() {
		logging.logDebug("Requesting aggregated contacts");

		HttpURLConnection connection = null;
		int authResponse;

		try {
			connection = getBaseConnection("/getaggregatedcontacts");
			authResponse = getAuthResponse(connection);

			if (authResponse == HttpStatus.OK.getRequestStatus()) {
				// The body is passed on as a stream, not parsed here; safeClose(connection) runs
				// in finally as soon as success returns.
				callback.success(getInputStream(connection));
			} else if (authResponse == HttpStatus.NO_CONTENT.getRequestStatus()) {
				callback.noContent();
			} else {
				// The message is empty because the connection's response message is not read on
				// this path.
				callback.error(new P2PHttpException(authResponse, ""));
			}
		} catch (Exception e) {
			callback.error(new P2PException(e));
		} finally {
			safeClose(connection);
		}
	}
}
