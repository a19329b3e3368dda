/*
 * Matches the device manufacturer against given names, maps a file's extension to a MIME type, and
 * decides from a parsed header's OS whether extracted content is limited.
 */
package com.minonia.mct.sdk;

import android.content.Context;
import android.os.Build;
import android.webkit.MimeTypeMap;

import com.minonia.p2p.containers.Os;
import com.minonia.p2p.helpers.HeaderParser;
import com.minonia.util.Log;

import java.io.File;

public class Utilities {
  final Context mContext;
  final Log mLog;

  public Utilities(Context context, Log log) {
    mContext = context;
    mLog = log;
  }

  public boolean isValidTargetDevice(String targetDeviceName) {
    String targets[] = new String[]{targetDeviceName};
    return isValidTargetDevice(targets);
  }

  /**
   * Returns true at the first name equal to Build.MANUFACTURER; matching is case-sensitive, an
   * empty array gives false, and a null element throws.
   */
  public boolean isValidTargetDevice(String[] dev) {
    boolean rslt = false;
    for (String devName : dev) {
      String buildManufacturer = Build.MANUFACTURER;

      if (devName.equals(buildManufacturer)) {
        rslt = true;
        break;
      }
    }
    return rslt;
  }

  public static String getMimeType(File f) {
    String fileName = f.getName();
    // For "Photo.JPG", i is 5 and "jpg" is looked up; a name without a dot returns "".
    int i = fileName.lastIndexOf('.');
    if (i == -1)
      return "";
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(i + 1).toLowerCase());
  }

  public static boolean shouldLimitExtractedContent(HeaderParser h) {
    // True only when the header reports iOS.
    return (h.getOs() == Os.ios);
  }

}
