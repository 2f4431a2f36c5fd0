/*
 * Maps one MP_GROUP_MEMBERS row through ORMLite: which source the member is (sourceCode with
 * sourceId), its display name and avatar, and who added it and when.
 */
package com.dorlaria.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * A member of a chat group (table MP_GROUP_MEMBERS): a user (sourceCode "USER") or a department ("DEPT"),
 * identified by sourceId.
 */
@DatabaseTable(tableName = "MP_GROUP_MEMBERS")
public class MpGroupMembers implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "MEMBER_ID", id = true)
    public long memberId;
    @DatabaseField(columnName = "SOURCE_CODE")
    public String sourceCode;
    /**
     * sourceId is a String, so user and department ids share one column; read it together with
     * sourceCode to know which kind of id it holds.
     */
    @DatabaseField(columnName = "SOURCE_ID")
    public String sourceId;
    @DatabaseField(columnName = "MEMBER_NAME")
    public String memberName;
    @DatabaseField(columnName = "MEMBER_AVATAR")
    public String memberAvatar;
    @DatabaseField(columnName = "INCLUDE_CHILD")
    public String includeChild;
    @DatabaseField(columnName = "CREATED_BY")
    public long createdBy;
    @DatabaseField(columnName = "CREATION_DATE")
    public Date creationDate;

    /**
     * ORMLite builds each row's object through this no-argument constructor.
     */
    public MpGroupMembers() {
    }
}
