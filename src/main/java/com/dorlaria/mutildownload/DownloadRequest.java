/*
 * Immutable description of what to download and where to save it, built through the nested
 * Builder. DownloaderImpl writes to fileName plus a temporary suffix inside the folder, then
 * renames the result.
 */
package com.dorlaria.mutildownload;

import java.io.File;

/**
 * 下载请求：地址、保存的文件夹和文件名。
 */
public class DownloadRequest {
    private String mUrl;
    private File mFolder;
    private String mFileName;

    /**
     * Private, so instances come only from Builder.
     */
    private DownloadRequest(String url, File folder, String fileName) {
        this.mUrl = url;
        this.mFolder = folder;
        this.mFileName = fileName;
    }

    public String getUrl() {
        return mUrl;
    }

    public File getFolder() {
        return mFolder;
    }

    public String getFileName() {
        return mFileName;
    }

    public static class Builder {
        private String mUrl;
        private File mFolder;
        private String mFileName;

        public Builder setUrl(String url) {
            this.mUrl = url;
            return this;
        }

        public Builder setFolder(File folder) {
            this.mFolder = folder;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.mFileName = fileName;
            return this;
        }

        /**
         * build performs no checks: unset fields stay null, and a null URL or folder only surfaces
         * later, when the downloader uses it.
         */
        public DownloadRequest build() {
            return new DownloadRequest(mUrl, mFolder, mFileName);
        }
    }
}
