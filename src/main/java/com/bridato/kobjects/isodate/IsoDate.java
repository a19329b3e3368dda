package com.bridato.kobjects.isodate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 dates as used in the XML data model. Dates are written in UTC with a "Z"; reading
 * accepts fractions of a second and a "Z" or +hh:mm / -hh:mm offset.
 */
public final class IsoDate {

    public static final int DATE = 1;
    public static final int TIME = 2;
    public static final int DATE_TIME = 3;

    private IsoDate() {
    }

    public static String dateToString(Date date, int type) {
        String pattern = type == DATE ? "yyyy-MM-dd" : type == TIME ? "HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static Date stringToDate(String text, int type) {
        String s = text.trim();
        if (type == TIME) {
            s = "1970-01-01T" + s;
        } else if (type == DATE || s.indexOf('T') < 0) {
            s = s + "T00:00:00";
        }
        int t = s.indexOf('T');
        String zone = "+0000";
        int zoneAt = -1;
        if (s.endsWith("Z")) {
            zoneAt = s.length() - 1;
        } else {
            int plus = s.lastIndexOf('+');
            int minus = s.lastIndexOf('-');
            int at = Math.max(plus, minus);
            if (at > t) {
                zoneAt = at;
                zone = s.substring(at).replace(":", "");
            }
        }
        String local = zoneAt < 0 ? s : s.substring(0, zoneAt);
        int dot = local.indexOf('.');
        String millis = "000";
        if (dot >= 0) {
            millis = (local.substring(dot + 1) + "000").substring(0, 3);
            local = local.substring(0, dot);
        }
        if (local.length() - t - 1 == 5) {
            local += ":00";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        try {
            return format.parse(local + "." + millis + zone);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not an ISO 8601 date: " + text);
        }
    }
}
