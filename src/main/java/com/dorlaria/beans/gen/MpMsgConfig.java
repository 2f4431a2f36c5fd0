package com.dorlaria.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The user's settings for one conversation (table MP_MSG_CONFIG): pinned to the top of the list (isTop) and muted
 * (banNotice), "Y" or "N". clientId is contactType + "_" + contactId, e.g. "GROUP_42".
 */
@DatabaseTable(tableName = "MP_MSG_CONFIG")
public class MpMsgConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "CLIENT_ID", id = true)
    public String clientId;
    @DatabaseField(columnName = "CONTACT_ID")
    public long contactId;
    @DatabaseField(columnName = "CONTACT_TYPE")
    public String contactType;
    @DatabaseField(columnName = "IS_TOP")
    public String isTop;
    @DatabaseField(columnName = "BAN_NOTICE")
    public String banNotice;

    public MpMsgConfig() {
    }
}
