/*
 * Maps one MP_MEETINGS row to public fields through ORMLite annotations, with MEETING_ID as the
 * primary key; Serializable lets a meeting be written with Java serialization.
 */
package com.dorlaria.plugin.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * A meeting (table MP_MEETINGS): subject, kind (meetingRemark REALTIME/APPOINTMENT), room and address, begin
 * (ms), duration (minutes) and end, owner, status (MEETING/PENDING/COMPLETE/CANCEL) and the conference number
 * and password it is held under.
 */
@DatabaseTable(tableName = "MP_MEETINGS")
public class MpMeetings implements Serializable {
    /**
     * Fixed at 1, so serialized meetings stay readable after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * id = true makes this the key that ORMLite uses for lookups, updates and deletes by id.
     */
    @DatabaseField(columnName = "MEETING_ID", id = true)
    public long meetingId;
    @DatabaseField(columnName = "MEETING_SUBJECT")
    public String meetingSubject;
    @DatabaseField(columnName = "MEETING_ADDRESS")
    public String meetingAddress;
    @DatabaseField(columnName = "MEETING_REMARK")
    public String meetingRemark;
    @DatabaseField(columnName = "MEMO")
    public String memo;
    /**
     * Stored as a long, unlike creationDate, which is a Date.
     */
    @DatabaseField(columnName = "BEGIN_DATE")
    public long beginDate;
    @DatabaseField(columnName = "END_DATE")
    public long endDate;
    @DatabaseField(columnName = "DURATION")
    public long duration;
    @DatabaseField(columnName = "ROOM_ID")
    public long roomId;
    @DatabaseField(columnName = "MEETING_OWNER")
    public long meetingOwner;
    @DatabaseField(columnName = "OWNER_NAME")
    public String ownerName;
    @DatabaseField(columnName = "CREATED_BY")
    public long createdBy;
    @DatabaseField(columnName = "CREATION_DATE")
    public Date creationDate;
    @DatabaseField(columnName = "GROUP_ID")
    public long groupId;
    @DatabaseField(columnName = "MEETING_COUNT")
    public int meetingCount;
    /**
     * Held as text, unlike the numeric ids of this row.
     */
    @DatabaseField(columnName = "SOURCE_MEETING_ID")
    public String sourceMeetingId;
    @DatabaseField(columnName = "SOURCE_MEETING_PWD")
    public String sourceMeetingPwd;
    @DatabaseField(columnName = "MEETING_STATUS")
    public String meetingStatus;

    /**
     * ORMLite needs a no-argument constructor to build instances when it reads rows.
     */
    public MpMeetings() {
    }
}
