/*
 * Handles the in-app meeting broadcast, which carries a serialized message record under the
 * MESSAGEINTENT key. Respond messages are passed on as an accept event on the event bus. Call
 * messages either get an automatic busy reply while another call is in progress, or open the
 * response screen if the meeting has not yet ended.
 */
package com.dorlaria.meeting.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.xiaoyu.bean.MeetingMessageType;
import com.android.xiaoyu.bean.MessageContent;
import com.dorlaria.beans.gen.MpSvrMsgHis;
import com.dorlaria.chat.bean.MsgCallBackEvent;
import com.dorlaria.meeting.activity.MeetingRespondActivity;
import com.dorlaria.meeting.util.MessageHandlerUtil;

import org.greenrobot.eventbus.EventBus;

public class MeetingBroadCastReciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        MpSvrMsgHis data = (MpSvrMsgHis) bundle.getSerializable(MessageHandlerUtil.MESSAGEINTENT);
        if (TextUtils.isEmpty(data.moduleType)) return;
        if (data.msgType.equalsIgnoreCase("MEETINGRESPOND")) {
            MsgCallBackEvent msgCallBackEvent = new MsgCallBackEvent("MS", "flage", "ACCEPT", data);
            EventBus.getDefault().post(msgCallBackEvent);
        } else if (data.msgType.equalsIgnoreCase("MEETINGCALL")) {
            // The shared call-state value is compared with the processing and connected constants;
            // in either state the new call is answered busy and no screen opens.
            if (MeetingMessageType.MEETING_MSG_CALL_STATE.equalsIgnoreCase(MeetingMessageType.MEETING_MSG_CALL_STATE_PROCESSING) ||
                    MeetingMessageType.MEETING_MSG_CALL_STATE.equalsIgnoreCase(MeetingMessageType.MEETING_MSG_CALL_STATE_CONNECTED)) {
                MessageHandlerUtil.sendBuyPush(data);
                return;
            }
            String msg = data.messageContent;
            if (!TextUtils.isEmpty(msg)) {
                MessageContent entity = MessageHandlerUtil.turnToMessageContent(msg);
                if (entity != null && !TextUtils.isEmpty(entity.meetingRemark) && entity.meetingRemark.equalsIgnoreCase("APPOINTMENT"))
                    return;
                // Meeting end in milliseconds is beginDate plus duration minutes; for example, a
                // duration of 30 adds 1,800,000 ms, and a meeting already past that point is
                // ignored.
                long time = entity.beginDate + entity.duration * 60 * 1000;
                long currentTime = System.currentTimeMillis();
                if (time < currentTime) return;
                Intent in = new Intent(context, MeetingRespondActivity.class);
                // NEW_TASK is required because a receiver's context is not an activity; the screen
                // is also kept out of recents and gets the whole original extras bundle.
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                in.putExtras(bundle);
                context.startActivity(in);
            }
        }
    }


}
