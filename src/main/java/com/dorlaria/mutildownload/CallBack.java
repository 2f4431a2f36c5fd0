package com.dorlaria.mutildownload;

/**
 * 下载状态回调（一个下载任务独用，无任务标志）。All methods run on the main thread.
 */
public interface CallBack {

    void onStarted();

    void onConnecting();

    /**
     * @param total          文件长度
     * @param isRangeSupport 服务器是否支持分段下载（多线程、断点续传）
     */
    void onConnected(long total, boolean isRangeSupport);

    void onProgress(long finished, long total, int progress);

    void onCompleted();

    void onDownloadPaused();

    void onDownloadCanceled();

    void onFailed(DownloadException e);
}
