/*
 * Resolves a font name to a Typeface and keeps it in a static cache that lasts for the process and
 * is never cleared. The three predefined Roboto names map to styled system sans-serif fonts, and
 * any other name is loaded from the app's assets. Any exception, including the one a null name
 * causes, is logged and the method returns null.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

public class Utils {
	
	private static final String TAG = "getAppFont";
	private static HashMap<String, Typeface> hashedFonts = new HashMap<String, Typeface>();
	/**
	 * Order matters: Roboto_Rg, Roboto_Md and Roboto_It give styles 0, 1 and 2, which are Typeface
	 * NORMAL, BOLD and ITALIC.
	 */
	private static final String[] predefinedSansSerifFonts = {"Roboto_Rg", "Roboto_Md", "Roboto_It"};

	public static Typeface getAppFont(Context context, String fontName) {
		
		Typeface ret = null;

		try {
			// The cache key is the name as given, so "roboto_md" and "Roboto_Md" are cached
			// separately although both match below.
			if (fontName != null && hashedFonts.containsKey(fontName)) {
				return hashedFonts.get(fontName);
			}

			/* Roboto styled names map to the system sans-serif family, using the array index as the style */
			for (int i=0; i<predefinedSansSerifFonts.length; i++) {
				if (fontName.equalsIgnoreCase(predefinedSansSerifFonts[i])) {
					ret = Typeface.create(Typeface.SANS_SERIF , i);
					if (ret != null) {
						hashedFonts.put(fontName, ret);
					} else {
						Log.d(TAG, "could not create a styled SERIF font!!");
					}
					return ret;
				}
			}
			// A name missing from assets makes createFromAsset throw, and the catch turns that
			// into a null return.
			ret = Typeface.createFromAsset(context.getAssets(),
					"fonts/ATTAleckSans/" + fontName);

			if (ret != null) {
				hashedFonts.put(fontName, ret);
				return ret;
			}

		} catch (Exception e) {
			Log.d(TAG, "something went wrong...", e);
		}
		Log.d(TAG, "could not find/load font=" + fontName);
		return ret;
	}


}
