package com.dorlaria.plugin.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A phone number of the company's address book with its owner (table MP_TEL_CONTACTS_V): who is calling,
 * in which organisation and department. The number is the key.
 */
@DatabaseTable(tableName = "MP_TEL_CONTACTS_V")
public class MpTelContactsV implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "TEL_NO", id = true)
    public String telNo;
    @DatabaseField(columnName = "USER_ID")
    public long userId;
    @DatabaseField(columnName = "USER_NAME")
    public String userName;
    @DatabaseField(columnName = "DEPT_NAME")
    public String deptName;
    @DatabaseField(columnName = "ORG_NAME")
    public String orgName;
    @DatabaseField(columnName = "AVATAR")
    public String avatar;

    public MpTelContactsV() {
    }
}
