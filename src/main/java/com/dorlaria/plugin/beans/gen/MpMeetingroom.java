package com.dorlaria.plugin.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A meeting place (table MP_MEETINGROOM): an address (isLeaf "N") or a room in it (isLeaf "Y", parentId = the
 * address), with its label, map position (bd09ll, as text) and seats.
 */
@DatabaseTable(tableName = "MP_MEETINGROOM")
public class MpMeetingroom implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "ROOM_ID", id = true)
    public long roomId;
    @DatabaseField(columnName = "PARENT_ID")
    public long parentId;
    @DatabaseField(columnName = "ROOM_NAME")
    public String roomName;
    @DatabaseField(columnName = "IS_LEAF")
    public String isLeaf;
    @DatabaseField(columnName = "ROOM_ADDRESS_LABEL")
    public String roomAddressLabel;
    @DatabaseField(columnName = "ROOM_LATITUDE")
    public String roomLatitude;
    @DatabaseField(columnName = "ROOM_LONGITUDE")
    public String roomLongitude;
    @DatabaseField(columnName = "MAX_PARTICIPANT")
    public int maxParticipant;

    public MpMeetingroom() {
    }
}
