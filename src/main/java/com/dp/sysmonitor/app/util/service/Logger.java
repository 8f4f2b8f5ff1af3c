/*
 * Routes debug, info and error messages to logcat, each under a caller-chosen tag or a class's
 * simple name, all through one private method that uses the single logcat tag SSM. The caller's
 * tag becomes a bracketed prefix, so debugTagged(Stopwatch.class, "done") logs "[Stopwatch] done".
 */
package com.dp.sysmonitor.app.util.service;

import android.util.Log;

/** A helper class to log debug/info/error messages.
 */
public final class Logger {
    
    public static void debugTagged(final Class<?> cls, final String msg) {
        debug(cls.getSimpleName(), msg);
    }

    public static void debug(final String tag, final String msg) {
        logWithLevel(Log.DEBUG, tag, msg);
    }

    public static void errorTagged(final Class<?> cls, final String msg) {
        error(cls.getSimpleName(), msg);
    }

    public static void error(final String tag, final String msg) {
        logWithLevel(Log.ERROR, tag, msg);
    }

    public static void infoTagged(final Class<?> cls, final String msg) {
        info(cls.getSimpleName(), msg);
    }

    public static void info(final String tag, final String msg) {
        logWithLevel(Log.INFO, tag, msg);
    }

    /**
     * Priorities other than the six android.util.Log levels fall through the switch and are not
     * logged.
     */
    private static void logWithLevel(int priority, String tag, String msg) {
        // Prefix the message with the given tag; all messages share one logcat tag.
        msg = String.format("[%s] %s", tag, msg);
        // Truncate overly long messages.
        if (msg.length() > 4000) {
            // The cut comes after the prefix is added, so a short tag survives while the body
            // loses its tail by the length of the prefix.
            msg = msg.substring(0, 4000);
        }

        switch (priority) {
            case Log.ASSERT:
                Log.wtf("SSM", msg);
                break;
            case Log.DEBUG:
                Log.d("SSM", msg);
                break;
            case Log.ERROR:
                Log.e("SSM", msg);
                break;
            case Log.INFO:
                Log.i("SSM", msg);
                break;
            case Log.VERBOSE:
                Log.v("SSM", msg);
                break;
            case Log.WARN:
                Log.w("SSM", msg);
                break;
        }
    }
}
