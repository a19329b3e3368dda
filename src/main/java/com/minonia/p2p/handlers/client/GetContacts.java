/*
 * Loads the session's contact list from /getContacts and hands it to an IGetContactsCallback as a
 * Contact array. After getAuthResponse confirms 200, the decrypted body is read as a JSON array
 * and converted by JSONHelper.contactsFromJson, and a null result counts as a failure. Every
 * failure path calls error with a P2PException, except a P2PAuthException, which calls
 * onUnauthorized. The connection is closed in finally.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetContactsCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.Contact;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.JSONHelper;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;

public class GetContacts extends CallbackRequestHandler {

	private final IGetContactsCallback callback;

	public GetContacts(ILogging logging,
	                   IConfiguration configuration,
	                   IPeer peer,
	                   String sessionId,
	                   Encryption encryption,
	                   int timeout,
	                   final IGetContactsCallback callback) {
		super(logging, configuration, peer, sessionId, encryption, timeout);
		this.callback = callback;
	}

	@Override
	protected void run() {
		logging.logDebug("getContacts called");
		HttpURLConnection connection = null;
		try {
			connection = getBaseConnection("/getContacts");

			int response = getAuthResponse(connection);

			// Any status other than 200 stops here, before the body is read, and is reported as a
			// P2PHttpException with the server's message.
			if (response != HttpStatus.OK.getRequestStatus()) {
				throw new P2PHttpException(response, connection.getResponseMessage());
			}

			JSONArray array = new JSONArray(MinoniaIOUtils.toString(decrypt(connection.getInputStream())));
			Contact[] contacts = new JSONHelper().contactsFromJson(array);

			// A null from the helper is turned into an error rather than passed to success.
			if (contacts == null) {
				throw new P2PException("Contacts are null");
			}
			callback.success(contacts);
		} catch (IOException e) {
			callback.error(new P2PException(e));
		} catch (P2PAuthException e) {
			callback.onUnauthorized();
		} catch (JSONException e) {
			callback.error(new P2PException(e));
		} catch (P2PHttpException e) {
			callback.error(e);
		} catch (P2PException e) {
			callback.error(e);
		} finally {
			safeClose(connection);
		}
	}
}
