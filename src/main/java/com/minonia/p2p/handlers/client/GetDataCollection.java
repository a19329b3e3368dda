/*
 * Fetches a data collection from /getdatacollection, parses the body as a JSON object into a
 * DataCollection and reports it to an IGetDataCollectorCallback. The body is decrypted only when
 * shouldDecrypt allows it. That decision depends on the compatibility callback held by the base
 * class and on configuration.encryptDataCollection(). run checks the status, picks the raw or
 * decrypted stream and parses it. I/O, JSON, HTTP and other P2P failures go to error, and a
 * P2PAuthException goes to onUnauthorized.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetDataCollectorCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDataCollection extends CallbackRequestHandler {

	IGetDataCollectorCallback callback;

	public GetDataCollection(ILogging logging,
	                         IConfiguration configuration,
	                         IPeer peer,
	                         String sessionId,
	                         Encryption encryption,
	                         IGetDataCollectorCallback callback,
	                         int timeout) {
		super(logging, configuration, peer, sessionId, encryption, timeout);
		this.callback = callback;
	}

	@Override
	protected void run() {
		HttpURLConnection connection = null;
		InputStream responseStream = null;

		try {
			connection = getBaseConnection(new StringBuilder().append("/getdatacollection").toString());

			int response = getAuthResponse(connection);

			if (response != HttpStatus.OK.getRequestStatus()) {
				throw new P2PHttpException(response, connection.getResponseMessage());
			}

			// The choice is made on every run, so a change in compatibility or configuration takes
			// effect on the next request.
			if (shouldDecrypt()) {
				responseStream = decrypt(connection.getInputStream());
			} else {
				responseStream = connection.getInputStream();
			}

			JSONObject json = new JSONObject(MinoniaIOUtils.toString(responseStream));
			DataCollection result = new DataCollection(json);
			callback.success(result);
		} catch (IOException e) {
			callback.error(new P2PException(e));
		} catch (JSONException e) {
			callback.error(new P2PException(e));
		}  catch (P2PAuthException e) {
			callback.onUnauthorized();
		} catch (P2PHttpException e) {
			callback.error(e);
		}  catch (P2PException e) {
			callback.error(e);
		} finally {
			safeClose(connection);
		}
	}

	/**
	 * Returns true only when the compatibility reports that the local side is not newer and the
	 * configuration enables data-collection encryption; for example, local newer with encryption
	 * on gives false, so the raw stream is parsed.
	 */
	boolean shouldDecrypt() {
		// without a compatibility callback the data is never decrypted
		boolean localNotNewer = false;
		if(compatibilityCallback != null) {
			localNotNewer = !compatibilityCallback.getCompatibility().isLocalNewer();
		}

		return localNotNewer && configuration.encryptDataCollection();
	}
}
