package com.bridato.lcc.platform;

/**
 * Logging of the LCC platform layer, written to the Android log.
 */
public class Log {

    public void v(String tag, String msg) {
        android.util.Log.v(tag, String.valueOf(msg));
    }

    public void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, String.valueOf(msg), t);
    }
}
