/*
 * Renders call messages (msgType APC_PHONE_CALL). In single chats, a tap on the text calls the
 * other party back by voice or video. The class is its own ActionSheet listener. onBindViewHolder
 * stores the context and the bound message in fields, and showActionSheet uses that context to
 * open the sheet. onOtherButtonClick then reads the stored message to pick whom to call. These
 * fields hold whatever the latest bind wrote, so the sheet's choice acts on the message from the
 * most recent bind. The state icon on each row re-sends its message.
 */
package com.dorlaria.chat.msgtype;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.chat.keyboard.bean.ITBActivityInfo;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.itb.apptype.ITBAudioChatType;
import com.dorlaria.itb.apptype.ITBVideoChatType;
import com.dorlaria.utils.StringUtils;
import com.dorlaria.widget.ActionSheet;

/**
 * 回拨电话
 */

public class ChatPhoneCallView extends AbstractMsgChatItem implements ActionSheet.ActionSheetListener  {

    /**
     * Written on each bind and read by onOtherButtonClick to find the call partner. It is
     * protected so the response subclass can fill it as well.
     */
    protected AbstractMsgHis msgChatBean;

    @Override
    public boolean isSupport(int type) {
        if(type == R.layout.item_chat_phone_call_left || type == R.layout.item_chat_phone_call_right){
            return true;
        }
        return false;
    }

    @Override
    public boolean isSupport(AbstractMsgHis msgChatBean) {
        if(msgChatBean != null && !StringUtils.isNullOrEmpty(msgChatBean.msgType)){
            if(msgChatBean.msgType.equals("APC_PHONE_CALL")){
                return true;
            }

        }
        return false;
    }

    @Override
    public int getViewType(AbstractMsgHis msgChatBean) {
        // A row goes on the right only when fromType is USER (any case) and fromId equals the
        // current user's id; every other message goes on the left.
        if(msgChatBean.fromType != null && msgChatBean.fromType.equalsIgnoreCase("USER")
                && msgChatBean.fromId == VPClient.getUserId()){
            return R.layout.item_chat_phone_call_right;
        }else {
            return R.layout.item_chat_phone_call_left;
        }
    }

    @Override
    public void onBindViewHolder(Context mContext, RecyclerView.ViewHolder holder, int position, final AbstractMsgHis msgChatBean,final IMsgTypeCallBack msgTypeCallBack) {
        this.mContext = mContext;
        this.msgChatBean = msgChatBean;
        initBaseInfo(holder, msgChatBean, position, msgTypeCallBack);

        String strContent = msgChatBean.messageContent;
        // The content passes through changeAtNameStr before display. When the result is empty,
        // setText is skipped and the view keeps whatever text it had.
        strContent = VPClient.getInstance().getUserInfoManager().changeAtNameStr(strContent);

        TextView textContent = (TextView) holder.itemView.findViewById(R.id.text_chat_item_content);
        if(textContent != null && !TextUtils.isEmpty(strContent)){
            textContent.setText(strContent);
        }

        // Calling equalsIgnoreCase on the constant tolerates a null moduleType. Messages that are
        // not SINGLE get no tap handler.
        if("SINGLE".equalsIgnoreCase(msgChatBean.moduleType)){
            textContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showActionSheet();
                }
            });
        }

        // A tap on the state icon first notifies the callback, if one is set, and then re-sends
        // the message with its original clientId.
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


    protected void showActionSheet() {
        // The sheet needs a support FragmentManager, so it is built only when the bound context is
        // an AppCompatActivity. For any other context the tap does nothing.
        if(mContext instanceof AppCompatActivity){
            ActionSheet.createBuilder(mContext, ((AppCompatActivity)mContext).getSupportFragmentManager())
                    .setCancelButtonTitle(R.string.cancle)
                    .setOtherButtonTitles(mContext.getString(R.string.audio_chat),mContext.getString(R.string.video_chat))
                    .setCancelableOnTouchOutside(true)
                    .setListener(this).show();
        }
    }

    /**
     * The sheet needs no cleanup when it closes, whether or not it was cancelled.
     */
    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }

    /** 0 calls the other person back by voice, 1 by video, as the chat toolbar's call apps do. */
    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        // The audio type is assignable to the ITBVideoChatType variable, so both choices share the
        // setup below. Any index other than 0 falls to video.
        ITBVideoChatType call = index == 0 ? new ITBAudioChatType() : new ITBVideoChatType();
        // The partner is the opposite end of the message. If the current user (id 7) sent it to
        // toId 9, the call goes to 9. If user 9 sent it, fromId 9 is called.
        long other = msgChatBean.fromId == VPClient.getUserId() ? msgChatBean.toId : msgChatBean.fromId;
        call.setITBActivityInfo(new ITBActivityInfo(other, "SINGLE"));
        // Once the target is set, the chosen type starts the call with the stored context and a
        // null view.
        call.onClick(mContext, null);
    }
}
