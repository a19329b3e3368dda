package com.vallevel.tools.encryption;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish encryption of stored strings: encrypt gives Base64 text, decrypt reverses it. A null
 * value stays null; a value that cannot be processed gives null.
 */
public class BlowFishTool
{
	private static final String ALGORITHM = "Blowfish";

	private static String process(int a_Mode, byte[] a_Data, String a_Key) throws Exception
	{
		Cipher cipher = Cipher.getInstance(ALGORITHM + "/ECB/PKCS5Padding");
		cipher.init(a_Mode, new SecretKeySpec(a_Key.getBytes("UTF-8"), ALGORITHM));
		byte[] result = cipher.doFinal(a_Data);
		return a_Mode == Cipher.ENCRYPT_MODE ? new String(Base64.encodeBase64(result), "UTF-8") : new String(result, "UTF-8");
	}

	public static String encrypt(String a_Value, String a_Key)
	{
		if (a_Value == null)
		{
			return null;
		}
		try
		{
			return process(Cipher.ENCRYPT_MODE, a_Value.getBytes("UTF-8"), a_Key);
		}
		catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, "BlowFishTool - encrypt", e);
			return null;
		}
	}

	public static String decrypt(String a_Value, String a_Key)
	{
		if (a_Value == null)
		{
			return null;
		}
		try
		{
			return process(Cipher.DECRYPT_MODE, Base64.decodeBase64(a_Value.getBytes("UTF-8")), a_Key);
		}
		catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, "BlowFishTool - decrypt", e);
			return null;
		}
	}
}
