/*
 * Central helper for meeting messages: it parses their JSON content, routes incoming messages,
 * answers calls and keeps local and server attendance records in step. dealWithMeetingMessage
 * sends call messages through a MeetingStatus check and sends every other message to
 * handlerMeetingMessage. That method updates local data, posts event-bus notices and rebroadcasts
 * each record under the package-restricted MESSAGEERCIVER action. Joining a call saves a presence
 * row with a join time; updateMeetingEntity later stamps the exit time and pushes all of the
 * user's presence rows to the server.
 */
package com.dorlaria.meeting.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.valvirex.sdk.otf.ConnectNemoCallback;
import com.valvirex.sdk.otf.NemoSDK;
import com.android.xiaoyu.bean.MessageContent;
import com.google.gson.GsonBuilder;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpSvrMsgHis;
import com.dorlaria.chat.bean.MsgCallBackEvent;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.chat.util.MsgRequestManager;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.plugin.beans.gen.MpMeetingMember;
import com.dorlaria.plugin.beans.gen.MpMeetingPresentHis;
import com.dorlaria.plugin.beans.gen.MpMeetings;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandlerUtil {
    /**
     * Bundle key for the serialized message record, used by both the broadcasting and the
     * receiving side.
     */
    public static final String MESSAGEINTENT = "meetingbean";
    /**
     * Action string of the in-app meeting broadcast.
     */
    public static final String MESSAGEERCIVER = "messagereceiver";
    public static final String MEETING_NUMBER = "meeting_number";
    public static final String MEETING_PWD = "meeting_pwd";

    /**
     * Created lazily on the first sendMessage and reused afterwards.
     */
    private static MsgRequestManager mMsgRequestManager;
    /**
     * Set to the parsed content of the most recently joined call.
     */
    private static MessageContent messageEntity;
    /**
     * Holds the last non-empty batch passed to dealWithMeetingMessage.
     */
    private static List<MpSvrMsgHis> singleMeetingMsg;

    public static void connectNemo(String account, String password) {
        // An empty password is replaced by a fixed default, and an empty account then takes the
        // password's value, so neither is empty when login starts; the outcome is only logged.
        if (TextUtils.isEmpty(password)) {
            password = "123456";
        }
        if (TextUtils.isEmpty(account)) {
            account = password;
        }
        NemoSDK.getInstance().loginExternalAccount(account, password, new ConnectNemoCallback() {
            @Override
            public void onFailed(int errorType) {
                Log.e("nemolog", "-onFailed--nemolog-" + errorType);
            }

            @Override
            public void onSuccess(String nemoId) {
                Log.e("nemolog", "-onSuccess--nemolog-" + nemoId);
            }
        });
    }

    public static void dealWithMeetingMessage(List<MpSvrMsgHis> data) {
        if (data == null || data.size() == 0) return;
        singleMeetingMsg = data;
        // Each message with a module type is handled separately and messages without one are
        // dropped; call messages are first checked with the server, and all others go straight on
        // as a one-item list.
        for (MpSvrMsgHis singleMsg : data) {
            if (!TextUtils.isEmpty(singleMsg.moduleType)) {
                if (singleMsg.msgType.equalsIgnoreCase("MEETINGCALL")) {
                    // 判断会议是否超时。
                    MeetingStatus mms = new MeetingStatus(singleMsg);
                    // Each call message gets its own MeetingStatus, kept alive by its event-bus
                    // registration until its reply arrives.
                    mms.getMeetingStatus(singleMsg);
                } else {
                    handlerMeetingMessage(Collections.singletonList(singleMsg));
                }
            }
        }
    }

    public static boolean handlerMeetingMessage(List<MpSvrMsgHis> data) {
        // Returns false only for a null or empty list; otherwise it returns true, even if every
        // item is skipped.
        if (data == null || data.size() == 0) return false;
        for (MpSvrMsgHis singleMsg : data) {
            if (TextUtils.isEmpty(singleMsg.moduleType)) continue;
            String msg = singleMsg.messageContent;
            // Content is parsed and applied before the broadcast, so local data and events are
            // updated first; an item with no content is still broadcast.
            if (!TextUtils.isEmpty(msg)) {
                MessageContent entity = turnToMessageContent(msg);
                notifyInfo(singleMsg,entity);
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable(MESSAGEINTENT, singleMsg);
            Intent in = new Intent(MESSAGEERCIVER);
            in.setPackage(VPClient.getInstance().getApplicationContext().getPackageName());
            in.putExtras(bundle);
            VPClient.getInstance().getApplicationContext().sendBroadcast(in);
        }
        return true;
    }

    public static void notifyInfo(MpSvrMsgHis singleMsg, MessageContent entity){
        // Request 601 for the meeting and the current user is sent first, even when sourceCode is
        // null.
        VPClient.sendRequest(601, new Object[]{"meetingId", entity.meetingId, "userId", VPClient.getUserId()});
        saveMeetingInfo(singleMsg, entity);//更新数据
        // The MEETING event and member cleanup need a sourceCode; without one, only the request
        // and the save happen.
        if (singleMsg.sourceCode == null) return;
        MsgCallBackEvent callBackEvent = new MsgCallBackEvent();
        callBackEvent.setCallBackResult("MEETING");
        callBackEvent.setHis(singleMsg);
        EventBus.getDefault().post(callBackEvent);
        // On DELECTMEMBER the meeting's member rows are deleted locally by MEETING_ID, and then a
        // second event with result DELECTMEMBERVIDEO is posted.
        if (singleMsg.sourceCode.equalsIgnoreCase("DELECTMEMBER")) {
            DAOUtils.deleteDataSimple(MpMeetingMember.class, "MEETING_ID", entity.meetingId);
            MsgCallBackEvent callBackEvent1 = new MsgCallBackEvent();
            callBackEvent1.setCallBackResult("DELECTMEMBERVIDEO");
            callBackEvent1.setHis(singleMsg);
            EventBus.getDefault().post(callBackEvent1);
        }
    }

    public static AbstractMsgHis getDefaultMsgBean(String moduleType, long senderId, long receiverId, String senderName, String receiverName, long sessionId, long clientId, String msgType, String info) {
        AbstractMsgHis msgHis = VPIMClient.getInstance().getDefaultMsgBean(moduleType, senderId, receiverId, senderName, receiverName, sessionId, clientId, msgType, info, null);
        return msgHis;
    }

    public static void sendMessage(AbstractMsgHis message) {
        // The client id is registered as pending before the message goes to the request manager
        // with the current user id.
        VPIMClient.getInstance().addPendingMsg(message.clientId);
        if (mMsgRequestManager == null)
            mMsgRequestManager = VPIMClient.getInstance().getMsgRequestManager();
        mMsgRequestManager.sendMessage(message, VPClient.getUserId(), message.clientId);
    }

    public static void HandlerCallRespond(final Context context, final MpSvrMsgHis data) {
        callXiaoyuToMeeting(data);
    }

    /**
     * Builds a presence row whose presentId equals the meeting id, and updateMeetingEntity later
     * looks the row up by that id; null dates leave the date fields unset.
     */
    private static void saveMeetingDB(long id, Date date, Date exitDate) {
        MpMeetingPresentHis meetingInfo = new MpMeetingPresentHis();
        meetingInfo.userId = VPClient.getUserId();
        meetingInfo.meetingId = id;
        if (date != null) {
            meetingInfo.joinDate = date;
        }
        meetingInfo.presentId = id;
        if (exitDate != null) {
            meetingInfo.exitDate = exitDate;
        }
        DAOUtils.saveEntity(meetingInfo, 8);
    }


    /**
     * Parses the call content, records a join time of now with no exit time, and then dials the
     * source meeting number and password through the SDK.
     */
    private static void callXiaoyuToMeeting(MpSvrMsgHis data) {
        if (data == null) return;
        String msg = data.messageContent;
        if (!TextUtils.isEmpty(msg)) {
            MessageContent entity = turnToMessageContent(msg);
            messageEntity = entity;
            saveMeetingDB(entity.meetingId, new Date(), null);
            NemoSDK.getInstance().makeCall(entity.sourceMeetingId, entity.sourceMeetingPwd);
        }
    }

    public static void makeCallMeeting(String number, String pwd) {
        NemoSDK.getInstance().makeCall(number, pwd);
    }

    /**
     * Keys read with getString or getLong are required. The first missing or mistyped key throws,
     * the exception is caught and printed, and the partly filled entity is still returned, so it
     * is never null. For example, JSON without duration keeps every field through creationDate but
     * leaves duration, meetingId and the optional fields at their defaults; JSON that does not
     * parse leaves all fields at their defaults.
     */
    public static MessageContent turnToMessageContent(String msg) {
        MessageContent entity = new MessageContent();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(msg);
            entity.sourceMeetingId = jsonObject.getString("sourceMeetingId");
            entity.sourceMeetingPwd = jsonObject.getString("sourceMeetingPwd");
            entity.meetingAddress = jsonObject.getString("meetingAddress");
            entity.meetingSubject = jsonObject.getString("meetingSubject");
            entity.beginDate = jsonObject.getLong("beginDate");
            entity.meetingOwner = jsonObject.getLong("meetingOwner");
            entity.sourceMeetingId = jsonObject.getString("sourceMeetingId");
            entity.creationType = jsonObject.getString("creationType");
            entity.info = jsonObject.getString("info");
            entity.creationDate = jsonObject.getString("creationDate");
            entity.duration = jsonObject.getLong("duration");
            entity.meetingTags = jsonObject.getString("meetingTags");
            // optString keeps the current value when the key is absent; the has-check below
            // assigns it again when the key is present.
            entity.meetingRemark = jsonObject.optString("meetingRemark", entity.meetingRemark);
            entity.meetingStatus = jsonObject.getString("meetingStatus");
            entity.meetingId = jsonObject.getLong("meetingId");
            entity.members = jsonObject.getString("members");
            if (jsonObject.has("ownerName"))
                entity.ownerName = jsonObject.getString("ownerName");
            if (jsonObject.has("meetingRemark"))
                entity.meetingRemark = jsonObject.getString("meetingRemark");
            if (jsonObject.has("responseUserId"))
                entity.responeUserId = jsonObject.getLong("responseUserId");
            if (jsonObject.has("response"))
                entity.response = jsonObject.getString("response");
            if (jsonObject.has("roomId"))
                entity.roomId = jsonObject.getLong("roomId");
            if (jsonObject.has("ownerAvatar"))
                entity.ownerAvatar = jsonObject.getString("ownerAvatar");
            if (jsonObject.has("groupId"))
                entity.groupId = jsonObject.getLong("groupId");
            if (jsonObject.has("groupName"))
                entity.groupName = jsonObject.getString("groupName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entity;
    }

    public static String turnToTime(long time) {
        Date date = new Date(time);
        // HH is the 24-hour clock; the device time zone applies.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = sdf.format(date);
        return dateString;
    }

    /**
     * Rewrites the passed record itself into a busy reply: response is set to BUSY, info is built
     * from the user's name and the meeting subject, the content is re-serialized with Gson, and
     * msgType becomes MEETINGRESPOND. Any exception is swallowed.
     */
    public static void sendBuyPush(MpSvrMsgHis data) {
        try {
            String msg = data.messageContent;
            if (!TextUtils.isEmpty(msg)) {
                MessageContent entity = turnToMessageContent(msg);
                entity.response = "BUSY";
                entity.info = VPClient.getInstance().getCurrentUser().userName + "拒绝参加" + entity.meetingSubject;
                data.messageContent = new GsonBuilder().create().toJson(entity, MessageContent.class);
                data.msgType = "MEETINGRESPOND";
                createPushMessage(data, entity);
            }
        } catch (Exception e) {

        }
    }

    private static void createPushMessage(MpSvrMsgHis his, MessageContent entity) {
        // Reports the busy answer as request 622 for this meeting and user.
        VPClient.sendRequest(622, new Object[]{"meetingId", entity.meetingId, "userId", VPClient.getUserId(), "isBusy", "Y"});
    }

    public static void setConversationIsRead(MpSvrMsgHis entity) {
        // Marks the record read, saves it and refreshes the conversation list; a null record is
        // ignored.
        if (entity != null) {
            entity.isRead = "Y";
            DAOUtils.saveEntity(entity, 8);
            VPIMClient.getInstance().getConversationManager().refreshConversationList();
        }
    }

    public static void updateMeetingEntity(long meetingId) {
        // Needs a presence row saved earlier under this meeting id, and without one nothing is
        // sent; otherwise the exit time is stamped, request 681 is sent and all rows are synced.
        MpMeetingPresentHis entity = DAOUtils.getEntity(MpMeetingPresentHis.class, Long.valueOf(meetingId));
        if (entity == null) return;
        entity.exitDate = new Date();
        DAOUtils.saveEntity(entity, 8);
        VPClient.sendRequest(681, new Object[]{"meetingId", meetingId, "userId", VPClient.getUserId()});
        updateAllMeetingToHttp();
    }

    public static void updateAllMeetingToHttp() {
        // A user id of 0 stops the sync; otherwise every presence row of the user goes out in one
        // request 661, and an empty query result sends nothing.
        if (VPClient.getUserId() == 0) return;
        List<MpMeetingPresentHis> list = DAOUtils.queryForEQ(MpMeetingPresentHis.class, "USER_ID", VPClient.getUserId());
        if (list != null && list.size() > 0) {
            VPClient.sendRequest(661, new Object[]{"present", list});
        }
    }

    public static void saveMeetingInfo(AbstractMsgHis singleMsg,MessageContent messageContent){
        if (singleMsg == null) return;
        // Only MEETINGCMD messages update the stored meeting by copying the message type into
        // meetingStatus; a meeting not found locally is left alone.
        if (singleMsg.msgType.equals("MEETINGCMD") ||singleMsg.msgType.equals("MEETINGCMD")){
            MpMeetings mpMeetings = DbOperationUtils.getMpMeetingsrByMeetingId(messageContent.meetingId);
            if (mpMeetings != null) {
                mpMeetings.meetingStatus = singleMsg.msgType;
                DAOUtils.saveEntity(mpMeetings, 8);
            }
        }
    }
    public static void getMeetingState(){

    }

}
