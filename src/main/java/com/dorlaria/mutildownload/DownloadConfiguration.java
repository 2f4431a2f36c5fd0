/*
 * Holds the two thread counts the downloader reads: segments per task, and a pool size shared by
 * all tasks. Both stay at their defaults because the class has no setters.
 */
package com.dorlaria.mutildownload;

/**
 * 下载配置：每个任务的下载线程数，以及全部任务共用的最大线程数。
 */
public class DownloadConfiguration {
    public static final int DEFAULT_MAX_THREAD_NUMBER = 10;

    /**
     * DownloaderImpl lowers this to the file's byte count when the file is smaller.
     */
    public static final int DEFAULT_THREAD_NUMBER = 3;

    // 全部任务共用的线程池大小
    private int maxThreadNum;
    // 一个任务分成几段同时下载
    private int threadNum;

    public DownloadConfiguration() {
        maxThreadNum = DEFAULT_MAX_THREAD_NUMBER;
        threadNum = DEFAULT_THREAD_NUMBER;
    }

    public int getMaxThreadNum() {
        return maxThreadNum;
    }

    public int getThreadNum() {
        return threadNum;
    }
}
