/*
 * Fetches the peer's settings and turns the decrypted body into a Settings object for the
 * callback. A 204 goes to noContent, a 200 is parsed, and any other status becomes a
 * P2PHttpException sent to error.
 */
package com.minonia.p2p.handlers.client;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.extraction.messages.MctSettingsJsonStreamParser;
import com.minonia.p2p.callbacks.IGetSettingsCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.common.P2PHttpException;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.helpers.Encryption;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSettings extends CallbackRequestHandler {

	/**
	 * Chooses the parser: true, the default, streams the body through MctSettingsJsonStreamParser;
	 * false reads it all into a string and builds Settings from a JSONObject.
	 */
	boolean mbUseJsonStreamParser = true;
	
	IGetSettingsCallback callback;

	public GetSettings(final ILogging logging, final IConfiguration config, final IPeer server, final String myToken,
			final Encryption encryption, final IGetSettingsCallback callback, final int timeOut) {
		super(logging, config, server, myToken, encryption, timeOut);
		this.callback = callback;
	}

	@Override
	protected void run() {
		HttpURLConnection conn = null;
		try {
			conn = this.getBaseConnection("/getSettings");
			int responseStatus = this.getAuthResponse(conn);
			// 204 is checked first, so an empty reply never reaches either parser.
			if (responseStatus == HttpStatus.NO_CONTENT.getRequestStatus()) {
				this.callback.noContent();
			} else if (responseStatus == HttpStatus.OK.getRequestStatus()) {
				InputStream decrypted = this.decrypt(conn.getInputStream());
				if (mbUseJsonStreamParser) {
					Settings settings = new MctSettingsJsonStreamParser(Mct.getInstance().getLog()).parseSettings(decrypted);
					this.callback.success(settings);
				} else {
					// This path holds the whole body in memory and can throw JSONException, which
					// is wrapped into a P2PException below.
					JSONObject jsonResponse = new JSONObject(MinoniaIOUtils.toString(decrypted));
					this.callback.success(new Settings(jsonResponse));
				}
			} else {
				throw new P2PHttpException(responseStatus, conn.getResponseMessage());
			}
		} catch (IOException e) {
			this.callback.error(new P2PException(e));
		} catch (JSONException e) {
			this.callback.error(new P2PException(e));
		} catch (P2PAuthException e) {
			// Authorization failures are reported through onUnauthorized instead of error.
			this.callback.onUnauthorized();
		} catch (P2PHttpException e) {
			this.callback.error(e);
		} finally {
			this.safeClose(conn);
		}
	}

}
