/*
 * Renders system and meeting notices as one plain text row. It accepts four message types:
 * MEETINGRESPOND, NOTICE, MEETINGNOTICE and MEETINGCMD. All four map to the single layout
 * item_chat_notice, so isSupport(msg), getViewType and isSupport(int) must keep agreeing on that
 * layout. When a row is bound, the three meeting types have their content parsed into a
 * MessageContent. Its info text is shown, and a tap opens the meeting detail screen. A NOTICE row
 * shows the raw content. The context from each bind is kept in the inherited mContext field, and
 * the click handler reads it later.
 */
package com.dorlaria.chat.msgtype;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.xiaoyu.bean.MessageContent;
import com.dorlaria.R;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.meeting.activity.MeetingDetailActivity;
import com.dorlaria.meeting.util.MessageHandlerUtil;
import com.dorlaria.utils.StringUtils;

/**
 * 系统通知
 */
public class ChatNoticeView extends AbstractMsgChatItem {

    @Override
    public boolean isSupport(AbstractMsgHis msgChatBean) {
        // A null bean or an empty msgType is rejected before equals is called, so the chain never
        // throws on a missing type. The match is case-sensitive, so "notice" is not accepted.
        if (msgChatBean != null && !StringUtils.isNullOrEmpty(msgChatBean.msgType) &&
                (msgChatBean.msgType.equals("MEETINGRESPOND") ||
                        msgChatBean.msgType.equals("NOTICE") ||
                        msgChatBean.msgType.equals("MEETINGNOTICE") ||
                        msgChatBean.msgType.equals("MEETINGCMD"))
                ) {
            return true;
        }
        return false;
    }

    @Override
    public int getViewType(AbstractMsgHis msgChatBean) {
        // Every supported message gets the same layout whatever its sender, and the layout
        // resource id doubles as the RecyclerView view type.
        return R.layout.item_chat_notice;
    }

    @Override
    public boolean isSupport(int viewType) {
        if (viewType == R.layout.item_chat_notice) {
            return true;
        }
        return false;
    }

    @Override
    public void onBindViewHolder(Context mContext, RecyclerView.ViewHolder holder, int position,
                                 AbstractMsgHis msgChatBean, IMsgTypeCallBack msgTypeCallBack) {
        this.mContext = mContext;

        TextView textTime = (TextView) holder.itemView.findViewById(R.id.text_chat_item_time);
        showDate(msgChatBean, textTime);

        TextView textContent = (TextView) holder.itemView.findViewById(R.id.text_chat_item_notice);
        String messageContent = msgChatBean.messageContent;
        // Rows are recycled, so the text and listener from the previous message are cleared first.
        // Otherwise a NOTICE row reused from a meeting row would still open the meeting screen.
        textContent.setText("");
        textContent.setOnClickListener(null);
        if(msgChatBean.msgType.equals("MEETINGRESPOND") ||
                msgChatBean.msgType.equals("MEETINGNOTICE") ||
                msgChatBean.msgType.equals("MEETINGCMD")){
            // When the content is empty, or parsing returns null, the row is left blank and does
            // nothing on a tap.
            if (!TextUtils.isEmpty(messageContent)) {
                final MessageContent content = MessageHandlerUtil.turnToMessageContent(messageContent);
                if(content != null){
                    textContent.setText(content.info);
                    textContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent inMeetingDetail = new Intent(ChatNoticeView.this.mContext, MeetingDetailActivity.class);
                            // String concatenation turns each field into text; a null value
                            // becomes the four characters "null".
                            inMeetingDetail.putExtra("meetingId", "" + content.meetingId);
                            inMeetingDetail.putExtra("ownerName", "" + content.ownerName);
                            ChatNoticeView.this.mContext.startActivity(inMeetingDetail);
                        }
                    });
                }

            }
        }else {
            textContent.setText(messageContent);
        }

    }
}
