/*
 * Each method passes its message to the matching Log call only in debug builds, so release builds
 * log nothing through it.
 */
package com.bravizo.effeecc.helper;

import android.util.Log;

import com.bravizo.effeecc.BuildConfig;

/**
 * Logs through android.util.Log only while BuildConfig.DEBUG is true.
 */
public class DebugLog {

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into "null" before it reaches Log.
        if (BuildConfig.DEBUG) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (BuildConfig.DEBUG) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (BuildConfig.DEBUG) Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (BuildConfig.DEBUG) Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (BuildConfig.DEBUG) Log.e(tag, String.valueOf(msg), tr);
    }
}
