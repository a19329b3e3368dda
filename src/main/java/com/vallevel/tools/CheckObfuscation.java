package com.vallevel.tools;

import android.util.Log;

import com.vallevel.app.CoreConfig;

/**
 * Logs at service start whether the build keeps its class names (a debug aid).
 */
public class CheckObfuscation
{
	public static void display()
	{
		if (CoreConfig.DEBUG)
		{
			boolean kept = "CheckObfuscation".equals(CheckObfuscation.class.getSimpleName());
			Log.d(CoreConfig.TAG_APP, "CheckObfuscation - class names " + (kept ? "kept" : "obfuscated"));
		}
	}
}
