package com.dorlaria.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One contact of the user (table MP_CONTACTS_V): a friend (contactType USER, contactSourceId = his userId) with the
 * remark name the user gave him.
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
    @DatabaseField(columnName = "CONTACT_PY_NAME")
    public String contactPyName;
    @DatabaseField(columnName = "CONTACT_SHORT_NAME")
    public String contactShortName;
    @DatabaseField(columnName = "CONTACT_AVATAR")
    public String contactAvatar;
    @DatabaseField(columnName = "REMARK_NAME")
    public String remarkName;
    @DatabaseField(columnName = "ATTRIBUTE1")
    public String attribute1;

    public MpContactsV() {
    }
}
