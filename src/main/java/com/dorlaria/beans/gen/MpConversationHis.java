package com.dorlaria.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of the conversation list (table MP_CONVERSATION_HIS), keyed by cId = contactType + "_" + contactId.
 * It holds the last message shown for the contact, the draft, and the pin / mute / read state.
 */
@DatabaseTable(tableName = "MP_CONVERSATION_HIS")
public class MpConversationHis implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "C_ID", id = true)
    public String cId;
    @DatabaseField(columnName = "MSG_ID")
    public long msgId;
    @DatabaseField(columnName = "CLIENT_ID")
    public String clientId;
    @DatabaseField(columnName = "CONTACT_ID")
    public long contactId;
    @DatabaseField(columnName = "CONTACT_TYPE")
    public String contactType;
    @DatabaseField(columnName = "CONTACT_NAME")
    public String contactName;
    @DatabaseField(columnName = "CONTACT_AVATAR")
    public String contactAvatar;
    @DatabaseField(columnName = "MODULE_TYPE")
    public String moduleType;
    @DatabaseField(columnName = "MSG_TYPE")
    public String msgType;
    @DatabaseField(columnName = "SEND_DATE")
    public Date sendDate;
    @DatabaseField(columnName = "SEND_STATE")
    public String sendState;
    @DatabaseField(columnName = "SPECIAL_FLAG")
    public long specialFlag;
    @DatabaseField(columnName = "DISPLAY_TEXT")
    public String displayText;
    @DatabaseField(columnName = "DRAFT")
    public String draft;
    /** Sort time of the list: the last message's time, or the time a draft was set. */
    @DatabaseField(columnName = "LAST_UPDATE_DATE")
    public Date lastUpdateDate;
    @DatabaseField(columnName = "IS_TOP")
    public String isTop;
    @DatabaseField(columnName = "BAN_NOTICE")
    public String banNotice;
    /** msgId of the group message that mentions the user, 0 when none. */
    @DatabaseField(columnName = "NOTICE_MSG_ID")
    public long noticeMsgId;
    @DatabaseField(columnName = "LAST_MSG_STAMP")
    public long lastMsgStamp;
    /** Highest msgStamp of the own messages that the contact has read (single chat). */
    @DatabaseField(columnName = "READ_MSG_STAMP")
    public long readMsgStamp;
    @DatabaseField(columnName = "ATTRIBUTE")
    public String attribute;
    @DatabaseField(columnName = "SOURCE_CODE")
    public String sourceCode;
    @DatabaseField(columnName = "SOURCE_ID")
    public String sourceId;

    /** Unread messages, counted when the list is loaded; not stored. */
    public long newmsgCount;

    public MpConversationHis() {
    }
}
