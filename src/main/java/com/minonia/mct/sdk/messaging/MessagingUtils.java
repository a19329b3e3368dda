/*
 * Static helpers over one private preferences file and locale-aware date and time formatting. The
 * previous default SMS app name sits under a fixed key, which DefaultMessagingAppUtils writes,
 * reads and clears with an empty string. Missing strings read as "" and missing ints as 0, so
 * callers cannot tell an absent key from a stored empty or zero value.
 */
package com.minonia.mct.sdk.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MessagingUtils {

  private static final String PREVIOUS_DEFAULT_SMS_APP = "previousDefaultSmsApp";


  private static SharedPreferences getSharedPreferences(Context context) {
    // Mode 0 is Context.MODE_PRIVATE.
    return context.getSharedPreferences("messaging_pref", 0);
  }

  public static void registerOnSharedPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
    getSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener);
  }

  public static void unregisterOnSharedPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
    getSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
  }

  public static String getStringPreference(Context context, String key) {
    return getSharedPreferences(context).getString(key, "");
  }

  public static void saveStringPreference(Context context, String key, String value) {
    SharedPreferences.Editor editor = getSharedPreferences(context).edit();
    editor.putString(key, value);
    // commit writes synchronously, so the value is stored when the method returns, at the cost of
    // blocking the caller.
    editor.commit();
  }

  public static int getIntPreference(Context context, String key) {
    return getSharedPreferences(context).getInt(key, 0);
  }

  public static String getPreviousDefaultSmsAppName(Context context ) {

    return getSharedPreferences(context).getString(PREVIOUS_DEFAULT_SMS_APP,"");
  }

  public static void savePreviousDefaultSmsAppName( Context context, String appName) {

    MessagingUtils.saveStringPreference(context, PREVIOUS_DEFAULT_SMS_APP, appName);
  }

  /**
   * Joins the date and time with one space. A null date, or a NullPointerException while
   * formatting, yields "".
   */
  public static String formatDateAndTime(Context context, Date fullDate) {
    String text = "";
    try {
      if (fullDate != null) {
        text = formatAsDate(context, fullDate) + " " + formatAsTime(context, fullDate);
      }
    }
    catch (NullPointerException ex) {
      // fall back to an empty string
    }
    return text;
  }

  public static String formatAsDate(Context context, Date fullDate) {
    String formattedDate = "";

    try {
      if (fullDate != null) {
        // Short date form for the context's locale.
        DateFormat mDateFormat = android.text.format.DateFormat.getDateFormat(context);
        // The date is formatted in the device zone, so the displayed day matches local time.
        mDateFormat.setTimeZone(TimeZone.getDefault());
        formattedDate = mDateFormat.format(fullDate);
      }
    }
    catch (NullPointerException ex) {
      // fall back to an empty string
    }

    return formattedDate;
  }

  public static String formatAsTime(Context context, Date fullDate) {
    String formattedTime = "";
    try {
      if (fullDate != null) {
        // Follows the device's 12- or 24-hour setting.
        DateFormat mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
        // Also the device zone, kept in step with formatAsDate so the date and time parts agree.
        mTimeFormat.setTimeZone(TimeZone.getDefault());

        formattedTime = mTimeFormat.format(fullDate);
      }
    }
    catch (NullPointerException ex) {
      // fall back to an empty string
    }
    return formattedTime;
  }

}
