package com.minonia.util;

/**
 * The application's log. Messages are formatted with {@link String#format} when arguments are
 * given; a throwable given after the message is logged with its stack trace.
 */
public interface Log {

    void v(String tag, String msg, Object... args);

    void v(String tag, String msg, Throwable t, Object... args);

    void d(String tag, String msg, Object... args);

    void d(String tag, String msg, Throwable t, Object... args);

    void i(String tag, String msg, Object... args);

    void i(String tag, String msg, Throwable t, Object... args);

    void w(String tag, String msg, Object... args);

    void w(String tag, String msg, Throwable t, Object... args);

    void e(String tag, String msg, Object... args);

    void e(String tag, String msg, Throwable t, Object... args);

    /**
     * Turns the verbose, debug and info output to logcat on or off.
     */
    void logToLogCat(boolean enabled);

    boolean getLogToLogCat();
}
