package com.minonia.util;

import java.util.IllegalFormatException;

/**
 * {@link Log} that writes to android.util.Log. Verbose, debug and info messages are written only
 * once {@link #logToLogCat(boolean)} turned them on; warnings and errors are always written.
 */
public class LogImpl implements Log {

    private volatile boolean mLogToLogCat;

    @Override
    public void logToLogCat(boolean enabled) {
        mLogToLogCat = enabled;
    }

    @Override
    public boolean getLogToLogCat() {
        return mLogToLogCat;
    }

    @Override
    public void v(String tag, String msg, Object... args) {
        if (mLogToLogCat) android.util.Log.v(tag, format(msg, args));
    }

    @Override
    public void v(String tag, String msg, Throwable t, Object... args) {
        if (mLogToLogCat) android.util.Log.v(tag, format(msg, args), t);
    }

    @Override
    public void d(String tag, String msg, Object... args) {
        if (mLogToLogCat) android.util.Log.d(tag, format(msg, args));
    }

    @Override
    public void d(String tag, String msg, Throwable t, Object... args) {
        if (mLogToLogCat) android.util.Log.d(tag, format(msg, args), t);
    }

    @Override
    public void i(String tag, String msg, Object... args) {
        if (mLogToLogCat) android.util.Log.i(tag, format(msg, args));
    }

    @Override
    public void i(String tag, String msg, Throwable t, Object... args) {
        if (mLogToLogCat) android.util.Log.i(tag, format(msg, args), t);
    }

    @Override
    public void w(String tag, String msg, Object... args) {
        android.util.Log.w(tag, format(msg, args));
    }

    @Override
    public void w(String tag, String msg, Throwable t, Object... args) {
        android.util.Log.w(tag, format(msg, args), t);
    }

    @Override
    public void e(String tag, String msg, Object... args) {
        android.util.Log.e(tag, format(msg, args));
    }

    @Override
    public void e(String tag, String msg, Throwable t, Object... args) {
        android.util.Log.e(tag, format(msg, args), t);
    }

    private static String format(String msg, Object... args) {
        if (msg == null || args == null || args.length == 0) {
            return String.valueOf(msg);
        }
        try {
            return String.format(msg, args);
        } catch (IllegalFormatException e) {
            return msg;
        }
    }
}
