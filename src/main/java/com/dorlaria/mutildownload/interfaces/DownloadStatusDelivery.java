package com.dorlaria.mutildownload.interfaces;

/**
 * 把下载线程的状态传到 UI 线程。
 */
public interface DownloadStatusDelivery {

    void post(Runnable status);
}
