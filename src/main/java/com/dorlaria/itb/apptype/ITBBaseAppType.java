/*
 * Holds the state shared by the chat input-panel actions: the context, config parameters, message
 * listener, click listener and the current chat's activity info, each stored by init or its
 * setter. Subclasses override onClick to start their own flow and onActivityResult to turn the
 * returned data into a message. sendMsg forwards a typed message for the current chat and the
 * current client user to the message listener.
 */
package com.dorlaria.itb.apptype;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dorlaria.app.VPClient;
import com.dorlaria.chat.bean.ChatConfigParams;
import com.dorlaria.chat.interfaces.IITBActionClickListener;
import com.dorlaria.chat.interfaces.IITBAddMsgListener;
import com.dorlaria.chat.keyboard.bean.ITBActivityInfo;
import com.dorlaria.chat.keyboard.interfaces.IITBAppDetail;

import java.util.List;

public class ITBBaseAppType implements IITBAppDetail {
    protected Context mContext;
    IITBAddMsgListener mIITBAddMsgListener;
    IITBActionClickListener mIITBActionClickListener;
    ITBActivityInfo mITBActivityInfo;
    List<ChatConfigParams> configParams;

    @Override
    public void onClick(Context context, View view) {
        this.mContext = context;
    }

    @Override
    public void init(Context context, List<ChatConfigParams> configParams) {
        this.mContext = context;
        this.configParams = configParams;
    }

    @Override
    public void sendMsgListener(IITBAddMsgListener listener) {
        this.mIITBAddMsgListener = listener;
    }

    @Override
    public void setIITBActionClickListener(IITBActionClickListener listener) {
        this.mIITBActionClickListener = listener;
    }

    @Override
    public void setITBActivityInfo(ITBActivityInfo info) {
        this.mITBActivityInfo = info;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Sends nothing unless setITBActivityInfo and sendMsgListener have both supplied non-null
     * values. The chat id and module type come from the activity info, and the sender is
     * VPClient's current user id.
     */
    public void sendMsg(String type, String content, String dispayText) {
        if (mITBActivityInfo != null) {
            if (mIITBAddMsgListener != null) {
                mIITBAddMsgListener.sendMsgListener(mITBActivityInfo.getId(), VPClient.getUserId(),
                        mITBActivityInfo.getModuleType(), type, 0, 3, content, dispayText);
            }
        }
    }
}
