package com.dorlaria.plugin.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A booking of a meeting room (table MP_MEETINGROOM_PRESENT_HIS): the room, begin and end (milliseconds), and who
 * booked it.
 */
@DatabaseTable(tableName = "MP_MEETINGROOM_PRESENT_HIS")
public class MpMeetingroomPresentHis implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "ROOM_ID")
    public long roomId;
    @DatabaseField(columnName = "BEGIN_DATE")
    public long beginDate;
    @DatabaseField(columnName = "END_DATE")
    public long endDate;
    @DatabaseField(columnName = "USER_NAME")
    public String userName;
    @DatabaseField(columnName = "USER_TEL")
    public String userTel;

    public MpMeetingroomPresentHis() {
    }
}
