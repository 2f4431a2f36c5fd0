package com.dorlaria.chat.keyboard.interfaces;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dorlaria.chat.bean.ChatConfigParams;
import com.dorlaria.chat.interfaces.IITBActionClickListener;
import com.dorlaria.chat.interfaces.IITBAddMsgListener;
import com.dorlaria.chat.keyboard.bean.ITBActivityInfo;

import java.util.List;

/**
 * An app of the chat screen's toolbar panel (res/xml/itb_app_type.xml), built with its no-argument constructor:
 * {@link #init} with its configured parameters, then its listeners and the conversation; {@link #onClick} when the
 * user taps it; the chat screen's activity results are forwarded to it.
 */
public interface IITBAppDetail {
    void onClick(Context context, View view);

    void init(Context context, List<ChatConfigParams> configParams);

    void sendMsgListener(IITBAddMsgListener listener);

    void setIITBActionClickListener(IITBActionClickListener listener);

    void setITBActivityInfo(ITBActivityInfo info);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
