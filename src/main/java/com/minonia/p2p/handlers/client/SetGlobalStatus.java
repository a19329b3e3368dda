/*
 * Posts a Status to the peer, encoded as JSON in a "status" request header, and calls success when
 * the peer answers ACCEPTED or SERVICE_READY. Any other code, and any I/O or JSON failure, is
 * reported through error.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.helpers.Utils;
import com.minonia.p2p.server.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

public class SetGlobalStatus extends CallbackRequestHandler {

	private final Status status;
	private final IMessageCallback callback;

	public SetGlobalStatus(ILogging logging, IConfiguration config, IPeer server, String myToken, Encryption encryption,
			int timeOut, Status status, IMessageCallback callback) {
		super(logging, config, server, myToken, encryption, timeOut);
		this.status = status;
		this.callback = callback;
	}

	@Override
	protected void run() {
		HttpURLConnection connection = null;
		try {
			this.logging.logInfo("CLIENT/setGlobalStatus posted (Status." + this.status.getStatus().toString() + ", eta=" + this.status.getEta()
					+ " formatted=" + Utils.formatEta(this.status.getEta()) + ") timeout=" + this.timeOut);
			connection = this.getBaseConnection("/setglobalstatus");
			// timeOut is applied as the connect timeout, in milliseconds.
			connection.setConnectTimeout(this.timeOut);

			// The method and the status header must be set before getResponseCode, which sends the
			// request.
			connection.setRequestMethod("POST");
			connection.setRequestProperty("status", Status.asJson(this.status).toString());

			int responseStatus = connection.getResponseCode();

			// Two success codes are accepted; every other code is thrown as a P2PHttpException and
			// reported by the catch below.
			if ((responseStatus == HttpStatus.ACCEPTED.getRequestStatus()) || (responseStatus == HttpStatus.SERVICE_READY.getRequestStatus()))
				this.callback.success();
			else {
				throw new P2PHttpException(responseStatus, connection.getResponseMessage());
			}

		} catch (IOException e) {
			this.callback.error(new P2PException(e));
		} catch (P2PException e) {
			this.callback.error(e);
		} catch (JSONException e) {
			// JSON failures while encoding the status are wrapped into a P2PException.
			this.callback.error(new P2PException(e));
		} finally {
			this.safeClose(connection);
		}

	}

}
