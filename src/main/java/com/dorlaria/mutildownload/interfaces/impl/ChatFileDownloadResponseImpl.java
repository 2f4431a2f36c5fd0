/*
 * Extends the per-task response so each event is also reported, with the task's tag, to a shared
 * DownLoadCallBack. Each method first lets the base class post to the task's CallBack, then posts
 * its own Runnable through the same delivery. On the main thread the task callback therefore runs
 * before the shared one for every event. Unlike the task callback, mDownLoadCallBack is used
 * without a null check, so it has to be supplied.
 */
package com.dorlaria.mutildownload.interfaces.impl;

import com.dorlaria.mutildownload.CallBack;
import com.dorlaria.mutildownload.DownloadException;
import com.dorlaria.mutildownload.interfaces.DownLoadCallBack;
import com.dorlaria.mutildownload.interfaces.DownloadStatusDelivery;

/**
 * 聊天文件的下载状态：除了任务的 CallBack（可为 null），还带着任务标志传给 DownLoadCallBack，在 UI 线程。
 */
public class ChatFileDownloadResponseImpl extends DownloadResponseImpl {
    /**
     * Sent with every event so one DownLoadCallBack serving many tasks can tell them apart.
     */
    private final String mTag;
    private final DownLoadCallBack mDownLoadCallBack;

    public ChatFileDownloadResponseImpl(DownloadStatusDelivery delivery, CallBack callBack, String tag,
                                        DownLoadCallBack downLoadCallBack) {
        super(delivery, callBack);
        mTag = tag;
        mDownLoadCallBack = downLoadCallBack;
    }

    @Override
    public void onStarted() {
        super.onStarted();
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                mDownLoadCallBack.onStarted(mTag);
            }
        });
    }

    @Override
    public void onConnecting() {
        super.onConnecting();
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                mDownLoadCallBack.onConnecting(mTag);
            }
        });
    }

    @Override
    public void onConnected(final long length, final boolean isAcceptRanges) {
        super.onConnected(length, isAcceptRanges);
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                mDownLoadCallBack.onConnected(mTag, length, isAcceptRanges);
            }
        });
    }

    @Override
    public void onProgress(final long finished, final long length, final int progress) {
        // Every progress call posts two Runnables; DownloaderImpl only reports when the whole
        // percent changes, which keeps these posts few.
        super.onProgress(finished, length, progress);
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                mDownLoadCallBack.onProgress(mTag, finished, length, progress);
            }
        });
    }

    @Override
    public void onCompleted() {
        super.onCompleted();
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                mDownLoadCallBack.onCompleted(mTag);
            }
        });
    }

    @Override
    public void onDownloadPaused() {
        super.onDownloadPaused();
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                mDownLoadCallBack.onDownloadPaused(mTag);
            }
        });
    }

    @Override
    public void onDownloadCanceled() {
        super.onDownloadCanceled();
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                mDownLoadCallBack.onDownloadCanceled(mTag);
            }
        });
    }

    @Override
    public void onFailed(final DownloadException e) {
        // The same exception object reaches both callbacks unchanged.
        super.onFailed(e);
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                mDownLoadCallBack.onFailed(mTag, e);
            }
        });
    }
}
