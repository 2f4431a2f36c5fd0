package com.dorlaria.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A file of a message (table MP_PHYSICAL_FILES), by the clientId that the message's content names: the copy on
 * this device (localPath, for files the user sent) and the server's copy (webPath, once it is uploaded).
 */
@DatabaseTable(tableName = "MP_PHYSICAL_FILES")
public class MpPhysicalFiles implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "CLIENT_ID", id = true)
    public String clientId;
    @DatabaseField(columnName = "LOCAL_PATH")
    public String localPath;
    @DatabaseField(columnName = "WEB_PATH")
    public String webPath;
    /** The server's id of the file (0 until the server gives one). */
    @DatabaseField(columnName = "FILE_ID")
    public long fileId;
    @DatabaseField(columnName = "FILE_NAME")
    public String fileName;
    /** Bytes. */
    @DatabaseField(columnName = "FILE_SIZE")
    public long fileSize;
    /** The number of blocks the file is uploaded in (file.BlockReader). */
    @DatabaseField(columnName = "BLOCK_NO")
    public int blockNo;
    /** What the file belongs to (CHAT, ...) and its kind (IMAGE, VIDEO, VIDEOTHUMBNAIL, FILE, ...). */
    @DatabaseField(columnName = "SOURCE_CODE")
    public String sourceCode;
    @DatabaseField(columnName = "FILE_TYPE")
    public String fileType;
    @DatabaseField(columnName = "USER_ID")
    public long userId;

    public MpPhysicalFiles() {
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setBlockNo(int blockNo) {
        this.blockNo = blockNo;
    }
}
