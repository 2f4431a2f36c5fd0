/*
 * Sends a gift into the current chat. For group chats, a click first checks that the group's
 * stored status is A; then it hands off to the select-contact manager's gift flow. The gift chosen
 * there returns with request code 6665. It is packed as JSON into a GIFT message and sent through
 * the base sendMsg.
 */
package com.dorlaria.itb.apptype;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.chat.keyboard.interfaces.IITBAppDetail;
import com.dorlaria.chat.util.DbOperationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ITBGiftAppType extends ITBBaseAppType implements IITBAppDetail {


    @Override
    public void onClick(Context context, View view) {
        //判断是否为群聊，群聊需为有效群成员才能发礼物
        if (mITBActivityInfo == null) return;
        // Only module type GROUP is checked against the local database. Any other module type,
        // including null, goes straight to the gift flow.
        if ("GROUP".equals(mITBActivityInfo.getModuleType())) {
            if ("A".equals(DbOperationUtils.getGroupsByGroupId(mITBActivityInfo.getId()).groupStatus)) {
                VPClient.getInstance().getSelectContactManager().sendGift(context, configParams, this.mITBActivityInfo);
            } else {
                Toast.makeText(context, R.string.toast_group_chat_isnot_member, Toast.LENGTH_SHORT).show();
            }
        } else {
            VPClient.getInstance().getSelectContactManager().sendGift(context, configParams, this.mITBActivityInfo);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6665 && resultCode == Activity.RESULT_OK && data != null) {
            // Missing extras fall back to 0 for the ids and null for the strings, so a result
            // without them still sends a gift with id 0.
            sendGift(data.getLongExtra("giftId", 0), data.getStringExtra("greeting"),
                    data.getLongExtra("targetId", 0), data.getStringExtra("targetName"));
        }

    }

    public void sendGift(long giftId, String greeting, long targetId, String targetName) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("giftId", giftId);
            jsonObject.put("greeting", greeting);
            jsonObject.put("targetId", targetId);
            jsonObject.put("targetName", targetName);
            String content = jsonObject.toString();
            String displayText = VPClient.getInstance().getApplicationContext().getResources().getString(R.string.input_display_gift);
            // Goes through sendMsg, so the gift is dropped silently when the chat info or the
            // listener is missing.
            sendMsg("GIFT", content, displayText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
