/*
 * Checked exception carrying a download failure's message, optionally wrapping the underlying
 * cause.
 */
package com.dorlaria.mutildownload;

/**
 * 下载失败的原因（连接失败、服务器错误、读写文件失败）。
 */
public class DownloadException extends Exception {

    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
