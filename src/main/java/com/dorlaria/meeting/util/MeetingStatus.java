/*
 * Asks the server whether a call message still needs to ring, and rebroadcasts the message only
 * when it does. Constructing the object registers it on the event bus. getMeetingStatus then
 * parses the content, remembers the meeting id and sends request 621. The main-thread subscriber
 * waits for the matching completion, unregisters, and passes the message to handlerMeetingMessage
 * when needToCall is Y.
 */
package com.dorlaria.meeting.util;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.xiaoyu.bean.MessageContent;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpSvrMsgHis;
import com.dorlaria.request.RequestCompleteEvent;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeetingStatus {
    private MpSvrMsgHis singleMsg;
    private long meetingId;
    private boolean isfirst = false;
    public MeetingStatus(MpSvrMsgHis his) {
        singleMsg = his;
        // The object stays registered until the reply to its own meeting's 621 request arrives.
        EventBus.getDefault().register(this);
    }
    public void getMeetingStatus(MpSvrMsgHis singleMsg) {
        String msg = singleMsg.messageContent;
        if (TextUtils.isEmpty(msg)) return;
            MessageContent entity = MessageHandlerUtil.turnToMessageContent(msg);
            // Raised before the request so the response handler accepts exactly one reply, the one
            // for this meeting.
            meetingId = entity.meetingId;
            isfirst = true;
            VPClient.sendRequest(621, new Object[]{"meetingId",entity.meetingId});
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
        if (event instanceof RequestCompleteEvent) {
            RequestCompleteEvent requestCompleteEvent = (RequestCompleteEvent) event;
            // All three checks are needed because each RequestCompleteEvent reaches every
            // registered instance; the request's meetingId selects this instance's reply, and
            // clearing the flag ignores any later duplicate.
            if (requestCompleteEvent.what == 621 && isfirst && requestCompleteEvent.request.optLong("meetingId") == meetingId) {
                isfirst = false;
                EventBus.getDefault().unregister(this);
                HashMap<String, String> map = (HashMap<String, String>) requestCompleteEvent.response;
                // If needToCall is missing or anything other than Y (case-insensitive), the
                // message is dropped without a broadcast.
                if ("Y".equalsIgnoreCase(map.get("needToCall"))) {
                    if (singleMsg != null) {
                        handlerMeetingMessage(singleMsg);
                    }
                }
            }
        }
    }
    /**
     * Sends the record as a broadcast restricted to this app's package; records with no moduleType
     * are skipped, and true is returned either way.
     */
    public boolean handlerMeetingMessage(MpSvrMsgHis data) {
        if (!TextUtils.isEmpty(data.moduleType)) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(MessageHandlerUtil.MESSAGEINTENT, data);
            Intent in = new Intent(MessageHandlerUtil.MESSAGEERCIVER);
            in.setPackage(VPClient.getInstance().getApplicationContext().getPackageName());
            in.putExtras(bundle);
            VPClient.getInstance().getApplicationContext().sendBroadcast(in);
        }
        return true;
    }

}
