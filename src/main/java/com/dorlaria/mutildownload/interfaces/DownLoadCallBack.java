package com.dorlaria.mutildownload.interfaces;

import com.dorlaria.mutildownload.DownloadException;

/**
 * 下载状态回调，每个方法带下载任务的标志（key），可注册给 DownloadManager 接收全部任务的状态。All methods run on the
 * main thread.
 */
public interface DownLoadCallBack {

    void onStarted(String key);

    void onConnecting(String key);

    /**
     * @param totalLength 文件长度
     * @param isResume    服务器是否支持分段下载（多线程、断点续传）
     */
    void onConnected(String key, long totalLength, boolean isResume);

    void onProgress(String key, long downloadedBytes, long totalBytes, int progress);

    void onCompleted(String key);

    void onDownloadPaused(String key);

    void onDownloadCanceled(String key);

    void onFailed(String key, DownloadException error);
}
