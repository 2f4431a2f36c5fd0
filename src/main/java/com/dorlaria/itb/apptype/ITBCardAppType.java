/*
 * Sends a contact's card into the current chat. A click hands the config parameters and chat info
 * to the select-contact manager. The picked contact comes back through onActivityResult, which
 * builds a JSON card and passes it to the message listener as a CARD message.
 */
package com.dorlaria.itb.apptype;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.chat.keyboard.interfaces.IITBAppDetail;
import com.dorlaria.contact.beans.SelectedModel;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *     desc   : 名片挂件视图
 * </pre>
 */
public class ITBCardAppType extends ITBBaseAppType implements IITBAppDetail {


    @Override
    public void onClick(Context mContext, View view) {
        this.mContext = mContext;
        VPClient.getInstance().getSelectContactManager().sendCard(mContext, configParams, this.mITBActivityInfo);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 3001 with RESULT_OK. The data must hold a non-empty list under
        // "contact", and only its first entry is sent.
        if (requestCode == 3001 && resultCode == Activity.RESULT_OK) {
            List<SelectedModel> selectedModels = (List<SelectedModel>) data.getSerializableExtra("contact");
            SelectedModel selectedModel = selectedModels.get(0);
            sendCardMsg(selectedModel.getName(), selectedModel.getAvatar(), selectedModel.getContactId());
        }
    }

    /**
     * 发送名片消息
     *
     * @param name      名片name
     * @param avatarUrl 名片头像
     * @param contactId 名片id
     */
    private void sendCardMsg(String name, String avatarUrl, long contactId) {
        // Drops the card when the chat info or the listener is missing. A JSONException is printed
        // and no message goes out. The preview text comes from the input_display_card string.
        if (mITBActivityInfo != null && mIITBAddMsgListener != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("contactId", contactId);
                jsonObject.put("contactAvatar", avatarUrl);
                jsonObject.put("contactName", name);
                mIITBAddMsgListener.sendMsgListener(mITBActivityInfo.getId(), VPClient.getUserId(), mITBActivityInfo.getModuleType(), "CARD", 0, 3, jsonObject.toString(), VPClient.getInstance().getApplicationContext().getResources().getString(R.string.input_display_card));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
