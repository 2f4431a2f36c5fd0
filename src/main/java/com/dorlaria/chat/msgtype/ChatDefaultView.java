/*
 * Renders a message that no other item type handles as a plain text bubble with a fixed
 * placeholder string. Both isSupport overloads return false, so it never claims a message or a
 * view type; isDefaultLayout returning true is what sets it apart. getViewType still picks a right
 * or left bubble by sender.
 */
package com.dorlaria.chat.msgtype;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;

/**
 * 描述 默认消息
 */
public class ChatDefaultView extends AbstractMsgChatItem {


    @Override
    public boolean isSupport(AbstractMsgHis his) {
        return false;
    }

    @Override
    public int getViewType(AbstractMsgHis his) {
        // Right-hand layout only when the sender type is "USER", in any case, and the sender id
        // equals the signed-in user's id; anything else goes to the left.
        if (his.fromType != null && his.fromType.equalsIgnoreCase("USER") && his.fromId == VPClient.getUserId()) {
            return R.layout.item_chat_text_right;
        }
        return R.layout.item_chat_text_left;
    }

    @Override
    public boolean isSupport(int viewType) {
        return false;
    }

    @Override
    public void onBindViewHolder(Context mContext,RecyclerView.ViewHolder holder, int position, AbstractMsgHis his, IMsgTypeCallBack listener) {
        this.mContext = mContext;
        initBaseInfo(holder, his, position, listener);
        initLayoutReadInfo(holder,his);
        String copy = mContext.getString(R.string.msg_item_copy);
        String delete = mContext.getString(R.string.msg_item_delete);
        // The long-click menu is attached to the text view, not to the whole row.
        initLongClickListener(mContext, "DEFAULT", VPClient.getUserId(), holder, holder.itemView.findViewById(R.id.text_chat_item_content), position, his, listener);
        TextView textChatItemContent = (TextView)holder.itemView.findViewById(R.id.text_chat_item_content);
        // The stored message content is never shown; every unsupported message gets the same
        // resource text.
        textChatItemContent.setText(mContext.getResources().getString(R.string.msg_chat_item_default_text));
        // Drops any click listener left on this reused view by an earlier bind.
        textChatItemContent.setOnClickListener(null);
    }

    @Override
    public boolean isDefaultLayout() {
        return true;
    }
}
