package com.dorlaria.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * A request to the user (table MP_NEW_FRIEND_REQUEST): to become friends (requestType ADDFRIEND) or to join an
 * organisation (JOINORG, attribute2 = the organisation's name). requestStatus P (pending), A (accepted), R (rejected).
 */
@DatabaseTable(tableName = "MP_NEW_FRIEND_REQUEST")
public class MpNewFriendRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "REQUEST_ID", id = true)
    public long requestId;
    @DatabaseField(columnName = "REQUEST_TYPE")
    public String requestType;
    @DatabaseField(columnName = "REQUEST_STATUS")
    public String requestStatus;
    @DatabaseField(columnName = "REQUEST_USER_ID")
    public long requestUserId;
    @DatabaseField(columnName = "REQUEST_USER_NAME")
    public String requestUserName;
    @DatabaseField(columnName = "REQUEST_USER_AVATAR")
    public String requestUserAvatar;
    @DatabaseField(columnName = "REQUEST_REMARK")
    public String requestRemark;
    @DatabaseField(columnName = "TARGET_USER_ID")
    public long targetUserId;
    @DatabaseField(columnName = "REQUEST_DATE")
    public Date requestDate;
    @DatabaseField(columnName = "ATTRIBUTE1")
    public String attribute1;
    @DatabaseField(columnName = "ATTRIBUTE2")
    public String attribute2;

    public MpNewFriendRequest() {
    }
}
