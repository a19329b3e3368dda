package com.vallevel.tools.systrace;

import android.util.Log;

import com.vallevel.app.CoreConfig;

/**
 * Logs a database call with the code that made it (when CoreConfig.CALLS_SQL_DEBUG is on).
 */
public class SqlTools
{
	public static void logCall(String a_Tag, String a_Call, String a_Caller)
	{
		Log.d(CoreConfig.TAG_APP, a_Tag + a_Call + " - from " + a_Caller);
	}
}
