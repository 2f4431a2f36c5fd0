/*
 * DownloaderImpl calls these on the caller's or pool threads, some while holding its own lock, so
 * an implementation should hand the work off rather than block.
 */
package com.dorlaria.mutildownload.interfaces;

import com.dorlaria.mutildownload.DownloadException;

/**
 * 下载器报告的状态（在下载线程调用），由实现类传到 UI 线程的回调。
 */
public interface DownloadResponse {

    void onStarted();

    void onConnecting();

    void onConnected(long length, boolean isAcceptRanges);

    void onProgress(long finished, long length, int progress);

    void onCompleted();

    void onDownloadPaused();

    void onDownloadCanceled();

    void onFailed(DownloadException e);
}
