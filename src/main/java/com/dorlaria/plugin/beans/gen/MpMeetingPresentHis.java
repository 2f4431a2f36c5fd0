package com.dorlaria.plugin.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * The user's presence in a meeting (table MP_MEETING_PRESENT_HIS; presentId is the meeting's id): when he
 * joined and left.
 */
@DatabaseTable(tableName = "MP_MEETING_PRESENT_HIS")
public class MpMeetingPresentHis implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "PRESENT_ID", id = true)
    public long presentId;
    @DatabaseField(columnName = "USER_ID")
    public long userId;
    @DatabaseField(columnName = "MEETING_ID")
    public long meetingId;
    @DatabaseField(columnName = "JOIN_DATE")
    public Date joinDate;
    @DatabaseField(columnName = "EXIT_DATE")
    public Date exitDate;

    public MpMeetingPresentHis() {
    }
}
