/*
 * Renders user-registration chat messages as their own list row. isSupport(message) picks messages
 * by type, and getViewType and isSupport(int) tie that choice to the row layout id.
 * onBindViewHolder fills the row's time and text and makes the detail area open the registration
 * notice screen for the message's source id.
 */
package com.dorlaria.sie.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.chat.msgtype.AbstractMsgChatItem;
import com.dorlaria.utils.StringUtils;

public class ChatRegisterView extends AbstractMsgChatItem {

    @Override
    public boolean isSupport(AbstractMsgHis msgChatBean) {
        // A null message or an empty type is rejected before the comparison, so only USER_REGISTER
        // messages get this row.
        if(msgChatBean==null || StringUtils.isNullOrEmpty(msgChatBean.msgType)){
            return  false;
        }
        return msgChatBean.msgType.equals(LoginUtil.ChatMsgType_REGISTER_TYPE);
    }

    @Override
    public void onBindViewHolder(Context context, RecyclerView.ViewHolder viewHolder, int pos, final AbstractMsgHis msgChatBean, IMsgTypeCallBack callBack) {
        // Kept so the click listener can start the activity after binding has returned.
        mContext=context;
        TextView timeTv = (TextView) viewHolder.itemView.findViewById(R.id.text_chat_item_time);

        LinearLayout tv_user_detail = (LinearLayout) viewHolder.itemView.findViewById(R.id.tv_user_detail);
        TextView userinfo_tv = (TextView) viewHolder.itemView.findViewById(R.id.userinfo_tv);

        showDate(msgChatBean,timeTv);
        String text = msgChatBean.displayText;
        // The text is shown in every branch; only a registration message that has text gets a
        // click action.
        if(msgChatBean.msgType.equals(LoginUtil.ChatMsgType_REGISTER_TYPE)) {

            if (!TextUtils.isEmpty(text)) {
                userinfo_tv.setText(text);
                tv_user_detail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The intent is implicit and is resolved by the action string; when
                        // sourceId is empty the click does nothing.
                        if(!TextUtils.isEmpty(msgChatBean.sourceId)){
                            Intent intent=new Intent();
                            intent.setAction(LoginUtil.ACTION_REGISTER_NOTICE_INFO);
                            intent.putExtra("registerId",msgChatBean.sourceId);
                            mContext.startActivity(intent);
                        }
                    }
                });
            } else {
                userinfo_tv.setText(text);
                // Clearing the listener stops a recycled row from keeping the click action of an
                // earlier message.
                tv_user_detail.setOnClickListener(null);
            }
        }else{
            userinfo_tv.setText(text);
        }

    }

    /**
     * The layout id doubles as the view type, and isSupport(int) accepts that same id, so the two
     * must stay in step.
     */
    @Override
    public int getViewType(AbstractMsgHis msgChatBean) {
        return R.layout.activity_register_notice_item;
    }

    @Override
    public boolean isSupport(int viewType) {
        return viewType == R.layout.activity_register_notice_item;
    }


}
