/*
 * Renders meeting-call notices and keeps local meeting data in step with the server. onCreate
 * registers the item on the default EventBus and onDestroy unregisters it, so the two must be
 * called in pairs. Each bind of a notice with a meeting id sends requests 621 and 601.
 * onEventMainThread receives the completed responses and saves the meeting, its status and its
 * members through DAOUtils. setContent fills the card from the parsed MessageContent and reads the
 * locally stored member and meeting records. It uses them to choose whether the leave and feedback
 * row shows, whether the leave button is enabled, and whether a cancelled notice is deleted.
 */
package com.dorlaria.chat.msgtype;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.xiaoyu.bean.MessageContent;
import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.chat.util.TimeUtil;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.meeting.activity.MeetingAskForLeaveActivity;
import com.dorlaria.meeting.activity.MeetingDetailActivity;
import com.dorlaria.meeting.util.MessageHandlerUtil;
import com.dorlaria.plugin.beans.gen.MpMeetingMember;
import com.dorlaria.plugin.beans.gen.MpMeetings;
import com.dorlaria.request.RequestCompleteEvent;
import com.dorlaria.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * <ul>
 * <li>Title:会议</li>
 *
 */
public class ChatMeetingView extends AbstractMsgChatItem {

    /**
     * Stays 0 unless extendsObj carries "appId". That value is converted through toString and
     * Long.valueOf, so a non-numeric value throws NumberFormatException.
     */
    public long contactId = 0;

    @Override
    public void onCreate(Context mContext, Map<String, Object> extendsObj) {
        super.onCreate(mContext, extendsObj);
        // Registration must be matched by the unregister in onDestroy; greenrobot EventBus throws
        // if the same object registers twice.
        EventBus.getDefault().register(this);
        if (extendsObj != null) {
            if (!extendsObj.isEmpty() && extendsObj.containsKey("appId")) {
                contactId = Long.valueOf(extendsObj.get("appId").toString());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object object) {
        if (object instanceof RequestCompleteEvent) {
            RequestCompleteEvent requestCompleteEvent = (RequestCompleteEvent) object;
            // The response is assumed to be a String map. An errCode of "s" (any case) records the
            // current user as a member of the meeting the request named, when it names one.
            if (requestCompleteEvent.what == 764) {
                HashMap<String, String> result = (HashMap<String, String>) (requestCompleteEvent.response);
                String errCode = result.get("errCode");
                if (!TextUtils.isEmpty(errCode) && "s".equalsIgnoreCase(errCode)) {
                    MpMeetingMember mpMeetingMember = new MpMeetingMember();
                    mpMeetingMember.memberId = VPClient.getUserId();
                    // optLong yields 0 when the request carried no meetingId, and the check below
                    // then skips the save.
                    mpMeetingMember.meetingId = requestCompleteEvent.request.optLong("meetingId");
                    if (mpMeetingMember.meetingId != 0) {
                        DAOUtils.saveEntity(mpMeetingMember, 8);
                    }
                }
            } else if (requestCompleteEvent.what == 621) {
                HashMap<String, String> result = (HashMap<String, String>) (requestCompleteEvent.response);
                String status = result.get("meetingStatus");
            } else if (requestCompleteEvent.what == 601) {
                // The 601 response is read as a map holding "meeting", "meetingStatus" and
                // "members". Members are saved first. A non-empty separate status overrides the
                // meeting's own field before the meeting is stored, and setContent later looks the
                // meeting up by id to decide what to show.
                HashMap<String, Object> result = (HashMap<String, Object>) (requestCompleteEvent.response);
                MpMeetings mpMeetings = (MpMeetings) (result.get("meeting"));
                String status = (String) (result.get("meetingStatus"));
                setAsk4Leave((List<MpMeetingMember>) result.get("members"));
                if (mpMeetings != null) {
                    if (!TextUtils.isEmpty(status)) {
                        mpMeetings.meetingStatus = status;
                    }
                    DAOUtils.saveEntity(mpMeetings, 8);
                }
            }
        }
    }

    /**
     * Saves the members from last to first; a null or empty list does nothing.
     */
    private void setAsk4Leave(List<MpMeetingMember> members) {
        if (members != null && members.size() > 0) {
            for (int i = members.size() - 1; i > -1; i--) {
                DAOUtils.saveEntity(members.get(i), 8);
            }
        }
    }

    @Override
    public boolean isSupport(AbstractMsgHis bean) {
        if (bean == null || StringUtils.isNullOrEmpty(bean.msgType)) {
            return false;
        } else {
            return bean.msgType.equals("MEETINGCALL");
        }
    }

    @Override
    public int getViewType(AbstractMsgHis bean) {
        // Unlike the chat items, there is one layout for every sender.
        return R.layout.item_meeting_text_info;
    }

    @Override
    public boolean isSupport(int itemViewType) {
        return itemViewType == R.layout.item_meeting_text_info;
    }

    @Override
    public void onBindViewHolder(Context mContext, RecyclerView.ViewHolder holder, int position, final AbstractMsgHis bean, IMsgTypeCallBack msgTypeCallBack) {
        this.mContext = mContext;
        setContent(holder, bean, position, msgTypeCallBack);
        initLongClickListener(mContext, "MEETINGCALL", VPClient.getUserId(), holder, holder.itemView, position, bean, msgTypeCallBack);
    }

    protected void setContent(RecyclerView.ViewHolder holder, AbstractMsgHis bean, int position, IMsgTypeCallBack msgTypeCallBack) {
        TextView title = (TextView) holder.itemView.findViewById(R.id.meeting_notice_info_title);
        TextView address = (TextView) holder.itemView.findViewById(R.id.meeting_notice_info_address);
        TextView create_person = (TextView) holder.itemView.findViewById(R.id.meeting_notice_create_person);
        TextView meeting_notice_begin_time = (TextView) holder.itemView.findViewById(R.id.meeting_notice_begin_time);
        TextView meeting_notice_dur_time = (TextView) holder.itemView.findViewById(R.id.meeting_notice_dur_time);
        TextView get_info_time = (TextView) holder.itemView.findViewById(R.id.meeting_notice_get_info_time);
        TextView msg_chat_item_time_meeting = (TextView) holder.itemView.findViewById(R.id.msg_chat_item_time_meeting);
        TextView not_in_tv = (TextView) holder.itemView.findViewById(R.id.not_in_tv);
        LinearLayout meeting_leave_feed_back_ll = (LinearLayout) holder.itemView.findViewById(R.id.meeting_leave_feed_back_ll);
        TextView meeting_feed_back_tv = (TextView) holder.itemView.findViewById(R.id.meeting_feed_back_tv);
        LinearLayout onclick_meeting_ll = (LinearLayout) holder.itemView.findViewById(R.id.onclick_meeting_ll);


        final String messageContent = bean.messageContent;
        // With empty content the whole body is skipped, so the recycled views keep whatever they
        // showed before.
        if (!TextUtils.isEmpty(messageContent)) {

            final MessageContent content = MessageHandlerUtil.turnToMessageContent(messageContent);

            title.setText(content.meetingSubject);

            if (!TextUtils.isEmpty(content.meetingAddress)) {
                address.setText(content.meetingAddress);
            } else {
                // A missing address is shown as the fixed text "无".
                address.setText("无");
            }
            // getUserName returns an empty string when no local user exists, and the name carried
            // in the message is used instead.
            String meetingHolderName = getUserName(content.meetingOwner);

            if (!TextUtils.isEmpty(meetingHolderName)) {
                create_person.setText(meetingHolderName);
            } else {
                create_person.setText(content.ownerName);
            }

            msg_chat_item_time_meeting.setText(TimeUtil.getChatItemDate(bean.sendDate));
            meeting_notice_begin_time.setText(TimeUtil.parseTimeNormal(content.beginDate));
            meeting_notice_dur_time.setText(TimeUtil.turnToHour(content.duration));

            // The "get info" time shows the begin date as well, not the send date.
            get_info_time.setText(TimeUtil.parseTimeNormal(content.beginDate));

            long beginDate = content.beginDate;
            long duration = content.duration;


            // The leave and feedback row is only considered for remark "APPOINTMENT" (any case);
            // every other remark hides it.
            if (!TextUtils.isEmpty(content.meetingRemark) && content.meetingRemark.equalsIgnoreCase("APPOINTMENT"))
            {
                meeting_leave_feed_back_ll.setVisibility(View.VISIBLE);

                // The member record for the current user and this meeting decides the button.
                // "ASK4LEAVE" shows an "already on leave" text and disables it; any other status,
                // or no record, makes it clickable.
                List objects = DAOUtils.queryDataSimple(MpMeetingMember.class, "MEMBER_SOURCE_ID", VPClient.getUserId(), "MEETING_ID", content.meetingId);
                if (objects != null && objects.size() > 0) {
                    MpMeetingMember meetingMember = (MpMeetingMember) objects.get(0);
                    if ("ASK4LEAVE".equalsIgnoreCase(meetingMember.acceptStatus)) {
                        not_in_tv.setText(VPClient.getInstance().getApplicationContext().getString(R.string.meeting_aready_leave_str));
                        not_in_tv.setEnabled(false);
                    } else {
                        not_in_tv.setText(VPClient.getInstance().getApplicationContext().getString(R.string.meeting_not_in_chat_view_str));
                        setAsk4Leave(not_in_tv, content);
                    }
                } else {
                    setAsk4Leave(not_in_tv, content);
                }
                // The locally stored meeting status can hide the row again. "COMPLETE" and
                // "MEETING" hide it. "CANCEL" hides it and deletes this message entity. Any other
                // status shows the detail row too. With no stored meeting, the row stays visible.
                MpMeetings mpMeetings = DbOperationUtils.getMpMeetingsrByMeetingId(content.meetingId);
                if (mpMeetings != null) {
                    if ("COMPLETE".equalsIgnoreCase(mpMeetings.meetingStatus))
                    {
                        meeting_leave_feed_back_ll.setVisibility(View.GONE);
                    } else if ("CANCEL".equalsIgnoreCase(mpMeetings.meetingStatus)) {
                        meeting_leave_feed_back_ll.setVisibility(View.GONE);
                        DAOUtils.deleteEntity(bean);
                    } else if ("MEETING".equalsIgnoreCase(mpMeetings.meetingStatus)) {
                        meeting_leave_feed_back_ll.setVisibility(View.GONE);
                    } else {
                        onclick_meeting_ll.setVisibility(View.VISIBLE);
                        meeting_leave_feed_back_ll.setVisibility(View.VISIBLE);
                    }
                } else {
                    meeting_leave_feed_back_ll.setVisibility(View.VISIBLE);
                }
            } else {
                meeting_leave_feed_back_ll.setVisibility(View.GONE);
            }

            onclick_meeting_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, MeetingDetailActivity.class);
                    // Both extras are sent as strings, so a null ownerName arrives as "null".
                    intent.putExtra("meetingId", content.meetingId + "");
                    intent.putExtra("ownerName", content.ownerName + "");
                    mContext.startActivity(intent);
                }
            });
            meeting_feed_back_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The feedback link opens whatever activity the module manager registers for
                    // "GROUP", with the meeting's group id and name and a noticeMsgId of 0.
                    Class<?> chatMessageActivityClass = VPIMClient.getInstance().getChatMouduleTypeManager().getActivity("GROUP");
                    ((BaseActivity) mContext).toActivity(chatMessageActivityClass, 0, "id", content.groupId, "name", content.groupName, "noticeMsgId", 0);
                }
            });
            // Every bind of a notice with a non-zero meeting id sends both requests again; the
            // answers come back through onEventMainThread and affect what the next bind shows.
            if (content.meetingId != 0) {
                VPClient.sendRequest(621, "meetingId", content.meetingId);
                VPClient.sendRequest(601, "meetingId", content.meetingId, "userId", VPClient.getUserId());
            }
        }
    }


    /**
     * The button is re-enabled and its text reset on every call, because a recycled view may still
     * be disabled from the "ASK4LEAVE" branch. The meeting id is passed here as a long extra, not
     * a string.
     */
    private void setAsk4Leave(TextView tv, final MessageContent content) {
        tv.setEnabled(true);
        tv.setText(VPClient.getInstance().getApplicationContext().getString(R.string.meeting_not_in_chat_view_str));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, MeetingAskForLeaveActivity.class);
                intent.putExtra("meetingId", content.meetingId);
                mContext.startActivity(intent);
            }
        });
    }


    /**
     * Returns an empty string when no user record exists for the id, which lets setContent fall
     * back to the owner name in the message.
     */
    private String getUserName(Long userId) {
        MpUsers user = DAOUtils.getEntity(MpUsers.class, userId);
        if (user == null) return "";
        return user.userName;
    }
}
