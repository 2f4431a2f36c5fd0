/*
 * Renders call response messages (msgType APC_PHONE_RESPOND). It uses the parent
 * ChatPhoneCallView's action sheet and fields, but has its own pair of left and right layouts.
 * getViewType picks the right-hand layout only when the sender is a USER whose id is the current
 * user's. isSupport(int) accepts exactly those two layouts. Binding stores the message in
 * msgChatBean, so the inherited action sheet can find the other party. It prefers a display text
 * derived from sourceId and wires the same resend behaviour as the parent.
 */
package com.dorlaria.chat.msgtype;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.agora.AgoraUtils;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.utils.StringUtils;

/**
 * 电话响应
 */

public class ChatPhoneCallRespondView extends ChatPhoneCallView {

    @Override
    public boolean isSupport(int type) {
        if(type == R.layout.item_chat_phone_call_respond_left
                || type == R.layout.item_chat_phone_call_respond_right){
            return true;
        }
        return false;
    }

    @Override
    public boolean isSupport(AbstractMsgHis msgChatBean) {
        if(msgChatBean != null && !StringUtils.isNullOrEmpty(msgChatBean.msgType)){
            if(msgChatBean.msgType.equals("APC_PHONE_RESPOND")){
                return true;
            }

        }
        return false;
    }

    @Override
    public int getViewType(AbstractMsgHis msgChatBean) {
        // fromType is null-checked and then compared ignoring case. A message carrying the current
        // user's id but any other fromType still goes to the left layout.
        if(msgChatBean.fromType != null && msgChatBean.fromType.equalsIgnoreCase("USER")
                && msgChatBean.fromId == VPClient.getUserId()){
            return R.layout.item_chat_phone_call_respond_right;
        }else {
            return R.layout.item_chat_phone_call_respond_left;
        }
    }

    @Override
    public void onBindViewHolder(Context mContext, RecyclerView.ViewHolder holder, int position, final AbstractMsgHis msgChatBean, final IMsgTypeCallBack msgTypeCallBack) {
        this.mContext = mContext;
        this.msgChatBean = msgChatBean;
        initBaseInfo(holder, msgChatBean, position, msgTypeCallBack);

        //本人消息
        boolean isSelfMessage = false;
        // Unlike getViewType, only the sender id is compared here; fromType is ignored.
        if(VPClient.getUserId() == msgChatBean.fromId){
            isSelfMessage = true;
        }
        // AgoraUtils builds the text from sourceId and from whether the current user sent the
        // message. When that text is empty, the raw content passed through changeAtNameStr is used
        // instead.
        String strContent = AgoraUtils.getDisplayPhoneRespondContent(mContext,msgChatBean.sourceId,isSelfMessage);
        if(TextUtils.isEmpty(strContent)){
            strContent = VPClient.getInstance().getUserInfoManager().changeAtNameStr(msgChatBean.messageContent);
        }
        TextView textContent = (TextView) holder.itemView.findViewById(R.id.text_chat_item_content);
        if(textContent != null && !TextUtils.isEmpty(strContent)){
            textContent.setText(strContent);
            //点击发起回拨

            if("SINGLE".equalsIgnoreCase(msgChatBean.moduleType)){
                // Examples: a response the other party sent is clickable whatever its sourceId.
                // One the current user sent with sourceId "2" is clickable. One the current user
                // sent with "1" is not.
                if(!isSelfMessage || !"1".equals(msgChatBean.sourceId)){
                    textContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showActionSheet();
                        }
                    });
                }
            }

        }

        // The state icon re-sends the message: the callback is told first, then the message goes
        // out again through VPIMClient with the current user's id and its original clientId.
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
