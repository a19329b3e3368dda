/*
 * Retrieves contact cards from /getContactsCards and passes the decrypted response stream,
 * together with a card count, to an IGetContactsCardsCallback. The count comes from the "count"
 * response header, not from the body. Non-200 statuses become P2PHttpException errors and I/O
 * failures become wrapped errors. A P2PAuthException leads to onUnauthorized, and the connection
 * is closed in finally.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetContactsCardsCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

public class GetContactsCards extends CallbackRequestHandler {

	private final IGetContactsCardsCallback callback;

	public GetContactsCards(ILogging logging,
	                        IConfiguration configuration,
	                        IPeer peer,
	                        String sessionId,
	                        Encryption encryption,
	                        int timeout,
	                        final IGetContactsCardsCallback callback) {
		super(logging, configuration, peer, sessionId, encryption, timeout);
		this.callback = callback;
	}

	@Override
	protected void run() {
		HttpURLConnection connection = null;

		try {
			connection = getBaseConnection("/getContactsCards");

			int response = getAuthResponse(connection);

			if (response != HttpStatus.OK.getRequestStatus()) {
				throw new P2PHttpException(response, connection.getResponseMessage());
			}

			String countHeader = connection.getHeaderField("count");
			int count;

			try {
				// Integer.parseInt throws NumberFormatException for a null header as well, so a
				// missing header also yields 0; for example, "12" gives 12 and "abc" gives 0.
				count = Integer.parseInt(countHeader);
			} catch (NumberFormatException e) {
				// default to 0 if we don't have a valid count
				count = 0;
			}

			callback.success(count, decrypt(connection.getInputStream()));
		} catch (IOException e) {
			callback.error(new P2PException(e));
		} catch (P2PAuthException e) {
			callback.onUnauthorized();
		} catch (P2PHttpException e) {
			callback.error(e);
		} finally {
			safeClose(connection);
		}
	}
}
