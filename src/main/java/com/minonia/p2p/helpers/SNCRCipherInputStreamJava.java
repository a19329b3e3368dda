package com.minonia.p2p.helpers;

import com.minonia.p2p.common.ILogging;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/*
 * SNCRCipherInputStream
 * 
 * Java crypto strategy implementation of SNCRCipherInputStreamMgr
 * 
 */
public class SNCRCipherInputStreamJava extends SNCRCipherInputStreamMgr
{
	/**
	 * for logging purposes mainly
	 */
	final static String TAG = "SNCRCipherInputStreamMgr:SNCRCipherInputStreamJava";
	/**
	 * java simple supported encryption
	 */
	private Cipher theJavaCryptoCipher;

	/**
	 * Constructs a SNCRCipherInputStreamJava from an InputStream and an encryption key
	 * 
	 * @param inputStream
	 * @param encryptionMode
	 * @param key
	 * @param bufferSize
	 * @param tripSize
	 * @param logging
	 * @param callback
	 */
	public SNCRCipherInputStreamJava( //
			final InputStream inputStream, //
			final int encryptionMode, //
			final String key, //
			final int bufferSize, //
			final long tripSize, //
			final ILogging logging, //
			final Callback callback) //
	{
		super(inputStream, //
				encryptionMode, //
				key, //
				bufferSize, //
				tripSize, //
				logging, //
				callback);
	}

	@Override
	protected String getTag()
	{
		return TAG;
	}

	/**
	 * Constructs the underlying Java Crypto Cipher object
	 */
	@Override
	protected void doInit()
	{
		byte[] keyb;
		byte[] ivn = null;
		try
		{
			// The UTF-8 bytes of the key string are used directly as the AES key, so they must
			// come to 16, 24 or 32 bytes. With any other length, init throws, which is only logged
			// below.
			keyb = encryptionKey.getBytes("UTF-8");
			// Sixteen fresh seed bytes seed the SecureRandom that is handed to init in either
			// mode.
			ivn = new SecureRandom().generateSeed(16);
			SecretKeySpec rskeys = new SecretKeySpec( keyb, "AES");
			SecureRandom rsrand = new SecureRandom(ivn);

			/*
			 * Restricted to AES/ECB/PKCS5Padding
			 */
			theJavaCryptoCipher = null;
			if ( encryptionMode == ENCRYPT_MODE )
			{
				try
				{
					theJavaCryptoCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
					// If init fails, theJavaCryptoCipher already holds an uninitialised Cipher.
					// Later update and doFinal calls then throw, and those methods report -1.
					theJavaCryptoCipher.init(Cipher.ENCRYPT_MODE, rskeys, rsrand);
				}
				catch(Exception e)
				{
					logging.logError(getTag() + ": init ENcrypt mode fails, unable to recover", e);
				}
			}
			else if ( encryptionMode == DECRYPT_MODE )
			{
				try
				{
					theJavaCryptoCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
					theJavaCryptoCipher.init(Cipher.DECRYPT_MODE, rskeys, rsrand);
				}
				catch(Exception e)
				{
					logging.logError(getTag() + ": init DEcrypt mode fails, unable to recover", e);
				}
			}
			else
			{
				// For any mode other than ENCRYPT_MODE or DECRYPT_MODE, the cipher stays null.
				// doUpdate and doFinal never touch it in that case.
				logging.logDebug(getTag() + ": looks like unencrypted mode - do nothing...");
			}
		}
		catch (UnsupportedEncodingException e)
		{
			logging.logError(getTag() + ": doInit()fails, unable to recover!", e);
		}
	}

	/**
	 * finish the cipher action. 
	 * 
	 * @param buffer byte array to put the final data into  
	 * @return number of bytes produced or -1 to indicate failure
	 *    (note that 0 is a valid response if there is no additional
	 *         final data)
	 */
	@Override
	protected int doFinal(byte[] buffer)
	{
		int result = 0;
		if ( encryptionMode == ENCRYPT_MODE || encryptionMode == DECRYPT_MODE )
		{
			byte[] xx = null;
			try
			{
				// With PKCS5 padding, encrypting always emits 1 to 16 final bytes; for example, 0
				// pending bytes give a full 16-byte block. Decrypting bad padding throws, which is
				// reported as -1.
				xx = theJavaCryptoCipher.doFinal();
			}
			catch(Exception e)
			{
				xx = null;
			}
			if ( xx == null ) result = -1;
			else
			{
				System.arraycopy(xx, 0, buffer, 0, xx.length);
				ostart = 0;
				ofinish = xx.length;
				result = ofinish;
			}
		}
		return result;
	}

	/**
	 * Update the cipher with some more data. 
	 * 
	 * @param input byte array to get the data from
	 * @param inputSize number of bytes to read
	 * @param output byte array to return the data into
	 * @return number of bytes produced or -1 to indicate failure
	 */
	@Override
	protected int doUpdate(byte[] input, int inputSize, byte[] output)
	{
		// In other modes the input array itself is copied to output.
		byte[] xx = input;
		if ( encryptionMode == ENCRYPT_MODE || encryptionMode == DECRYPT_MODE )
		{
			try
			{
				xx = theJavaCryptoCipher.update(xx, 0, inputSize);
			}
			catch(Exception e)
			{
				xx = null;
			}
		}
		if ( xx == null ) 
		{
			return -1;
		}

		// Output must hold xx.length bytes. update can return up to inputSize + 15 bytes, so the 2
		// MiB + 128 obuffer fits any bufferSize up to 2,097,265.
		System.arraycopy(xx, 0, output, 0, xx.length);
		return xx.length;
	}

}
