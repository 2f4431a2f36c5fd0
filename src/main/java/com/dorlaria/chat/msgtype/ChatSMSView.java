/*
 * Displays SMS messages using ChatTextView's text-row helpers, with a dedicated pair of layouts.
 * isSupport(msg), getViewType and isSupport(int) together route msgType SMS to item_chat_sms_left
 * or item_chat_sms_right. Binding fills the shared header and read-state views, then attaches the
 * long-press menu to the SMS content view. It also sets the text and makes the state icon re-send
 * the message.
 */
package com.dorlaria.chat.msgtype;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.utils.StringUtils;

public class ChatSMSView extends ChatTextView {

    @Override
    public boolean isSupport(AbstractMsgHis msgChatBean) {
        // A null bean or an empty msgType is rejected first; the SMS match is case-sensitive.
        if (msgChatBean != null && !StringUtils.isNullOrEmpty(msgChatBean.msgType)) {
            if (msgChatBean.msgType.equals("SMS")) {
                return true;
            }

        }
        return false;
    }

    @Override
    public int getViewType(AbstractMsgHis msgChatBean) {
        // The right-hand layout is used only for a USER-type message whose fromId is the current
        // user's id; anything else is shown on the left.
        if (msgChatBean.fromType != null && msgChatBean.fromType.equalsIgnoreCase("USER")
                && msgChatBean.fromId == VPClient.getUserId()) {
            return R.layout.item_chat_sms_right;
        } else {
            return R.layout.item_chat_sms_left;
        }
    }

    @Override
    public boolean isSupport(int type) {
        if (type == R.layout.item_chat_sms_left || type == R.layout.item_chat_sms_right) {
            return true;
        }
        return false;
    }

    @Override
    public void onBindViewHolder(Context mContext, RecyclerView.ViewHolder holder, int position, final AbstractMsgHis msgChatBean, final IMsgTypeCallBack msgTypeCallBack) {
        this.mContext = mContext;
        initBaseInfo(holder, msgChatBean, position, msgTypeCallBack);
        // Read-state info is bound on top of the base info for SMS rows.
        initLayoutReadInfo(holder, msgChatBean);

        View contentView = holder.itemView.findViewById(R.id.text_chat_item_content_sms);
        // "SMS" tells the shared long-press menu which kind of message it acts on. The same view
        // id is looked up again below as a TextView for setContent.
        initLongClickListener(mContext, "SMS", VPClient.getUserId(), holder, contentView, position, msgChatBean, msgTypeCallBack);

        TextView textContent = (TextView) holder.itemView.findViewById(R.id.text_chat_item_content_sms);
        setContent(msgChatBean, textContent);

        // A tap notifies the callback first, then re-sends the message through VPIMClient with its
        // original clientId.
        holder.itemView.findViewById(R.id.img_chat_item_state).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (msgTypeCallBack != null) {
                    msgTypeCallBack.onReSendClickListener(msgChatBean);
                }
                VPIMClient.getInstance().getMsgRequestManager().sendMessage(msgChatBean, VPClient.getUserId(), msgChatBean.clientId);
            }
        });
    }
}
