package com.galrevex.sdk;

import android.util.Log;

/**
 * Gate for all SDK logging. Nothing is printed until setShouldLog(true) is called, since the flag
 * starts false.
 */
public class CustomLog {
    private static boolean shouldLog = false;

    public static void i(String tab, String msg) {
        if(shouldLog) {
            Log.i(tab, msg);
        }
    }

    public static void e(String tab, String msg) {
        if(shouldLog) {
            Log.e(tab, msg);
        }
    }

    public static void d(String tab, String msg) {
        if(shouldLog) {
            Log.d(tab, msg);
        }
    }

    public static void v(String tab, String msg) {
        if(shouldLog) {
            Log.v(tab, msg);
        }
    }

    public static void w(String tab, String msg) {
        if(shouldLog) {
            Log.w(tab, msg);
        }
    }

    /**
     * Writes to standard output instead of the Android log, under the same flag.
     */
    public static void printOutJson(String msg) {
        if(shouldLog) {
            System.out.println(msg);
        }
    }

    /**
     * The flag is static, so one call affects every caller in the process.
     */
    public static void setShouldLog(final boolean state) {
        shouldLog = state;
    }
}
