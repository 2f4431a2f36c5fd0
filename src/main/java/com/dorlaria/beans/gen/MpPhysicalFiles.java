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
    /** The server's id of the file, once a record there holds it (0 before). */
    @DatabaseField(columnName = "FILE_ID")
    public Long fileId;
    /** What the file was queued for ("CHAT", ...), told with its upload's news. */
    @DatabaseField(columnName = "SOURCE_CODE")
    public String sourceCode;

    public MpPhysicalFiles() {
    }
}
