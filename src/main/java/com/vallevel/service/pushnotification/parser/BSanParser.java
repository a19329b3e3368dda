package com.vallevel.service.pushnotification.parser;

import java.io.UnsupportedEncodingException;

/**
 * Parses an OMA DS server alerted notification (SAN): a 16-byte digest, a header (version,
 * UI mode, initiator, session id, server id) and one entry per sync to start (sync type 6-10,
 * content type, server URI). Each entry gives SyncMode 200 + sync type, as SyncML alert codes.
 */
public class BSanParser {

	/** One sync asked by the notification. */
	public static class TSanSyncParam {
		public int SyncMode;
		public int ContentType;
		public String ServerUri;
	}

	private static final int DIGEST_LENGTH = 16;

	public int Version;
	public int UiMode;
	public int Initiator;
	public int SessionId;
	public String ServerId;
	public TSanSyncParam[] SyncParams;

	public void parse(byte[] data) {
		SyncParams = null;
		try {
			int pos = DIGEST_LENGTH;
			// version (10 bits), ui-mode (2), initiator (1), future use (27)
			Version = ((data[pos] & 0xFF) << 2) | ((data[pos + 1] & 0xC0) >> 6);
			UiMode = (data[pos + 1] & 0x30) >> 4;
			Initiator = (data[pos + 1] & 0x08) >> 3;
			pos += 5;
			SessionId = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
			pos += 2;
			int serverIdLength = data[pos++] & 0xFF;
			ServerId = new String(data, pos, serverIdLength, "UTF-8");
			pos += serverIdLength;
			int numSyncs = (data[pos++] & 0xF0) >> 4;
			TSanSyncParam[] params = new TSanSyncParam[numSyncs];
			for (int i = 0; i < numSyncs; i++) {
				TSanSyncParam param = new TSanSyncParam();
				param.SyncMode = 200 + ((data[pos++] & 0xF0) >> 4);
				param.ContentType = ((data[pos] & 0xFF) << 16) | ((data[pos + 1] & 0xFF) << 8) | (data[pos + 2] & 0xFF);
				pos += 3;
				int uriLength = data[pos++] & 0xFF;
				param.ServerUri = new String(data, pos, uriLength, "UTF-8");
				pos += uriLength;
				params[i] = param;
			}
			SyncParams = params;
		} catch (ArrayIndexOutOfBoundsException e) {
			SyncParams = null;
		} catch (StringIndexOutOfBoundsException e) {
			SyncParams = null;
		} catch (UnsupportedEncodingException e) {
			SyncParams = null;
		}
	}
}
