package com.dorlaria.mutildownload.interfaces;

/**
 * Listener of a {@link com.dorlaria.mutildownload.manager.DownloadTask}. All methods run on the main thread except
 * {@link #notifyProgressInBackThread}, which runs on the download thread. The progress is in percent (0..100).
 */
public interface TaskListener {
    void notifyStart(String taskId, String folder, String fileName, long totalSize, long receiveSize, int progress);

    void notifyProgress(String taskId, int progress, long downloadSize, long totalSize);

    void notifyProgressInBackThread(String taskId, int progress, long downloadSize, long totalSize);

    void notifyFinish(String taskId, String folder, String fileName, long totalSize);

    void notifyError(String taskId, Exception e);
}
