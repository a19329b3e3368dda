package com.minonia.p2p.helpers;

import com.minonia.p2p.common.ILogging;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher stream Encryption picks when whichCipher is USE_OSSL_CIPHER: the same
 * AES/ECB/PKCS5Padding transformation as SNCRCipherInputStreamJava, taken from the platform's
 * OpenSSL-based security provider (the default provider on Android).
 */
public final class SNCRCipherInputStreamOSSL extends SNCRCipherInputStreamMgr
{
	final static String TAG = "SNCRCipherInputStreamMgr:SNCRCipherInputStreamOSSL";

	private Cipher cipher;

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

	@Override
	protected void doInit()
	{
		cipher = null;
		if ( encryptionMode != ENCRYPT_MODE && encryptionMode != DECRYPT_MODE )
		{
			logging.logDebug(getTag() + ": looks like unencrypted mode - do nothing...");
			return;
		}
		try
		{
			SecretKeySpec keySpec = new SecretKeySpec(encryptionKey.getBytes(StandardCharsets.UTF_8), "AES");
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(encryptionMode == ENCRYPT_MODE ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keySpec);
		}
		catch (Exception e)
		{
			cipher = null;
			logging.logError(getTag() + ": init fails, unable to recover", e);
		}
	}

	@Override
	protected int doUpdate(byte[] input, int inputSize, byte[] output)
	{
		byte[] result = input;
		if ( encryptionMode == ENCRYPT_MODE || encryptionMode == DECRYPT_MODE )
		{
			try
			{
				result = cipher.update(input, 0, inputSize);
			}
			catch (Exception e)
			{
				result = null;
			}
			if ( result == null ) return -1;
			System.arraycopy(result, 0, output, 0, result.length);
			return result.length;
		}
		System.arraycopy(input, 0, output, 0, inputSize);
		return inputSize;
	}

	@Override
	protected int doFinal(byte[] output)
	{
		if ( encryptionMode != ENCRYPT_MODE && encryptionMode != DECRYPT_MODE )
		{
			return 0;
		}
		try
		{
			byte[] result = cipher.doFinal();
			System.arraycopy(result, 0, output, 0, result.length);
			ostart = 0;
			ofinish = result.length;
			return ofinish;
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
