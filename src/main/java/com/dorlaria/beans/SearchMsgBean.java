package com.dorlaria.beans;

import java.io.Serializable;

/**
 * A hit of the message search: a conversation (SINGLE: the pair fromId/toId; GROUP: groupId) with the number of
 * its messages that hold the keyword, or one such message (its text in messageContent, its clientId).
 */
public class SearchMsgBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public long msgStamp;
    public long fromId;
    public long toId;
    public long groupId;
    public String moduleType;
    public int msgCount;
    public String messageContent;
    public String clientId;
}
