package com.dorlaria.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * A chat group (table MP_GROUPS). groupStatus "A" is active; "I" and "N" mean the group is gone for this user.
 */
@DatabaseTable(tableName = "MP_GROUPS")
public class MpGroups implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "GROUP_ID", id = true)
    public long groupId;
    @DatabaseField(columnName = "GROUP_NAME")
    public String groupName;
    @DatabaseField(columnName = "GROUP_AVATAR")
    public String groupAvatar;
    @DatabaseField(columnName = "GROUP_STATUS")
    public String groupStatus;
    @DatabaseField(columnName = "GROUP_TYPE")
    public String groupType;
    @DatabaseField(columnName = "GROUP_MASTER")
    public long groupMaster;
    @DatabaseField(columnName = "MEMBER_POLICY")
    public String memberPolicy;
    @DatabaseField(columnName = "NEED_CONFIRM")
    public String needConfirm;
    @DatabaseField(columnName = "ALLOW_APPLY_JOIN")
    public String allowApplyJoin;
    @DatabaseField(columnName = "ORG_ID")
    public long orgId;
    @DatabaseField(columnName = "CREATION_DATE")
    public Date creationDate;

    /** Selection state in a group picker (not stored); it goes with the group in a picker's result. */
    public boolean isCheck;

    public MpGroups() {
    }
}
