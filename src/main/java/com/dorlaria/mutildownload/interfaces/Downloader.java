/*
 * Controls one download task: start it, ask whether it runs, pause or cancel it; a listener hears
 * when it ends.
 */
package com.dorlaria.mutildownload.interfaces;

/**
 * 一个下载任务的下载器。
 */
public interface Downloader {

    /** 下载器结束（完成、失败、暂停或取消）时的回调，在主线程。 */
    interface OnDownloaderDestroyedListener {
        void onDestroyed(String key, Downloader downloader);
    }

    boolean isRunning();

    void start();

    void pause();

    void cancel();
}
