/*
 * Sends lucky money into the current chat. A click applies the same group check as gifts (group
 * status A in the local database), then starts the select-contact manager's lucky money flow. The
 * result returns with request code 6666. It is posted through the listener overload that also
 * takes an id string.
 */
package com.dorlaria.itb.apptype;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.chat.keyboard.bean.ITBActivityInfo;
import com.dorlaria.chat.keyboard.interfaces.IITBAppDetail;
import com.dorlaria.chat.util.DbOperationUtils;
import com.dorlaria.lmgift.luckymoney.LuckyMoneySendActivity;

public class ITBLuckyMoneyAppType extends ITBBaseAppType implements IITBAppDetail {

    public static final String TAG = "ITBLuckyMoneyAppType";

    @Override
    public void onClick(Context context, View view) {
        //判断是否为群聊，群聊需为有效群成员才能发红包
        if (mITBActivityInfo == null) return;
        // Non-group chats skip the database lookup. A group whose stored status is not A only gets
        // the not-a-member toast.
        if ("GROUP".equals(mITBActivityInfo.getModuleType())) {
            if ("A".equals(DbOperationUtils.getGroupsByGroupId(mITBActivityInfo.getId()).groupStatus)) {
                VPClient.getInstance().getSelectContactManager().sendLuckyMoney(context, configParams, this.mITBActivityInfo);
            } else {
                Toast.makeText(context, R.string.toast_group_chat_isnot_member, Toast.LENGTH_SHORT).show();
            }
        } else {
            VPClient.getInstance().getSelectContactManager().sendLuckyMoney(context, configParams, this.mITBActivityInfo);
        }
    }

    /** A paid lucky money (6666: the order, the greeting) goes into the chat as a LUCKYMONEY message. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6666 && resultCode == Activity.RESULT_OK && data != null && mITBActivityInfo != null
                && mIITBAddMsgListener != null) {
            // The greeting is the message content, and the id is passed as a string, so a missing
            // id becomes "0". This class's onClick does not set mContext, so init must have
            // supplied it for the display text.
            mIITBAddMsgListener.sendMsgListener(mITBActivityInfo.getId(), VPClient.getUserId(),
                    mITBActivityInfo.getModuleType(), "LUCKYMONEY", 0, 3,
                    data.getStringExtra(LuckyMoneySendActivity.EXTRA_GREETING),
                    mContext.getString(R.string.input_display_luckymoney),
                    String.valueOf(data.getLongExtra(LuckyMoneySendActivity.EXTRA_LUCKY_MONEY_ID, 0)));
        }
    }

    @Override
    public void setITBActivityInfo(ITBActivityInfo mITBActivityInfo) {
        // Only delegates to the base setter, which stores the chat info.
        super.setITBActivityInfo(mITBActivityInfo);
    }
}
