/*
 * Exchanges source information with a peer: the request carries the callback's e-version string
 * and its source info as headers, and the JSON reply becomes a SourceInfo. The source's OS is
 * stored in osUsedBySource before success is called, so the callback can already read it. Any
 * status other than 200 is reported as a P2PHttpException, I/O and JSON failures are wrapped in
 * P2PException, and authorization failures go to onUnauthorized.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.mct.sdk.content.transfer.utilities.Logging;
import com.minonia.p2p.callbacks.IGetSourceInfoCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.events.SourceInfo;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSourceInfo extends CallbackRequestHandler {

	private final IGetSourceInfoCallback callback;

	public GetSourceInfo(final ILogging logging, final IConfiguration config, final IPeer server, final String myToken,
			final Encryption encryption, final int timeOut, final IGetSourceInfoCallback callback) {
		super(logging, config, server, myToken, encryption, timeOut);
		this.callback = callback;
	}

	@Override
	protected void run() {
		this.logging.logDebug("getSourceInfo called");
		HttpURLConnection conn = null;
		try {
			conn = this.getBaseConnection("/getsourceinfo");

			Logging.logDebug("mobileContentTransfer_Service", "GetSourceInfo:run : getTargetEVersion : getting");
            // Both callback values are fetched after the connection is opened but before
            // getAuthResponse, since request headers can only be set before the request is sent.
            String eversions = callback.getTargetEVersion();
            Logging.logDebug("mobileContentTransfer_Service", "GetSourceInfo:run : getTargetEVersion : setting");
            
            conn.setRequestProperty("e-version", eversions);

            Logging.logDebug("mobileContentTransfer_Service", "GetSourceInfo:run : getTargetSourceInfo : getting");
            // The JSON is rendered with indent 1 and then every CR and LF is removed, since a
            // header value cannot carry line breaks; a two-key object laid out over several lines
            // collapses to one line such as { "a": 1, "b": 2}, keeping the indent spaces.
            String tmp = callback.getTargetSourceInfo().asJson().toString(1).replaceAll("[\r\n]", "").trim();
            Logging.logDebug("mobileContentTransfer_Service", "GetSourceInfo:run : getTargetSourceInfo : setting : " + tmp);
            
            conn.setRequestProperty("get-source-info", tmp);

            Logging.logDebug("mobileContentTransfer_Service", "GetSourceInfo:run : getAuthResponse : getting");
			int responseStatus = this.getAuthResponse(conn);
			// Only 200 is accepted; any other code, 204 included, is thrown and reported through
			// error.
			if (responseStatus != HttpStatus.OK.getRequestStatus()) {
				throw new P2PHttpException(responseStatus, conn.getResponseMessage());
			}

			Logging.logDebug("mobileContentTransfer_Service", "GetSourceInfo:run : getAuthResponse : streaming");
			// The body is read through getInputStream(conn) into a single string before it is
			// parsed.
			JSONObject jsOut = new JSONObject(MinoniaIOUtils.toString(this.getInputStream(conn)));
			Logging.logDebug("mobileContentTransfer_Service", "GetSourceInfo:run : success");
			
			SourceInfo sourceInfo = new SourceInfo(jsOut);
            osUsedBySource = sourceInfo.getOs();
            Logging.logDebug("mobileContentTransfer_Service", "GetSourceInfo:run : SET osUsedBySource=" + osUsedBySource);
            
			this.callback.success(sourceInfo);

		} catch (IOException e) {
			Logging.logDebug("mobileContentTransfer_Service", "GetSourceInfo:run : IOException() : " + e.toString());
			this.callback.error(new P2PException(e));
		} catch (P2PAuthException e) {
			Logging.logDebug("mobileContentTransfer_Service", "GetSourceInfo:run : P2PAuthException() : " + e.toString());
			this.callback.onUnauthorized();
		} catch (JSONException e) {
			Logging.logDebug("mobileContentTransfer_Service", "GetSourceInfo:run : JSONException() : " + e.toString());
			this.callback.error(new P2PException(e));
		} catch (P2PHttpException e) {
			Logging.logDebug("mobileContentTransfer_Service", "GetSourceInfo:run : P2PHttpException() : " + e.toString());
			this.callback.error(e);
		} finally {
			this.safeClose(conn);
		}
	}

}
