/*
 * Binds TEXT messages to rows of the chat list. isSupport(msg) picks the messages and getViewType
 * picks the left or right layout; isSupport(viewType) then recognises those two layouts when the
 * row is bound. onBindViewHolder fills the row through the base class's setup calls and then
 * setContent.
 */
package com.dorlaria.chat.msgtype;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.chat.keyboard.util.EmojiUtil;
import com.dorlaria.utils.StringUtils;

/**
 * 文本消息 (TEXT): messageContent is the text; @names and emoji are shown as such. The user's own messages go
 * right, the others' left.
 */
public class ChatTextView extends AbstractMsgChatItem {

    @Override
    public boolean isSupport(AbstractMsgHis msgChatBean) {
        return msgChatBean != null && "TEXT".equals(msgChatBean.msgType);
    }

    @Override
    public int getViewType(AbstractMsgHis msgChatBean) {
        // Only a USER sender equal to the logged-in user goes right. A message with a null or
        // other fromType goes left even when its fromId matches.
        if (msgChatBean.fromType != null && msgChatBean.fromType.equalsIgnoreCase("USER")
                && msgChatBean.fromId == VPClient.getUserId()) {
            return R.layout.item_chat_text_right;
        }
        return R.layout.item_chat_text_left;
    }

    @Override
    public boolean isSupport(int viewType) {
        return viewType == R.layout.item_chat_text_left || viewType == R.layout.item_chat_text_right;
    }

    @Override
    public void onBindViewHolder(Context mContext, RecyclerView.ViewHolder holder, int position, AbstractMsgHis msgChatBean,
                                 IMsgTypeCallBack msgTypeCallBack) {
        this.mContext = mContext;
        initBaseInfo(holder, msgChatBean, position, msgTypeCallBack);
        initLayoutReadInfo(holder, msgChatBean);
        TextView textContent = (TextView) holder.itemView.findViewById(R.id.text_chat_item_content);
        initLongClickListener(mContext, "TEXT", VPClient.getUserId(), holder, textContent, position, msgChatBean, msgTypeCallBack);
        // RecyclerView reuses rows, so a click listener left from an earlier bound message is
        // cleared here. Only the long-click handler set above acts on the text.
        textContent.setOnClickListener(null);
        setContent(msgChatBean, textContent);
    }

    /** Shows the message's text with @names resolved and emoji drawn at the view's text size. */
    protected void setContent(AbstractMsgHis msgChatBean, TextView textContent) {
        if (textContent == null) {
            return;
        }
        // The @names are resolved first, on the plain string. The emoji are then built on that
        // result with the view's paint, so their size follows the text size.
        String text = VPClient.getInstance().getUserInfoManager().changeAtNameStr(msgChatBean.messageContent);
        // Null or empty text sets "" rather than leaving the text of the row's previous message.
        textContent.setText(StringUtils.isNullOrEmpty(text) ? "" : EmojiUtil.getEmojiText(text, textContent.getPaint()));
    }
}
