package com.vallevel.api.sync.launcher.impl;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.lang.reflect.Method;

/**
 * This class is to provide SDK version number.<br>
 * DO NOT CALL manually getPkgVerion directly and use only this tool class,
 * in order to get SDK version number.
 *
 */

public class SDKVersionTools {


	/**
	 * method to get the getPkgVersion method in SDKPkgVersion
	 * @return the SDK version number, or 0.00 version number if not found
	 */
	public static String getSDKVersionNumberNoLog() {
		try {
			// The class is looked up by name, so a build without it still works and falls back to
			// "0.00"; any lookup or invoke failure lands in the silent catch.
			Class sdkPkgVersionClass = Class.forName("com.vallevel.api.sync.launcher.impl.SDKPkgVersion");
			if (sdkPkgVersionClass != null) {
				Method getPkgVersionMethod = sdkPkgVersionClass.getDeclaredMethod("getPkgVersion");
				if (getPkgVersionMethod != null) {
					// getPkgVersion is invoked as a static method with no receiver; a non-String
					// result throws ClassCastException and also yields "0.00".
					return (String)getPkgVersionMethod.invoke(null);
				}
			}
		} catch (Exception e) {
			// DO NOT LOG 
		}
		// Reached when the class or method is missing or the call failed.
		return "0.00";
	}
	

	/**
	 * To get SDK version number
	 * @return the SDK version, or default version 0.00
	 */
	public static String getSDKVersionNumber() {
		// Logging is done here only, so callers that must stay quiet can use
		// getSDKVersionNumberNoLog.
		String version = getSDKVersionNumberNoLog();
		if (CoreConfig.DEBUG) {
			Log.d(CoreConfig.TAG_APP, "SDKVersionTools - getSDKVersionNumber: "+version);
		}
		return version;
	}
	
}
