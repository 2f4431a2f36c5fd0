/*
 * Shows a text-input panel in the bottom toolbar and sends its trimmed text as an "SMS" chat
 * message. init inflates the panel and wires its exit and send buttons. onClick needs init to have
 * run; it swaps the panel into the toolbar and opens the keyboard. Sending goes through the
 * message listener and activity info held by the base type.
 */
package com.dorlaria.itb.apptype;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.chat.bean.ChatConfigParams;
import com.dorlaria.chat.keyboard.interfaces.IITBAppDetail;
import com.dorlaria.chat.keyboard.util.ITBUtils;
import com.dorlaria.utils.StringUtils;

import java.util.List;

/**
 * 底部工具栏功能菜单处理
 * SMS
 */

public class ITBSMSAppType extends ITBBaseAppType implements IITBAppDetail {

    EditText editSMS;
    View smsLayout;

    @Override
    public void init(Context context, List<ChatConfigParams> configParams) {
        this.configParams = configParams;
        // Inflated once per init with no parent. onClick reuses this same view, so text typed
        // earlier stays until a send clears it.
        smsLayout = LayoutInflater.from(context).inflate(R.layout.layout_itb_input_sms,null);
        smsLayout.findViewById(R.id.text_inputtoolbar_sms_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIITBActionClickListener != null) {
                    mIITBActionClickListener.resetLayout();
                }
            }
        });
        editSMS = (EditText) smsLayout.findViewById(R.id.edit_inputtoolbar_sms);
        smsLayout.findViewById(R.id.text_inputtoolbar_sms_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed, so input of only spaces counts as empty and sends nothing.
                String senderNo = editSMS.getEditableText().toString().trim();
                if(!StringUtils.isNullOrEmpty(senderNo)){
                    if(mITBActivityInfo != null && mIITBAddMsgListener != null){
                        //发送短信
                        mIITBAddMsgListener.sendMsgListener(mITBActivityInfo.getId(), VPClient.getUserId(), mITBActivityInfo.getModuleType(), "SMS", 0L, 7L, senderNo,
                                VPClient.getInstance().getApplicationContext().getResources().getString(R.string.input_display_sms));
                        // Cleared only after the send call. When the activity info or listener is
                        // missing, the text is kept.
                        editSMS.setText("");
                    }
                }
            }
        });
    }

    @Override
    public void onClick(Context mContext, View view) {
        this.mContext = mContext;
        // smsLayout is null until init runs, and in that case the click does nothing.
        if (mIITBActionClickListener != null && smsLayout != null) {
            mIITBActionClickListener.changeItbLayout(smsLayout, true);
            smsLayout.findViewById(R.id.edit_inputtoolbar_sms).requestFocus();
            ITBUtils.openSoftKeyboard(smsLayout.findViewById(R.id.edit_inputtoolbar_sms));
        }
    }

}
