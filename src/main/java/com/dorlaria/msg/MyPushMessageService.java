/*
 * Receives Getui callbacks: pass-through payloads, the client ID, and several events left empty. A
 * payload is read as JSON. A clean-data command clears the local data for the given user, and a
 * read-receipt command notifies ReadMsgManager; both stop there. Every other payload, including
 * one that is not valid JSON or lacks required fields, goes to onMessage. That hands it to the
 * application when no client instance exists, or otherwise tells the IM push dispatcher to act.
 */
package com.dorlaria.msg;

import android.content.Context;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.dorlaria.app.VPClient;
import com.dorlaria.chat.manager.ReadMsgManager;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.interfaces.PushMessageOffLine;
import com.dorlaria.utils.ClearDataUtils;
import com.dorlaria.utils.LogUtils;
import com.dorlaria.utils.SharedPreferencesUtils;
import com.dorlaria.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushMessageService extends GTIntentService {
    public static final String PUSH_CLIENT_ID = "pushClientId";


    @Override
    public void onReceiveServicePid(Context context, int pid) {

    }

    /**
     * 透传消息
     *
     * @param context
     * @param gtTransmitMessage
     */
    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage gtTransmitMessage) {
        byte[] payload = gtTransmitMessage.getPayload();
        // A null payload is logged as an empty string; only a non-null payload is processed
        // further.
        LogUtils.e("tag", "---getuiPush:" + new String(payload != null ? payload : new byte[0]) + "");
        if(payload != null){
            String json = new String(payload);
            JSONObject js = null;
            try {
                js = new JSONObject(json);
                if("CLEAN".equalsIgnoreCase(js.optString("actionId")) && "CLEAN_DATA".equalsIgnoreCase(js.optString("actionCategory"))){
                    // getJSONObject and getLong throw when actionData or userId is missing; the
                    // exception is caught below and the payload then falls through to onMessage.
                    JSONObject data = js.getJSONObject("actionData");
                    //清理数据
                    ClearDataUtils.clearData(this, data.getLong("userId"));
                    return ;
                } else if("MSG".equalsIgnoreCase(js.optString("actionId")) && "receipt".equalsIgnoreCase(js.optString("actionCategory"))){
                    //已读回执
                    ReadMsgManager.getInstance().onReceiveMessage();
                    return ;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached for any payload that is not one of the two commands, e.g.
            // {"actionId":"MSG","actionCategory":"chat"}.
            onMessage(context, json);
        }
    }

    /**
     * clientId
     *
     * @param context
     * @param clientId
     */
    @Override
    public void onReceiveClientId(Context context, final String clientId) {
        LogUtils.e("tag", "-----------------------------------clientId:" + clientId + "-----------------------------------");
        // The client ID is saved whenever it is non-empty, whether or not a user is logged in.
        if (!StringUtils.isNullOrEmpty(clientId) &&  VPClient.getInstance().getApplicationContext() != null) {
            SharedPreferencesUtils.setString(PUSH_CLIENT_ID, clientId);
        }
        if (VPClient.getInstance().getCurrentUser() != null) {
            if (!StringUtils.isNullOrEmpty(clientId)) {
                // Request 48 is sent only when a user is logged in, pairing the current user ID
                // with the new client ID as pushChannelId.
                VPClient.sendRequest(48,
                        new Object[]{"userId", VPClient.getUserId(), "pushChannelId", clientId});
            }
        }
    }

    private void onMessage(final Context context, String content) {
        // Both branches test the same instance, so at most one of them runs for a given message.
        if(VPClient.getInstance() == null && getApplication() instanceof PushMessageOffLine){
            //如果没有启动app的话，会回调此方法
            ((PushMessageOffLine)getApplication()).hasNewMessage(content);
        }

        if(VPClient.getInstance() != null){
            // The dispatcher receives null, not the content; the payload text itself is used only
            // by the offline branch above.
            VPIMClient.getInstance().getPushMessageDispatcher().onReceiveMessage(null);
        }
    }

    /**
     * cid 离线上线通知
     *
     * @param context
     * @param b
     */
    @Override
    public void onReceiveOnlineState(Context context, boolean b) {

    }

    /**
     * 各种事件处理回执
     *
     * @param context
     * @param gtCmdMessage
     */
    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage gtCmdMessage) {

    }

    /**
     * 通知到达，只有个推通道下发的通知会回调此方法
     *
     * @param context
     * @param msg
     */
    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {

    }

    /**
     * 通知点击，只有个推通道下发的通知会回调此方法
     *
     * @param context
     * @param msg
     */
    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {

    }
}
