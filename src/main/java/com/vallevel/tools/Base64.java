package com.vallevel.tools;

/**
 * Base64 of byte arrays (RFC 2045 alphabet; decoding skips line breaks and other characters
 * outside the alphabet).
 */
public class Base64
{
	public static byte[] encodeBase64(byte[] data)
	{
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decodeBase64(byte[] data)
	{
		return java.util.Base64.getMimeDecoder().decode(data);
	}

	public static byte[] decodeBase64(String data)
	{
		return decodeBase64(data.getBytes());
	}

	public static boolean isBase64(byte[] data)
	{
		for (byte b : data)
		{
			boolean valid = (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9') || b == '+' || b == '/' || b == '='
					|| b == '\r' || b == '\n' || b == ' ' || b == '\t';
			if (!valid)
			{
				return false;
			}
		}
		return true;
	}
}
