/*
 * Sends a request to the peer's raw-stream endpoint with URL-encoded query parameters and hands
 * the response headers, plus the decrypted body on 200, to its callback. A 204 passes only the
 * headers to noContent; any other status becomes a P2PHttpException delivered to error.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetRawStream;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.Utilities;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class GetRawStream extends CallbackRequestHandler {

	final IGetRawStream callback;
	final Map<String, String> parameters;

	public GetRawStream(final ILogging logging, final IConfiguration config, final IPeer server, final String myToken,
			final Encryption encryption, final int timeOut, final Map<String, String> parameters,
			final IGetRawStream callback) {
		super(logging, config, server, myToken, encryption, timeOut);
		this.callback = callback;
		this.parameters = parameters;
	}

	@Override
	protected void run() {
		try {
			this.logging.logDebug("GetRawStream");
			StringBuilder url = new StringBuilder("/getRawStream");
			// With an empty map the path stays "/getRawStream" with no question mark; the map must
			// not be null.
			if (parameters.size() > 0)
				url.append("?");

			Iterator<Map.Entry<String, String>> iterator = parameters.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				// Keys and values are URL-encoded as UTF-8; a map of {a=1, b=2} yields "?a=1&b=2" in
				// the map's iteration order.
				url.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				// The separator is added only when another entry follows, so no trailing "&" is
				// left.
				if (iterator.hasNext())
					url.append("&");
			}

			connection = this.getBaseConnection(url.toString());

			int status = this.getAuthResponse(connection);
			if (status == HttpStatus.OK.getRequestStatus()) {
				// Headers are read before the body stream is decrypted; the finally block's
				// safeClose runs only after success has returned.
				this.callback.success(Utilities.getMapFromHeaders(connection.getHeaderFields()),
						this.decrypt(this.connection.getInputStream()));
			} else if (status == HttpStatus.NO_CONTENT.getRequestStatus()) {
				this.callback.noContent(Utilities.getMapFromHeaders(connection.getHeaderFields()));
			} else {
				throw new P2PHttpException(status, this.connection.getResponseMessage());
			}

		} catch (IOException e) {
			// I/O failures, including URL-encoding and connection errors, are wrapped in
			// P2PException.
			this.callback.error(new P2PException(e));
		} catch (P2PAuthException e) {
			this.callback.onUnauthorized();
		} catch (P2PHttpException e) {
			this.callback.error(e);
		} finally {
			this.safeClose(connection);
		}
	}

}
