/*
 * Renders contact-card messages. messageContent is JSON with a required contactId and an optional
 * contactName and contactAvatar. getViewType picks the left or right layout depending on whether
 * the message is the user's own, and isSupport(int) recognizes exactly those two layouts. Binding
 * first resets the avatar, name and listeners, then fills them from the JSON and wires the status
 * icon to resend. Only msgType CARD is claimed.
 */
package com.dorlaria.chat.msgtype;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  名片
 */
public class ChatCardView extends AbstractMsgChatItem {




    @Override
    public int getViewType(AbstractMsgHis msgChatBean) {
        if (msgChatBean.fromType == null || !msgChatBean.fromType.equalsIgnoreCase("USER")
                || (msgChatBean.fromId != VPClient.getUserId())) {
            return R.layout.item_chat_card_left;

        } else {
            return R.layout.item_chat_card_right;
        }
    }


    @Override
    public void onBindViewHolder(Context mContext, RecyclerView.ViewHolder holder, int position,
                                 final AbstractMsgHis msgChatBean, final IMsgTypeCallBack msgTypeCallBack) {
        this.mContext = mContext;

        initBaseInfo(holder, msgChatBean, position, msgTypeCallBack);
        initLayoutReadInfo(holder,msgChatBean);

        // Long press is attached to both the card avatar and the card name, so either one opens
        // the handler's menu.
        initLongClickListener(this.mContext, "CARD", VPClient.getUserId(), holder,
                holder.itemView.findViewById(R.id.img_msg_item_chat_card_avatar), position, msgChatBean, msgTypeCallBack);


        initLongClickListener(this.mContext, "CARD", VPClient.getUserId(), holder,
                holder.itemView.findViewById(R.id.tv_msg_item_chat_card_name), position, msgChatBean, msgTypeCallBack);



        //头像显示
        final ImageView iconView=(ImageView)   holder.itemView.findViewById(R.id.img_msg_item_chat_card_avatar);
        //名称显示
        TextView  nameTextView= (TextView)   holder.itemView.findViewById(R.id.tv_msg_item_chat_card_name);

        long contactId = 0;
        String contactName="";
        String contactavatar;

        // Reset before parsing, so a recycled holder shows the default avatar and no old listeners
        // if the JSON fails.
        Glide.clear(iconView);
        iconView.setImageResource(R.drawable.default_avatar);
        iconView.setOnClickListener(null);
        nameTextView.setText(contactName);
        nameTextView.setOnClickListener(null);

        try {
            JSONObject oj = new JSONObject(msgChatBean.messageContent);
            // getLong throws when contactId is missing or not numeric, which skips the rest of the
            // block. The card then keeps an empty name, the default avatar and no tap action.
            contactId =  oj.getLong("contactId");
            if( oj.has("contactName")){
                 contactName = (String)oj.get("contactName");
            }
            nameTextView.setText(contactName);

            if( oj.has("contactAvatar")){
               contactavatar = (String)oj.get("contactAvatar");
            }else{
              contactavatar = "";
            }




            //获取头像
            Glide.with(mContext).load(contactavatar).asBitmap().
                    placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).diskCacheStrategy(DiskCacheStrategy.RESULT).into(iconView);
            // Avatar and name both open the card's contact, not the message sender, using the
            // values read from the JSON.
            iconView.setOnClickListener(new CardOnclickListener(contactId,contactName,contactavatar));
            holder.itemView.findViewById(R.id.tv_msg_item_chat_card_name).setOnClickListener(new CardOnclickListener(contactId,contactName,contactavatar));

        } catch (JSONException e) {
            e.printStackTrace();

        }
        // A tap on the status icon notifies the callback and also resends directly through
        // VPIMClient with the same clientId.
        holder.itemView.findViewById(R.id.img_chat_item_state).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( msgTypeCallBack!=null){
                    msgTypeCallBack.onReSendClickListener(msgChatBean);
                }
                //重新发送
                VPIMClient.getInstance().getMsgRequestManager().sendMessage(msgChatBean, VPClient.getUserId(), msgChatBean.clientId);

            }
        });


    }

    /**
     * Captures the card's contact id, name and avatar at bind time; a tap opens user detail for
     * them using the outer mContext.
     */
    class CardOnclickListener implements View.OnClickListener{
        long contactId;
        String contactName;
        String contactAvatar;

        public CardOnclickListener(long contactId,String contactName,String  contactAvatar) {
             this.contactId =contactId;
             this.contactName = contactName;
             this.contactAvatar = contactAvatar;
        }

        @Override
        public void onClick(View view) {
            VPClient.getInstance().toUserDetailActivity(mContext, "targetUserId", contactId, "name", contactName, "avatar", contactAvatar);

        }
    }

    @Override
    public boolean isSupport(AbstractMsgHis msgChatBean) {
        if (msgChatBean == null || StringUtils.isNullOrEmpty(msgChatBean.msgType)) {
            return false;
        } else {

            return msgChatBean.msgType.equals("CARD");
        }
    }

    @Override
    public boolean isSupport(int viewType) {

        // Matches getViewType, so both the left and the right card layout are handled by this
        // renderer.
        return (viewType==R.layout.item_chat_card_left) || (viewType==R.layout.item_chat_card_right);
    }

}
