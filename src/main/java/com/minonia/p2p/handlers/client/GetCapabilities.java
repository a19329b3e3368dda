/*
 * Asks the peer for its capabilities at /getCapabilities and reports them to an
 * IGetCapabilitiesCallback. A NOT_FOUND status produces notSupported. A 200 body is decrypted,
 * read into a string, parsed as a JSON object and wrapped in a CapabilitiesMatrix for success.
 * Other statuses, I/O failures and malformed JSON all end in error, while a P2PAuthException ends
 * in onUnauthorized.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetCapabilitiesCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PJsonException;
import com.minonia.p2p.containers.CapabilitiesMatrix;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCapabilities extends CallbackRequestHandler {

	final IGetCapabilitiesCallback callback;

	public GetCapabilities(ILogging logging,
	                       IConfiguration configuration,
	                       IPeer peer,
	                       String sessionId,
	                       Encryption encryption,
	                       int timeout,
	                       IGetCapabilitiesCallback callback) {
		super(logging, configuration, peer, sessionId, encryption, timeout);
		this.callback = callback;
	}

	@Override
	protected void run() {
		logging.logDebug("GetCapabilities");

		HttpURLConnection connection = null;

		try {
			connection = getBaseConnection("/getCapabilities");
			int authResponse = getAuthResponse(connection);
			if (authResponse == HttpStatus.NOT_FOUND.getRequestStatus()) {
				callback.notSupported();
			} else if (authResponse == HttpStatus.OK.getRequestStatus()) {
				CapabilitiesMatrix capabilities = new CapabilitiesMatrix(new JSONObject(MinoniaIOUtils.toString(
						decrypt(connection.getInputStream()))));
				callback.success(capabilities);
			} else {
				// This exception is thrown here and caught by the P2PException clause below; for a
				// 500 its message is "Response is500".
				throw new P2PException("Response is" + String.valueOf(authResponse));
			}
		} catch (IOException e) {
			callback.error(new P2PException(e));
		} catch (P2PAuthException e) {
			callback.onUnauthorized();
		} catch (P2PException e) {
			callback.error(e);
		} catch (JSONException e) {
			// Only the JSON message text is kept; the original JSONException is not attached as a
			// cause.
			callback.error(new P2PJsonException(e.getMessage()));
		} finally {
			safeClose(connection);
		}
	}
}
