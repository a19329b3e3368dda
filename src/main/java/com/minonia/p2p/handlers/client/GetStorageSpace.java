/*
 * Asks the peer for its storage space and passes a StorageSpace built from the JSON reply to the
 * callback.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetStorageSpaceCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.StorageSpace;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GetStorageSpace extends CallbackRequestHandler {

	final IGetStorageSpaceCallback callback;

	public GetStorageSpace(final ILogging logging, final IConfiguration config, final IPeer server, final String myToken,
			final Encryption encryption, final int timeOut, final IGetStorageSpaceCallback callback) {
		super(logging, config, server, myToken, encryption, timeOut);
		this.callback = callback;

	}

	@Override
	protected void run() {
		HttpURLConnection conn = null;
		try {
			StringBuilder url = new StringBuilder("/getStorageSpace");

			conn = this.getBaseConnection(url.toString());

			int responseStatus = this.getAuthResponse(conn);
			if (responseStatus == HttpStatus.OK.getRequestStatus()) {
				this.callback.success(new StorageSpace(new JSONObject(MinoniaIOUtils.toString(this.getInputStream(conn)))));

			} else {
				// Any status other than 200, 204 included, is reported with the fixed message
				// "StorageSpace is null" rather than the status code.
				this.callback.error(new P2PException("StorageSpace is null"));
			}
		} catch (Exception e) {
			this.callback.error(new P2PException(e));
		} finally {
			this.safeClose(conn);
		}
	}
}
