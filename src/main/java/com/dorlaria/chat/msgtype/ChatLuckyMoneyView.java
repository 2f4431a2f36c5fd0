/*
 * Renders a lucky-money message as a card and routes taps to the claim or detail screen. The two
 * isSupport overloads and getViewType match "LUCKYMONEY" messages and pick the right-hand layout
 * for the current user's own messages. onBindViewHolder builds one debounced click listener and
 * gives it to the card container and its three child views through initViewsAndBindData. That
 * listener calls getLuckyMoney, which checks the network and then chooses the target screen. The
 * state icon resends the message.
 */
package com.dorlaria.chat.msgtype;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.interfaces.IMsgTypeCallBack;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.lmgift.utils.DataUtils;
import com.dorlaria.utils.ClickControl;
import com.dorlaria.utils.IntentManager;
import com.dorlaria.utils.NetworkUtils;
import com.dorlaria.utils.StringUtils;

public class ChatLuckyMoneyView extends AbstractMsgChatItem {

    @Override
    public boolean isSupport(int itemViewType) {
        return itemViewType == R.layout.item_chat_luckymoney_left || itemViewType == R.layout.item_chat_luckymoney_right;
    }

    @Override
    public boolean isSupport(AbstractMsgHis bean) {
        if (bean == null || StringUtils.isNullOrEmpty(bean.msgType)) {
            return false;
        } else {
            // Matching is case-sensitive against "LUCKYMONEY"; a null bean or empty type is
            // unsupported.
            return bean.msgType.equals("LUCKYMONEY");
        }
    }

    @Override
    public int getViewType(AbstractMsgHis bean) {
        // Same sender test as the location item: "USER" in any case plus a fromId equal to the
        // current user.
        if (bean.fromType != null && bean.fromType.equalsIgnoreCase("USER") && bean.fromId == VPClient.getUserId()) {
            return R.layout.item_chat_luckymoney_right;
        }
        return R.layout.item_chat_luckymoney_left;
    }

    @Override
    public void onBindViewHolder(Context mContext, RecyclerView.ViewHolder holder, final int position, final AbstractMsgHis bean, final IMsgTypeCallBack msgTypeCallBack) {
        this.mContext = mContext;
        initBaseInfo(holder, bean, position, msgTypeCallBack);
        // The debounce uses the shared ClickControl flag. The first tap clears it, and a Handler
        // re-enables it 300 ms later, so taps at 0 ms and 100 ms open only one screen, while a tap
        // at 350 ms is accepted.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (ClickControl.getInstance().isClickable()) {
                    ClickControl.getInstance().setClickable(false);
                    getLuckyMoney(bean);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            ClickControl.getInstance().setClickable(true);
                        }
                    }, 300);
                }
            }
        };
        // One listener instance is shared by the leave-message text, the image, the "check" text
        // and the container, so tapping any of them behaves the same.
        initViewsAndBindData(holder.itemView, bean.messageContent, onClickListener);
        ((RelativeLayout) holder.itemView.findViewById(R.id.relative_lucky_money_container)).setOnClickListener(onClickListener);
        holder.itemView.findViewById(R.id.img_chat_item_state).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (msgTypeCallBack != null) {
                    msgTypeCallBack.onReSendClickListener(bean);
                }
                // The resend goes back through the IM request manager with the current user id and
                // the message's own client id, after the callback has been told.
                VPIMClient.getInstance().getMsgRequestManager().sendMessage(bean, VPClient.getUserId(), bean.clientId);
            }
        });
    }

    /**
     * The raw messageContent is shown as the leave message; an empty content leaves the previous
     * text in place.
     */
    public void initViewsAndBindData(View lucky_money_ll_container, String messageContent, View.OnClickListener onClickListener) {
        TextView txt_leave_msg = (TextView) lucky_money_ll_container.findViewById(R.id.txt_leave_msg);
        txt_leave_msg.setOnClickListener(onClickListener);
        ImageView img_lucky_money = (ImageView) lucky_money_ll_container.findViewById(R.id.img_lucky_money);
        img_lucky_money.setOnClickListener(onClickListener);
        TextView txt_check_lm = (TextView) lucky_money_ll_container.findViewById(R.id.txt_check_lm);
        txt_check_lm.setOnClickListener(onClickListener);

        if (!TextUtils.isEmpty(messageContent)) {
            try {
                txt_leave_msg.setText(messageContent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The network check comes first and returns after a toast. sourceId must parse as a long; for
     * example, "abc" throws NumberFormatException and is reported in a toast with the exception
     * message.
     */
    public void getLuckyMoney(AbstractMsgHis bean) {
        if (!NetworkUtils.checkNet(VPClient.getInstance().getApplicationContext())) {
            Toast.makeText(mContext, VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            long _id = Long.parseLong(bean.sourceId);
            String name = DataUtils.getNameById(bean.fromId);
            // Only a single-chat packet sent by the current user goes straight to the detail
            // screen; group packets and packets from others go to the claim screen, with the
            // module type and the sender's name.
            if ((bean.fromId == VPClient.getUserId() && "SINGLE".equals(bean.moduleType))) {
                //我发送的单聊红包 直接走红包详情页
                IntentManager.LuckyMoneyManager.intentToLuckyMoneyDetailActivity(mContext, _id, bean.fromId, bean.messageContent);
            } else {
                IntentManager.LuckyMoneyManager.intentToLuckyMoneyGetActivity(mContext, _id, bean.moduleType, name, bean.messageContent, bean.fromId);
            }
        } catch (Exception e) {
            Toast.makeText(mContext, "解析异常:" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
