/*
 * Sends a PIN to the peer's /auth endpoint with an HTTP GET and reports the outcome through an
 * IAuthCallback. The constructor hands the shared logging, configuration, peer, encryption and
 * timeout to CallbackRequestHandler. run then builds the connection, sets the pin header and reads
 * the status. It calls one of unauthorized, success or error, and the finally block closes the
 * connection.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IAuthCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.Utilities;

import java.io.IOException;
import java.net.HttpURLConnection;

public class Authenticate extends CallbackRequestHandler {

	private final String pin;
	private final IAuthCallback callback;

	public Authenticate(ILogging logging,
	                    IConfiguration configuration,
	                    IPeer peer,
	                    Encryption encryption,
	                    int timeout,
	                    final String pin,
	                    final IAuthCallback authCallback) {
		// No session id is passed to the base handler; the PIN header is the only credential this
		// class adds to the request.
		super(logging, configuration, peer, null, encryption, timeout);
		this.pin = pin;
		callback = authCallback;
	}

	@Override
	protected void run() {
		logging.logInfo("CLIENT/auth requested");
		HttpURLConnection connection = null;

		try {
			connection = getBaseConnection("/auth");
			connection.setRequestMethod("GET");
			String actualPin;
			// When the configuration asks for it, the PIN is replaced by the result of
			// Utilities.generateChecksum before sending; otherwise it goes out exactly as given.
			if (configuration.usePinMD5()) {
				actualPin = Utilities.generateChecksum(pin);
			} else {
				actualPin = pin;
			}
			connection.setRequestProperty("pin", actualPin);
			int response = connection.getResponseCode();

			// A 403 means the PIN was rejected; any status other than 403, 200 or 202 is reported
			// through the error callback.
			if (response == HttpStatus.FORBIDDEN.getRequestStatus()) {
				callback.unauthorized();
				return;
			}

			if ((response == HttpStatus.ACCEPTED.getRequestStatus()) || (response == HttpStatus.OK.getRequestStatus())) {
				// Success carries an empty string as its payload, because the response body is
				// never read here.
				callback.success("");
			} else {
				callback.error(new P2PException(new IOException("Unexpected response status: " + response)));
			}
		} catch (IOException e) {
			e.printStackTrace();
			callback.error(new P2PException(e));
		} finally {
			safeClose(connection);
		}
	}
}
