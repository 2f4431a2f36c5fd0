/*
 * Holds the string and number constants the meeting code compares against: message types, meeting
 * and call states, response values and video menu keys. Fields without final, such as the
 * call-state and menu values, are plain static variables that any code can reassign at runtime, so
 * comparisons see whatever value was last stored.
 */
package com.android.xiaoyu.bean;

public class MeetingMessageType {

    public static final String MEETING_MSG_TYPE_REALTIME          = "REALTIME";
    public static final String MEETING_MSG_TYPE_DATE              = "APPOINTMENT";

    // 会议状态
    public static final String MEETING_STATUS_COMPLETE            = "COMPLETE";

    public static final String MEETING_MSG_STATE_AGREE            = "ACCEPT"; //同意
    public static final String MEETING_MSG_STATE_REJECT           = "REJECT"; //拒绝
    public static final String MEETING_MSG_STATE_BUSY             = "BUSY"; //忙线中
    /**
     * These two values are full class names rather than state words, so they only match text that
     * holds a class name.
     */
    public static final String MEETING_MSG_STATE_MEETING_RESPOND  = "com.dorlaria.meeting.activity.MeetingRespondActivity";
    public static final String MEETING_MSG_STATE_MEETING_CALL     = "com.valvirex.sdk.activity.call.CallActivity";
    public static final long MEETING_CALL_TITME                   = 120 ;// 会议逻辑时间
    public static final long MEETING_CALL_TITME_INTERVAL          = 1000 ;// 会议逻辑时间 --- 间隔时间
    public static final long MEETING_REPOND_TITME                 = 110 ;// 会议响应时间
    /**
     * Holds the same text as MEETING_MSG_CALL_STATE_DISCONNECTED, so an equals check against
     * either field matches the same state while neither is reassigned.
     */
    public static String MEETING_MSG_CALL_STATE                   = "DISCONNECTED" ;// 设置Nemo 主屏结束会议放回的通知
    public static String MEETING_MSG_CALL_STATE_PROCESSING        = "CONNECTING" ;// 连接中 ，包含拨号、接听状态,
    public static String MEETING_MSG_CALL_STATE_CONNECTED         = "CONNECTED" ;// 会议中。通话中状态
    public static String MEETING_MSG_CALL_STATE_DISCONNECTED      = "DISCONNECTED" ;// 会议断开。通话断开状态


    public static final String MEETING_STATUS_PENDING             = "PENDING"; //等待接听
    public static final String MEETING_STATUS_MEETING             = "MEETING"; //会议中
    public static final String MEETING_STATUS_CANCEL              = "CANCEL"; //未接

    // 会议消息事件 ------ 发现类消息
    public static final String MEETING_MSG_ASK4LEAVE              = "ASK4LEAVE";   // 请假


    /**
     *   会议菜单配置信息
     * **/
    public static String MEETING_VIDEO_WARN_MEMBER_MENU           = "WARN";  // 点名
    public static String MEETING_VIDEO_REMOVE_MEMBER_MENU         = "REMOVE"; // 踢人
    public static String MEETING_VIDEO_MEMBER_MENU                = "MEMBER"; // 成员列表
}
