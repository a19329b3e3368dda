package com.vallevel.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.util.Log;

import com.vallevel.api.sync.launcher.impl.SDKVersionTools;
import com.vallevel.app.CoreConfig;

/**
 * Learn how to get version code and version name from a package name with the PackageManager. 
 *
 */
public class VersionTools {

	/*----------------------------------------------
	 *
	 * Attributes
	 *
	 * -------------------------------------------*/
	private static final String TAG="VersionTools - ";
	private static boolean LOCAL_DEBUG=false;
	
	/*----------------------------------------------
	 *
	 * Public methods
	 *
	 * -------------------------------------------*/
	/**
	 * Retrieve the current application build from the package name
	 * @param context The current context
	 * @return The current app build
	 */
	public static String getVersionCode(final Context context) {
		// A missing package yields "", unlike getVersionName, whose fallback is "0.0.0".
		String versionCodeStr = "";
		final PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			versionCodeStr = Integer.toString(packageInfo.versionCode);
		} catch (final NameNotFoundException e) {
			Log.e(CoreConfig.TAG_APP, TAG+"getVersionCode() exception", e);
		}

		return versionCodeStr;
	}

	/**
	 * Retrieve the current application build from the package name
	 * @param context The current context
	 * @return The current app build
	 */
	public static int getVersionCodeInt(final Context context) {
		// Returns 0 when the package cannot be found, so 0 means "unknown".
		int versionCode = 0;
		final PackageManager packageManager = context.getPackageManager();
		try {
			final PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (final NameNotFoundException e) {
			Log.e(CoreConfig.TAG_APP, TAG+"getVersionCodeInt() exception", e);
		}

		return versionCode;
	}

	/**
	 * Retrieve current application version from the package name
	 * @param context The current Context (activity)
	 * @return The app version name (ex: 1.2.3)
	 */
	public static String getVersionName(final Context context) {
		String versionName = "0.0.0";
		final PackageManager packageManager = context.getPackageManager();
		try {
			final PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			// versionName may be null if the manifest omits it, and that null replaces the "0.0.0"
			// default.
			versionName = packageInfo.versionName;
		} catch (final NameNotFoundException e) {
			Log.e(CoreConfig.TAG_APP, TAG+"getVersionName() exception", e);
		}

		return versionName;
	}

	/**
	 * Retrieve current application version + sdk version from the package name
	 * @param context The current Context (activity)
	 * @return The app version name and the sdk version, separated by "/"
	 */
	public static String getVersion(final Context context) {
		String sdkVersion = SDKVersionTools.getSDKVersionNumber();
		// Example: app "1.2.3" with SDK "4.5" gives "1.2.3/4.5". A null part appears as the text
		// "null".
		String version = getVersionName(context) + "/" + sdkVersion;
		Log.i(CoreConfig.TAG_APP, TAG+"getVersion: "+version);
		return version;
	}
	
	/**
	 * Retrieve current platform version
	 * @return The platform version
	 */
	public static int getPlateformSdkVersion() {
		return Build.VERSION.SDK_INT;
	}
}
