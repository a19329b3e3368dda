package com.minonia.p2p.utilities;

import com.minonia.p2p.containers.RestoreDetails;
import com.minonia.p2p.server.HttpStatus;
import com.minonia.storage.preferences.PreferencesEndPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common utilities used for various tasks.
 */
public class Utilities
{
	public static PreferencesEndPoint mPreferencesEndPoint;

	/**
	 * Creates a checksum of the string.
	 *
	 * @param string
	 *            the string to checksum.
	 * @return checksum of string as a string.
	 */
	public static String generateChecksum(String string)
	{
		String checksum = "";
		try
		{
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			// Uses the platform default charset, so the same text may hash differently on
			// different platforms. Returns an empty string if MD5 is unavailable.
			byte[] messageDigest = algorithm.digest(string.getBytes());
			StringBuilder sb = new StringBuilder(messageDigest.length * 2);
			for (byte b : messageDigest)
			{
				sb.append(String.format("%02x", b & 0xFF));
			}
			checksum = sb.toString().toLowerCase();
		}
		catch (NoSuchAlgorithmException e)
		{
		}

		return checksum;
	}

	/**
	 * @return true if a stream can be opened for writing on this path.
	 */
	public static boolean isPathWritable(String pathname)
	{
		File file = new File(pathname);

		return isPathWritable(file);
	}

	/**
	 * Check that both strings are at least <code>length</code> long and that their bytes match up to the
	 * length of the shorter string.
	 *
	 * @param string1
	 *            first string
	 * @param string2
	 *            second string
	 * @param length
	 *            minimum length both strings must have
	 */
	public static boolean equals(String string1, String string2, int length)
	{
		// Compares encoded bytes but indexes up to the shorter string's char count, so multi-byte
		// characters shift the comparison.
		byte[] string1Bytes = string1.getBytes();
		byte[] string2Bytes = string2.getBytes();

		boolean success = true;

		int max = length;

		if (string2.length() > string1.length())
		{
			max = string1.length();
		}
		else
		{
			max = string2.length();
		}

		// Fails when either string is shorter than length; otherwise compares the whole shorter
		// string, not just length chars.
		if (length <= max)
		{
			for (int i = 0; i < max; i++)
			{
				if (string1Bytes[i] != string2Bytes[i])
				{
					success = false;
					break;
				}
			}
		}
		else
		{
			success = false;
		}

		return success;
	}

	/**
	 * @return true if a stream can be opened for writing on this path.
	 */
	public static boolean isPathWritable(File file)
	{
		boolean success = file.exists();

		if (!success)
		{
			// Only the last directory level is created; missing parents make this fail.
			success = file.mkdir();
		}

		if (success)
		{
			// Probes by creating and deleting a timestamp-named file inside the directory.
			file = new File(file, String.valueOf(System.currentTimeMillis()));

			try
			{
				new FileOutputStream(file).close();
				success = file.exists();
			}
			catch (IOException fnfe)
			{
				success = false;
			}

			try
			{
				file.delete();
			}
			catch (Exception e)
			{
			}
		}

		return success;
	}

	/**
	 * Ignores the headers and always returns an empty map.
	 */
	public static Map<String, String> getMapFromHeaders(Map<String, List<String>> headers)
	{
		return new HashMap<String, String>();
	}

	public PreferencesEndPoint getPreferencesEndPoint()
	{
		return mPreferencesEndPoint;
	}

	public static void setPreferencesEndPoint(PreferencesEndPoint preferencesEndPoint)
	{
		mPreferencesEndPoint = preferencesEndPoint;
	}

	/**
	 * Without an endpoint set, saves are silently dropped and reads return null.
	 */
	public static void saveStringPreference(String key, String value)
	{
		if (mPreferencesEndPoint != null)

			mPreferencesEndPoint.saveStringPreference(key, value);
	}

	public static String getStringPreferenceByKey(String key)
	{
		String value = null;

		if (mPreferencesEndPoint != null)

			value = mPreferencesEndPoint.getStringPreference(key);

		return value;
	}

	public static int getProperStatusCode(int oHttpStatus, int oStatusCode)
	{
		int statusCode = oStatusCode;
		// Only translates when no status code was supplied; a nonzero code is returned unchanged,
		// as are unlisted HTTP statuses.
		if (statusCode == 0)
		{
			if (HttpStatus.NOT_FOUND.getRequestStatus() == oHttpStatus)
			{
				statusCode = RestoreDetails.MCT_ERROR_FILE_NOT_FOUND;
			}
			else if (HttpStatus.GONE.getRequestStatus() == oHttpStatus)
			{
				statusCode = RestoreDetails.MCT_ERROR_FILE_NOT_FOUND;
			}
			else if (HttpStatus.INTERNAL_ERROR.getRequestStatus() == oHttpStatus)
			{
				statusCode = RestoreDetails.MCT_ERROR_FILE_NOT_FOUND;
			}
			else if (HttpStatus.UNAUTHORIZED.getRequestStatus() == oHttpStatus)
			{
				statusCode = RestoreDetails.MCT_ERROR_FILE_UNAUTHORIZED;
			}
			else if (HttpStatus.SIZE_MISMATCH.getRequestStatus() == oHttpStatus)
			{
				statusCode = RestoreDetails.MCT_SIZE_MISMATCH_TRANSFER;
			}
		}

		return statusCode;

	}

}
