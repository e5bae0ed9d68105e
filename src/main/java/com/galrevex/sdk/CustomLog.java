/*
 * Wraps android.util.Log and System.out behind one static switch that starts false, so every
 * output method here does nothing until setShouldLog(true) is called. The flag is a plain static
 * field shared by every caller in the process and is read on each call.
 */
package com.galrevex.sdk;

import android.util.Log;

public class CustomLog {
    private static boolean shouldLog = false;

    public static void i(String tag, String msg) {
        if(shouldLog) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if(shouldLog) {
            Log.e(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if(shouldLog) {
            Log.d(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if(shouldLog) {
            Log.v(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if(shouldLog) {
            Log.w(tag, msg);
        }
    }

    /**
     * Writes to standard output rather than Logcat, with no tag or level.
     */
    public static void printOutJson(String msg) {
        if(shouldLog) {
            System.out.println(msg);
        }
    }

    public static void setShouldLog(final boolean state) {
        shouldLog = state;
    }
}
