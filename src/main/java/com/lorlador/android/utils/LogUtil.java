/*
 * Wraps android.util.Log so every message, with or without a Throwable, is written only while a
 * static debug flag is on. The flag starts off and is shared across the process, so nothing is
 * logged until setDebuggingMode(true) is called.
 */
package com.lorlador.android.utils;

import android.util.Log;

public class LogUtil {

    /**
     * Read on every log call at every level.
     */
    private static boolean sDevMode = false;

    /**
     * Affects all later calls from every caller, FileUtil's download and camera logging included.
     */
    public static void setDebuggingMode(boolean on) {
        sDevMode = on;
    }

    /**
     * Returns the flag as last set, or false if it was never set.
     */
    public static boolean getDebugginMode() {
        return sDevMode;
    }

    public static void v(String tag, String msg) {
        if (sDevMode) {
            Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (sDevMode) {
            Log.v(tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        if (sDevMode) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (sDevMode) {
            Log.d(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (sDevMode) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (sDevMode) {
            Log.i(tag, msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        if (sDevMode) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (sDevMode) {
            Log.w(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (sDevMode) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sDevMode) {
            Log.e(tag, msg, tr);
        }
    }
}
