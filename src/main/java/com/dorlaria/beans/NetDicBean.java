package com.dorlaria.beans;

import java.io.Serializable;

/**
 * A file of the network disk: its name, size in bytes, the user it comes from, when it was put there
 * ("yyyy-MM-dd HH:mm:ss.0") and the address it downloads from.
 */
public class NetDicBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private long fileId;
    private String fileName;
    private long fileSize;
    private String userName;
    private String createdDate;
    private String url;

    public long getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getUserName() {
        return userName;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getUrl() {
        return url;
    }
}
