package com.vallevel.tools.device;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Names of this device as the servers see them: ids, manufacturer, model and user agent.
 */
public class DeviceTools
{
	public static String getDeviceId(Context a_Context)
	{
		String id = Settings.Secure.getString(a_Context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null ? id : "";
	}

	/** Key of this device for the servers: a SHA-1 digest of the app package and the device id. */
	public static String getXVoxKey(Context a_Context)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] hash = digest.digest((a_Context.getPackageName() + ":" + getDeviceId(a_Context)).getBytes());
			StringBuilder key = new StringBuilder();
			for (byte b : hash)
			{
				key.append(String.format("%02x", b));
			}
			return key.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			return getDeviceId(a_Context);
		}
	}

	public static String getManufacturer()
	{
		return Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
	}

	public static String getManufacturerKey(Context a_Context)
	{
		return getManufacturer().toLowerCase();
	}

	public static String getDeviceModel()
	{
		return Build.MODEL != null ? Build.MODEL : "";
	}

	/** Manufacturer and model, as a label of this device. */
	public static String getDeviceKey()
	{
		return getManufacturer() + " " + getDeviceModel();
	}

	/** Keeps letters and digits only, lower case. */
	public static String filter(String a_Value)
	{
		if (a_Value == null)
		{
			return "";
		}
		return a_Value.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
	}

	public static String getUserAgent(String a_BrowserId)
	{
		return a_BrowserId + " (Linux; Android " + Build.VERSION.RELEASE + "; " + getDeviceModel() + ")";
	}

	public static boolean isTablet(Context a_Context)
	{
		int size = a_Context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
