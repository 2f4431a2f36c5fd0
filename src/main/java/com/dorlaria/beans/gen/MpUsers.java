/*
 * Maps one account row to a plain ORMLite bean, with profile fields, the organisation id and the
 * device details, each public field bound to the named column. ORMLite reads rows into it through
 * the empty constructor.
 */
package com.dorlaria.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A user account (table MP_USERS). The device fields (uuid, phoneModel ... pushChannelId) are sent with a login.
 */
@DatabaseTable(tableName = "MP_USERS")
public class MpUsers implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * USER_ID is the id column, so each account is one row.
     */
    @DatabaseField(columnName = "USER_ID", id = true)
    public long userId;
    @DatabaseField(columnName = "USER_CODE")
    public String userCode;
    @DatabaseField(columnName = "USER_NAME")
    public String userName;
    @DatabaseField(columnName = "NICK_NAME")
    public String nickName;
    /**
     * Kept as a plain column string like the other fields; nothing here transforms it.
     */
    @DatabaseField(columnName = "PASSWORD")
    public String password;
    @DatabaseField(columnName = "AVATAR")
    public String avatar;
    @DatabaseField(columnName = "GENDER")
    public String gender;
    @DatabaseField(columnName = "SIGNATURE")
    public String signature;
    @DatabaseField(columnName = "TEL_NO")
    public String telNo;
    @DatabaseField(columnName = "EMAIL")
    public String email;
    @DatabaseField(columnName = "WECHAT_NO")
    public String wechatNo;
    /**
     * A primitive long, so when it is unset it reads as 0 rather than null.
     */
    @DatabaseField(columnName = "ORG_ID")
    public long orgId;
    /**
     * First of the device fields that go out with a login. Like the rest of them it is a plain
     * string and may be null until set.
     */
    @DatabaseField(columnName = "UUID")
    public String uuid;
    @DatabaseField(columnName = "PHONE_MODEL")
    public String phoneModel;
    @DatabaseField(columnName = "PHONE_VENDOR")
    public String phoneVendor;
    @DatabaseField(columnName = "SYS_VERSION")
    public String sysVersion;
    @DatabaseField(columnName = "OS_VERSION")
    public String osVersion;
    @DatabaseField(columnName = "OS_NAME")
    public String osName;
    @DatabaseField(columnName = "PUSH_CHANNEL_ID")
    public String pushChannelId;

    /**
     * ORMLite needs this no-argument constructor to create the objects it reads.
     */
    public MpUsers() {
    }
}
