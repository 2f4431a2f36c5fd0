package com.android.xiaoyu.bean;

import java.io.Serializable;

/**
 * The content (JSON) of a meeting service message: the meeting, its conference number and password, the
 * invitation text and, in a reply, who answered and how.
 */
public class MessageContent implements Serializable {
    private static final long serialVersionUID = 1L;

    public String sourceMeetingId;
    public String sourceMeetingPwd;
    public String meetingAddress;
    public String meetingSubject;
    public String creationType;
    public String info;
    public String creationDate;
    public String meetingTags;
    public String meetingRemark;
    public String meetingStatus;
    public String members;
    public String ownerName;
    public String response;
    public String ownerAvatar;
    public String groupName;
    public long beginDate;
    public long meetingOwner;
    public long duration;
    public long responeUserId;
    public long roomId;
    public long groupId;
    public Long meetingId;
}
