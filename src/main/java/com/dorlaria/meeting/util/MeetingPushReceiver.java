package com.dorlaria.meeting.util;

import com.dorlaria.beans.gen.MpSvrMsgHis;
import com.dorlaria.msg.IPushReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the meeting service messages that the message sync pulls (MEETINGCALL, MEETINGRESPOND, MEETINGCMD...) to
 * {@link MessageHandlerUtil#dealWithMeetingMessage(List)}; the other messages are left to the other receivers.
 */
public class MeetingPushReceiver implements IPushReceiver {

    @Override
    public boolean handlePushMsg(String moduleType, List msgList) {
        if (msgList == null || msgList.isEmpty()) {
            return false;
        }
        List<MpSvrMsgHis> meetingMsgs = new ArrayList<>();
        for (Object item : msgList) {
            if (item instanceof MpSvrMsgHis && ((MpSvrMsgHis) item).msgType != null
                    && ((MpSvrMsgHis) item).msgType.startsWith("MEETING")) {
                meetingMsgs.add((MpSvrMsgHis) item);
            }
        }
        MessageHandlerUtil.dealWithMeetingMessage(meetingMsgs);
        return !meetingMsgs.isEmpty();
    }
}
