/*
 * Turns downloader status calls, made off the UI thread, into Runnables handed to a
 * DownloadStatusDelivery, such as the Handler-backed DownloadStatusDeliveryImpl. The optional
 * CallBack is null-checked inside each Runnable, so events are still posted for a task without one
 * and simply do nothing. Each call posts immediately, so delivery order follows call order.
 */
package com.dorlaria.mutildownload.interfaces.impl;

import com.dorlaria.mutildownload.CallBack;
import com.dorlaria.mutildownload.DownloadException;
import com.dorlaria.mutildownload.interfaces.DownloadResponse;
import com.dorlaria.mutildownload.interfaces.DownloadStatusDelivery;

/**
 * 把下载器的状态传给一个任务的 CallBack（可为 null），在 UI 线程。
 */
public class DownloadResponseImpl implements DownloadResponse {
    /**
     * Shared with subclasses, which post their own events through it in order with this class's
     * events.
     */
    protected final DownloadStatusDelivery mDelivery;
    /**
     * May be null; each Runnable checks it when it runs.
     */
    private final CallBack mCallBack;

    public DownloadResponseImpl(DownloadStatusDelivery delivery, CallBack callBack) {
        mDelivery = delivery;
        mCallBack = callBack;
    }

    @Override
    public void onStarted() {
        // The null check runs at delivery time, not when posting, so each method stays a plain
        // hand-off.
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null) {
                    mCallBack.onStarted();
                }
            }
        });
    }

    @Override
    public void onConnecting() {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null) {
                    mCallBack.onConnecting();
                }
            }
        });
    }

    @Override
    public void onConnected(final long length, final boolean isAcceptRanges) {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null) {
                    mCallBack.onConnected(length, isAcceptRanges);
                }
            }
        });
    }

    /**
     * Values are captured at call time, so later progress cannot change what this Runnable
     * reports.
     */
    @Override
    public void onProgress(final long finished, final long length, final int progress) {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null) {
                    mCallBack.onProgress(finished, length, progress);
                }
            }
        });
    }

    @Override
    public void onCompleted() {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null) {
                    mCallBack.onCompleted();
                }
            }
        });
    }

    @Override
    public void onDownloadPaused() {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null) {
                    mCallBack.onDownloadPaused();
                }
            }
        });
    }

    @Override
    public void onDownloadCanceled() {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null) {
                    mCallBack.onDownloadCanceled();
                }
            }
        });
    }

    /**
     * The exception passes on as is; when DownloaderImpl wrapped some other exception, the
     * original cause is inside it.
     */
    @Override
    public void onFailed(final DownloadException e) {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                if (mCallBack != null) {
                    mCallBack.onFailed(e);
                }
            }
        });
    }
}
