/*
 * Requests the peer's device information from /getdeviceinfo and delivers it to an
 * IGetDeviceInfoCallback as a DeviceInfo built from the decrypted JSON body. run takes the status
 * from getAuthResponse, rejects anything but 200 with a P2PHttpException, then reads, decrypts and
 * parses the body. I/O and JSON failures are wrapped in P2PException for error, and HTTP failures
 * are passed on unchanged. A P2PAuthException leads to onUnauthorized, and the connection is
 * closed in finally.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.p2p.callbacks.IGetDeviceInfoCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.events.DeviceInfo;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceInfo extends CallbackRequestHandler {

	private final IGetDeviceInfoCallback callback;

	public GetDeviceInfo(ILogging logging,
	                     IConfiguration configuration,
	                     IPeer peer,
			             String sessionId,
	                     Encryption encryption,
	                     int timeout,
	                     IGetDeviceInfoCallback callback) {
		super(logging, configuration, peer, sessionId, encryption, timeout);
		this.callback = callback;
	}

	@Override
	protected void run() {
		logging.logDebug("getDeviceInfo called");
		HttpURLConnection connection = null;

		try {
			connection = getBaseConnection("/getdeviceinfo");
			int response = getAuthResponse(connection);

			if (response != HttpStatus.OK.getRequestStatus()) {
				throw new P2PHttpException(response, connection.getResponseMessage());
			}

			// The whole body is read into a string before parsing, so a truncated body or one that
			// is not a JSON object surfaces as a JSONException.
			JSONObject json = new JSONObject(MinoniaIOUtils.toString(decrypt(connection.getInputStream())));
			DeviceInfo deviceInfo = new DeviceInfo(json);

			callback.success(deviceInfo);
		} catch(IOException e) {
			callback.error(new P2PException(e));
		} catch(P2PAuthException e) {
			callback.onUnauthorized();
		} catch (JSONException e) {
			callback.error(new P2PException(e));
		} catch (P2PHttpException e) {
			callback.error(e);
		} finally {
			safeClose(connection);
		}
	}
}
