/*
 * Displays forwarded service messages (msgType SERVFORWARD) using ChatTextView's text-row helpers,
 * and inherits its view types. A row whose sourceCode is GROUPJOINAPPLY or GROUPJOINREJECT opens
 * the group invitation screen when tapped. Every other row has its click listener cleared.
 */
package com.dorlaria.chat.msgtype;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.activity.GroupInvitationActivity;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.utils.StringUtils;

/**
 * 转发消息
 */

public class ChatServForwardView extends ChatTextView {

    @Override
    public void onBindViewHolder(Context mContext, RecyclerView.ViewHolder holder, int position, final AbstractMsgHis msgChatBean, final IMsgTypeCallBack msgTypeCallBack) {
        this.mContext = mContext;
        initBaseInfo(holder, msgChatBean, position, msgTypeCallBack);

        View contentView = holder.itemView.findViewById(R.id.text_chat_item_content);
        // "SERVFORWARD" tells the shared long-press menu which kind of message it acts on.
        initLongClickListener(mContext, "SERVFORWARD", VPClient.getUserId(), holder, contentView, position, msgChatBean, msgTypeCallBack);

        TextView textContent = (TextView) holder.itemView.findViewById(R.id.text_chat_item_content);
        setContent(msgChatBean, textContent);

        //跳转群邀请
        if("GROUPJOINAPPLY".equalsIgnoreCase(msgChatBean.sourceCode)
                || "GROUPJOINREJECT".equalsIgnoreCase(msgChatBean.sourceCode)){
            holder.itemView.findViewById(R.id.text_chat_item_content).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent inviteIntent = new Intent(ChatServForwardView.this.mContext, GroupInvitationActivity.class);
                            ChatServForwardView.this.mContext.startActivity(inviteIntent);
                        }
                    });
        } else {
            // Rows are recycled, so the listener has to be cleared. Otherwise a row that last
            // showed a join request would still open the invitation screen.
            holder.itemView.findViewById(R.id.text_chat_item_content).setOnClickListener(null);
        }
    }

    @Override
    public boolean isSupport(AbstractMsgHis msgChatBean) {
        // A null bean or an empty msgType is rejected first; the SERVFORWARD match is
        // case-sensitive.
        if (msgChatBean != null && !StringUtils.isNullOrEmpty(msgChatBean.msgType)) {
            if (msgChatBean.msgType.equals("SERVFORWARD")) {
                return true;
            }

        }
        return false;
    }

}
