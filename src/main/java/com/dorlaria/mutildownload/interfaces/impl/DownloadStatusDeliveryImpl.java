/*
 * Delivers each status Runnable by posting it to the given Handler, so it runs on that Handler's
 * Looper thread in posting order.
 */
package com.dorlaria.mutildownload.interfaces.impl;

import android.os.Handler;

import com.dorlaria.mutildownload.interfaces.DownloadStatusDelivery;

/**
 * 通过主线程的 Handler 传递下载状态。
 */
public class DownloadStatusDeliveryImpl implements DownloadStatusDelivery {
    private final Handler mHandler;

    public DownloadStatusDeliveryImpl(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void post(Runnable status) {
        mHandler.post(status);
    }
}
