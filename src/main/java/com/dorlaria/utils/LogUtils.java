package com.dorlaria.utils;

import android.util.Log;

/**
 * Logging through android.util.Log with the app's tag when no tag is given.
 */
public class LogUtils {
    public static final String TAG = "dorlaria";

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
