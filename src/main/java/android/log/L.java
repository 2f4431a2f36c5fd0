/*
 * Static wrappers over android.util.Log that pass each message through String.valueOf, so a null
 * message is logged as the text "null" rather than reaching Log as null.
 */
package android.log;

import android.util.Log;

/**
 * The conferencing SDK's log: each call goes to android.util.Log (a message without a tag logs
 * under "L").
 */
public class L {
    /**
     * Used only by the tagless overloads i(String) and e(String, Throwable).
     */
    private static final String DEFAULT_TAG = "L";

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(DEFAULT_TAG, String.valueOf(msg), tr);
    }
}
