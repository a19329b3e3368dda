package com.minonia.p2p.helpers;

import com.minonia.p2p.common.ILogging;

import java.io.InputStream;

/**
 * The cipher stream Encryption picks when whichCipher is USE_OSSL_CIPHER: the same
 * AES/ECB/PKCS5Padding transformation as SNCRCipherInputStreamJava, taken from the platform's
 * OpenSSL-based security provider (the default provider on Android), so it is that stream under
 * its own log tag.
 */
public final class SNCRCipherInputStreamOSSL extends SNCRCipherInputStreamJava
{
	final static String TAG = "SNCRCipherInputStreamMgr:SNCRCipherInputStreamOSSL";

	public SNCRCipherInputStreamOSSL(
			final InputStream inputStream,
			final int encryptionMode,
			final String key,
			final int bufferSize,
			final long tripSize,
			final ILogging logging,
			final Callback callback)
	{
		super(inputStream, encryptionMode, key, bufferSize, tripSize, logging, callback);
	}

	@Override
	protected String getTag()
	{
		return TAG;
	}
}
