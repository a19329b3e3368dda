/*
 * Decides whether a trial window has passed. It reads the timestamp stored on the classes.dex
 * entry inside the installed APK, adds a number of days, and compares the result with the current
 * time. isPeriodExpired calls getBuildDate, which does the APK lookup and the date arithmetic. The
 * debug flag only controls logging.
 */
package com.minonia.mct.sdk.trial;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TrialPeriod {

    public static String LOG_TAG = "TrialPeriod";

    final Context     context;
    final boolean     debug;

    public TrialPeriod(Context context, boolean debug) {
        this.context = context;
        this.debug = debug;
    }

    /**
     * Is the current period expired
     *
     * @param expirationDays
     *            period starting on build date.
     *
     * @return true is expired
     */
    public boolean isPeriodExpired(final int expirationDays) {
        boolean isExpired = false;
        // Zero or a negative day count turns the check off, so the result stays false.
        if (expirationDays > 0) {
            Date expirationDate = this.getBuildDate(expirationDays);
            // A null date means the APK entry could not be read, and that case counts as not
            // expired.
            if (expirationDate != null) {
                if (this.debug) {
                    Log.d(LOG_TAG, "expires @" + expirationDate.toString());
                }
                final Date currentDate = Calendar.getInstance().getTime();
                // The check is strict: with entry time T and 30 days, the result becomes true only
                // after T plus 30 days, not at that exact instant.
                isExpired = currentDate.after(expirationDate);
            }
        } else {
            if (this.debug) {
                Log.d(LOG_TAG, "No trial period active");
            }
        }
        return isExpired;
    }

    @SuppressWarnings("resource")
    Date getBuildDate(int expiryDays) {
        Date expirationDate = null;
        try {
            // sourceDir is the path of the installed APK, which is a zip archive.
            final ApplicationInfo ai = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), 0);
            final ZipFile zf = new ZipFile(ai.sourceDir);
            final ZipEntry ze = zf.getEntry("classes.dex");
            final Calendar expirationDateCal = Calendar.getInstance();
            Date buildDate = new Date(ze.getTime());
            expirationDateCal.setTime(buildDate);
            // Calendar.DATE adds calendar days, so the expiry keeps the entry's time of day.
            expirationDateCal.add(Calendar.DATE, expiryDays);
            expirationDate = expirationDateCal.getTime();
            zf.close();
        } catch (Exception e) {
            if (this.debug) {
                Log.e(LOG_TAG, "getBuildDate()", e);
            }
        }
        return expirationDate;
    }
}
