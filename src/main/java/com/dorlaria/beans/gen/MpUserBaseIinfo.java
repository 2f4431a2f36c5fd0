/*
 * Maps each USER_ID to one row of display data through ORMLite, which fills the public fields by
 * column name and builds instances through the empty constructor.
 */
package com.dorlaria.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Name and avatar of a user the app shows (table MP_USER_BASE_IINFO).
 */
@DatabaseTable(tableName = "MP_USER_BASE_IINFO")
public class MpUserBaseIinfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * With id = true, USER_ID is the row's key, so a user has at most one entry.
     */
    @DatabaseField(columnName = "USER_ID", id = true)
    public long userId;
    @DatabaseField(columnName = "USER_NAME")
    public String userName;
    @DatabaseField(columnName = "NICK_NAME")
    public String nickName;
    @DatabaseField(columnName = "AVATAR")
    public String avatar;

    public MpUserBaseIinfo() {
    }
}
