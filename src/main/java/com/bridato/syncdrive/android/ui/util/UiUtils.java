/*
 * Font and permission helpers shared by the custom views. getAppFont resolves a name to a
 * Typeface, either a styled system sans-serif for the predefined names or a file under
 * assets/fonts. It caches the result in a static map keyed by the exact name.
 * isSourcePermissionGranted parses a header string stored with setInventoryHeader into
 * permission_map, which both header accessors recreate empty on each call.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class UiUtils {
	private static String LOG_TAG = UiUtils.class.getSimpleName();
    private static final String TAG = "getAppFont";
    private static String inventoryHeader;
    private static String[] predefinedSansSerifFonts = {"Roboto_Rg", "Roboto_Md", "Roboto_It"};
    private static HashMap<String, Typeface> hashedFonts = new HashMap<String, Typeface>();
    public static HashMap permission_map;

    public static String getInventoryHeader() {
        // Reading the header also discards all parsed permission entries.
        permission_map = new HashMap();
        return inventoryHeader;
    }

    public static void setInventoryHeader(String header) {
        permission_map = new HashMap();
        inventoryHeader = header;
    }

    public static boolean isSourcePermissionGranted(String source) {
        // With no header, every source is allowed.
        if(inventoryHeader == null || inventoryHeader.isEmpty()){
            return true;
        }
        // Entries are split on ';' and each entry on ':' into a key, a backup flag and a
        // subscription flag, ignoring spaces around the separators. For example, "photos:1:3;
        // docs:1:1" with source "photos" returns false because its subscription flag is 3.
        List<String> headers = Arrays.asList(inventoryHeader.split("\\s*;\\s*"));

        for (int j = 0; j < headers.size(); j++) {
            List<String> entryParts = Arrays.asList(headers.get(j).split("\\s*:\\s*"));
            // Entries without exactly three parts are skipped, and a non-numeric flag throws
            // NumberFormatException to the caller. permission_map must already exist from a header
            // accessor call, and entries stay in it across calls until one of those accessors
            // runs.
            if (entryParts.size() == 3) {
                String key = entryParts.get(0);
                Integer allowBackup = Integer.parseInt(entryParts.get(1));
                Integer allowSubscription = Integer.parseInt(entryParts.get(2));
                permission_map.put(key, allowSubscription);
                if (permission_map.containsKey(source)) {
                    if ((Integer) permission_map.get(source) == 3)
                        return false;
                }
            }
        }
        return true;
    }

	public static Typeface getAppFont(Context context, String fontName) {
		Typeface tf = null;
		try {
			if (fontName != null) {
				// The cache is keyed by the exact string, so "roboto_md" and "Roboto_Md" get
				// separate entries.
				if (hashedFonts.containsKey(fontName)) {
					return hashedFonts.get(fontName);
				}
				int numberOfStyledFonts = predefinedSansSerifFonts.length;
				for (int rsf = 0; rsf < numberOfStyledFonts; rsf++) {
					if (fontName.equalsIgnoreCase(predefinedSansSerifFonts[rsf])) {
						// The array position is passed as the style, so with the default names
						// Roboto_Rg gives NORMAL (0), Roboto_Md gives BOLD (1) and Roboto_It gives
						// ITALIC (2).
						tf = Typeface.create(Typeface.SANS_SERIF, rsf);
						if (tf != null) {
							hashedFonts.put(fontName, tf);
						} else {
							Log.d(TAG, "could not create a styled SERIF font!!");
						}
						return tf;
					}
				}
				// Any other name is read from assets/fonts; a file that cannot be opened throws
				// and is logged below.
				tf = Typeface.createFromAsset(context.getAssets(),
						"fonts/" + fontName);
				if (tf != null) {
					hashedFonts.put(fontName, tf);
					return tf;
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "something went wrong...", e);
		}
		Log.d(TAG, "could not find/load font=" + fontName);
		// Null when the name is null or loading failed.
		return tf;
	}

	public static Typeface getAppFont(Context context, String fontName,
			String[] predefinedSansSerifFonts) {
		// Replaces the name list for all later calls too; names already cached keep their earlier
		// typeface.
		UiUtils.predefinedSansSerifFonts = predefinedSansSerifFonts;
		return getAppFont(context, fontName);
	}

	public static void clearHashedFonts() {
		if (null != hashedFonts) {
			hashedFonts.clear();
		}
	}
}
