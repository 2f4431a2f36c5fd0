/*
 * Writes warning and error logs under one fixed tag, so the download module's messages can be
 * filtered together.
 */
package com.dorlaria.mutildownload.util;

import android.util.Log;

/**
 * 多线程下载的日志。
 */
public class MutiDowL {
    private static final String TAG = "MutiDownload";

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }
}
