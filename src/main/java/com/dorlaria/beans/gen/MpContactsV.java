package com.dorlaria.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A contact as the contact lists show it (view MP_CONTACTS_V): the contact's row id, the user (or other source)
 * it stands for and its type, the name, the remark name and the avatar; attribute1 carries a state a screen
 * marks on it (e.g. a meeting invitee's answer Y/N).
 */
@DatabaseTable(tableName = "MP_CONTACTS_V")
public class MpContactsV implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "CONTACT_ID", id = true)
    public long contactId;
    @DatabaseField(columnName = "CONTACT_SOURCE_ID")
    public long contactSourceId;
    @DatabaseField(columnName = "CONTACT_TYPE")
    public String contactType;
    @DatabaseField(columnName = "CONTACT_NAME")
    public String contactName;
    @DatabaseField(columnName = "REMARK_NAME")
    public String remarkName;
    @DatabaseField(columnName = "CONTACT_AVATAR")
    public String contactAvatar;
    @DatabaseField(columnName = "ATTRIBUTE1")
    public String attribute1;

    public MpContactsV() {
    }
}
