/*
 * Downloads the call list from /getCalls, limited by an age in days sent as a header, and delivers
 * the decrypted body to an IGetCallsCallback. run sets the header, checks the status from
 * getAuthResponse, and turns any non-200 status into a P2PHttpException. Each catch maps one kind
 * of failure onto error or onUnauthorized, and the connection is closed in finally.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetCallsCallback;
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

public class GetCalls extends CallbackRequestHandler {

	private final IGetCallsCallback callback;
	private final int ageInDays;

	public GetCalls(ILogging logging,
	                IConfiguration configuration,
	                IPeer peer,
	                String sessionId,
	                Encryption encryption,
	                int timeout,
	                int ageInDays,
	                IGetCallsCallback callback) {
		super(logging, configuration, peer, sessionId, encryption, timeout);
		this.ageInDays = ageInDays;
		this.callback = callback;
	}

	@Override
	protected void run() {
		logging.logDebug("getCalls called");
		HttpURLConnection connection = null;

		try {
			connection = getBaseConnection("/getCalls");
			// The header must be set before getAuthResponse reads the status, because
			// HttpURLConnection rejects new request properties once it is connected; for example,
			// 7 is sent as "7".
			connection.setRequestProperty("ageindays", Integer.toString(ageInDays));

			int response = getAuthResponse(connection);

			if (response != HttpStatus.OK.getRequestStatus()) {
				throw new P2PHttpException(response, connection.getResponseMessage());
			}

			callback.success(decrypt(connection.getInputStream()));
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
