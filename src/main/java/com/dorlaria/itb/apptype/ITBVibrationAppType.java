/*
 * Sends a "VIBRATION" chat message with empty content and a display string from resources when its
 * toolbar entry is clicked. It keeps its own context, listener and activity info instead of
 * sharing base state. init stores the context and must run before onClick, because onClick reads
 * that stored context, not its argument.
 */
package com.dorlaria.itb.apptype;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.chat.bean.ChatConfigParams;
import com.dorlaria.chat.interfaces.IITBActionClickListener;
import com.dorlaria.chat.interfaces.IITBAddMsgListener;
import com.dorlaria.chat.keyboard.bean.ITBActivityInfo;
import com.dorlaria.chat.keyboard.interfaces.IITBAppDetail;

import java.util.List;

public class ITBVibrationAppType implements IITBAppDetail{
    Context mContext;
    IITBAddMsgListener mIITBAddMsgListener;
    ITBActivityInfo mITBActivityInfo;

    @Override
    public void onClick(Context mContext, View view) {
        // Nothing is sent unless both setITBActivityInfo and sendMsgListener have supplied
        // non-null values.
        if(mITBActivityInfo != null && mIITBAddMsgListener != null)
            mIITBAddMsgListener.sendMsgListener(mITBActivityInfo.getId(), VPClient.getUserId(), mITBActivityInfo.getModuleType(), "VIBRATION", 0L, 3L,"",
                    mContext.getResources().getString(R.string.input_display_vibration));
    }

    @Override
    public void init(Context context,List<ChatConfigParams> configParams) {
        this.mContext = context;
    }

    /**
     * The action-click listener is not kept, because this type never swaps the toolbar layout.
     */
    @Override
    public void setIITBActionClickListener(IITBActionClickListener mIITBActionClickListener) {

    }

    @Override
    public void sendMsgListener(IITBAddMsgListener mIITBAddMsgListener) {
        this.mIITBAddMsgListener = mIITBAddMsgListener;
    }

    @Override
    public void setITBActivityInfo(ITBActivityInfo mITBActivityInfo) {
        this.mITBActivityInfo = mITBActivityInfo;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
