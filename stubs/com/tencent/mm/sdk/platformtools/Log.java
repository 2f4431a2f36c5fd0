// Plain stand-in for the WeChat SDK's logging class (com.tencent.mm.sdk.platformtools.Log), which
// can't be had here. It writes to android.util.Log.
package com.tencent.mm.sdk.platformtools;

public class Log {

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
