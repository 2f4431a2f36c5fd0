package com.dorlaria.plugin.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * A member of a meeting (table MP_MEETING_MEMBER): the user (memberSourceId), his type, his answer
 * (acceptStatus, e.g. ASK4LEAVE) and whether he is on line in the meeting (OL Y/N).
 */
@DatabaseTable(tableName = "MP_MEETING_MEMBER")
public class MpMeetingMember implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "MEMBER_ID", id = true)
    public long memberId;
    @DatabaseField(columnName = "MEETING_ID")
    public long meetingId;
    @DatabaseField(columnName = "MEMBER_SOURCE_ID")
    public long memberSourceId;
    @DatabaseField(columnName = "MEMBER_TYPE")
    public String memberType;
    @DatabaseField(columnName = "ACCEPT_STATUS")
    public String acceptStatus;
    @DatabaseField(columnName = "MEMBER_NAME")
    public String memberName;
    @DatabaseField(columnName = "MEMBER_AVATAR")
    public String memberAvatar;
    @DatabaseField(columnName = "OL")
    public String OL;
    @DatabaseField(columnName = "CREATED_BY")
    public long createdBy;
    @DatabaseField(columnName = "CREATION_DATE")
    public Date creationDate;

    public MpMeetingMember() {
    }
}
