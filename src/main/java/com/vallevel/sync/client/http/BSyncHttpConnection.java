/*
 * Adds sync data to BHttpConnection: BSyncInfos supplies x-vox headers, URL message ids, timeouts,
 * retry and adaptive delays, and the HTTP params. The ISyncEvent listener is told once, on the
 * first successful response.
 */
package com.vallevel.sync.client.http;

import android.content.Context;

import com.vallevel.sync.client.engine.engineclient.BSyncInfos;
import com.vallevel.sync.client.engine.engineclient.ISyncEvent;
import com.vallevel.tools.device.DeviceTools;

/**
 * Implementation of the BAbstractHttpConnection used by an application <br>
 * <br>
 * Uses DefaultHTTPClient class from the standard android SDK.
 **/
public class BSyncHttpConnection extends BHttpConnection {
	/**
	 * The SyncInfos
	 */
	protected BSyncInfos _syncInfos;

	protected ISyncEvent _syncEvent;

	/**
	 * The constructor
	 * 
	 * @param response
	 *            the response buffer
	 * @param event
	 *            the ISyncEvent listener
	 */
	public BSyncHttpConnection(Context context, BSyncInfos infos,
			byte[] response, ISyncEvent event, ITransportParams params) {
		super(context, response, params);
		_syncInfos = infos;
		_syncEvent = event;
		// infos must be non-null here; its HTTP params replace the constructor's only when set.
		if (_syncInfos.getHttpParams() != null) {
		    _httpParams = _syncInfos.getHttpParams();
		}
	}

	/**
	 * These headers go on first, then the parent's headers from super.
	 */
	protected void setHTTPHeaderFields(int lengthToSend) {
		if (_syncInfos != null) {
			addHTTPHeaderField("x-vox-key",
					DeviceTools.getXVoxKey(_context));
			if (_syncType != null)
				addHTTPHeaderField("x-vox-synctype",
						_syncType);
			if (_resume)
				addHTTPHeaderField("x-vox-resume",
						"TRUE");
			if (_syncInfos.isFirstSync())
				addHTTPHeaderField("x-vox-first-use",
						"true");
			addHTTPHeaderField("x-vox-transport",
					_syncInfos.getNetworkType());

			final String authToken = _syncInfos.getAuthToken();

			// The auth token is sent only over Wi-Fi and only when non-empty.
			if (_syncInfos.isWifi() && authToken != null && authToken.length() > 0) {
				addHTTPHeaderField("x-vox-auth-token", authToken);
			}
			if(_syncInfos.isWifiAuthByToken()){
				addHTTPHeaderField("x-vox-token-enabled",
						"true");
			}
			final String appId = _syncInfos.getAppId();
			if(appId != null && appId.length() > 0){
				addHTTPHeaderField("appId", appId);
			}
		}
		super.setHTTPHeaderFields(lengthToSend);
	}

	protected String getNextUrl(String url, int sequenceCount) {
		if (_syncInfos != null && _syncInfos.addsMsgIdParameter()) {
			String urlWithMsgId;
			if (url.indexOf('?') == -1)
				urlWithMsgId = url + "?msgId=" + _msgId + "-"
						+ sequenceCount;
			else
				urlWithMsgId = url + "&msgId=" + _msgId + "-"
						+ sequenceCount;
			return urlWithMsgId;
		} else {
			return url;
		}
	}

	protected Integer getSocketTimeout() {
		if (_syncInfos != null) {
			return _syncInfos.getConnectionTimeout();
		}
		return super.getSocketTimeout();
	}

	protected void onRequestSuccess() {
		if(_syncEvent != null){
			// The listener is cleared after firing, so later successful sends raise no further
			// event.
			_syncEvent.event(2, 0, null);
			_syncEvent = null;
		}
	}

	protected int getRetryDelay() {
		return (_syncInfos != null) ? _syncInfos.getRetryDelay() : 0;
	}

	/**
	 * @see com.vallevel.sync.client.http.BAbstractHttpConnection#getAdaptativeDelay()
	 */
	@Override
	protected int getAdaptativeDelay() {
		// Get delay from the sync infos
		if (_syncInfos != null) {
			int adaptativeDelay = _syncInfos.getAdaptativeDelay();
			// Zero or a negative value falls back to the parent's default.
			if (adaptativeDelay > 0)
				// If value set, use it
				return adaptativeDelay;

		}
		// If no value, use default value
		return super.getAdaptativeDelay();
	}
}
