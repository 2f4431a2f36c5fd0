package com.dorlaria.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A contact of the user (view MP_CONTACTS_V): a colleague or friend (contactType USER, contactSourceId his user id)
 * with the names the search looks in (full, short, pinyin).
 */
@DatabaseTable(tableName = "MP_CONTACTS_V")
public class MpContactsV implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "CONTACT_ID", id = true)
    public long contactId;
    @DatabaseField(columnName = "CONTACT_TYPE")
    public String contactType;
    @DatabaseField(columnName = "CONTACT_SOURCE_ID")
    public long contactSourceId;
    @DatabaseField(columnName = "CONTACT_NAME")
    public String contactName;
    @DatabaseField(columnName = "CONTACT_SHORT_NAME")
    public String contactShortName;
    @DatabaseField(columnName = "CONTACT_PY_NAME")
    public String contactPyName;
    @DatabaseField(columnName = "CONTACT_AVATAR")
    public String contactAvatar;

    public MpContactsV() {
    }
}
