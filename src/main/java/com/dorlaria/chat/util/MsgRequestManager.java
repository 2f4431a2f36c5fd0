package com.dorlaria.chat.util;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.bean.MsgCallBackEvent;
import com.dorlaria.chat.manager.ReadMsgManager;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.db.DBSyncHandler;
import com.dorlaria.request.RequestUtils;
import com.dorlaria.request.UrlConstants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Sends the user's messages to the backend: POST {@value #SEND_MESSAGE_PATH} with
 * {@code {"userId": <sender>, "message": <the message bean>}}, answered by
 * {@code {"errCode":"S", "msgId":..., "msgStamp":..., "sendDate":"yyyy-MM-dd HH:mm:ss"}} or {@code {"errCode":"E",
 * "errMsg":...}}. The message is PENDING while it is on its way; the answer makes it NORMAL (with the server's
 * id, stamp and date) or ERROR. It is then stored and its conversation updated; a send that fails is also posted
 * on the EventBus as a MsgCallBackEvent "E" with the caller's tag.
 */
public class MsgRequestManager {
    private static final String TAG = "MsgRequestManager";
    public static final String SEND_MESSAGE_PATH = "com.dorlaria.msg.svr.sendMessage.biz.ext";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();

    /**
     * @param tag the caller's mark for this send (the message's clientId, or another mark of the caller)
     */
    public void sendMessage(final AbstractMsgHis msg, long userId, final String tag) {
        if (msg == null) {
            return;
        }
        msg.sendState = "PENDING";
        VPIMClient.getInstance().addPendingMsg(msg.clientId);
        JSONObject body = new JSONObject();
        try {
            body.put("userId", userId);
            body.put("message", new JSONObject(gson.toJson(msg)));
        } catch (JSONException e) {
            Log.e(TAG, "sendMessage " + tag, e);
            onSendResult(msg, false);
            return;
        }
        RequestUtils.rest(UrlConstants.MP_HOST + SEND_MESSAGE_PATH, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                boolean sent = "S".equalsIgnoreCase(response.optString("errCode"));
                if (sent) {
                    msg.msgId = response.optLong("msgId", msg.msgId);
                    msg.msgStamp = response.optLong("msgStamp", msg.msgStamp);
                    // fields the server gives the stored message (a gift's attribute1 and tagId)
                    msg.attribute1 = response.optString("attribute1", msg.attribute1);
                    msg.tagId = response.optString("tagId", msg.tagId);
                    String sendDate = response.optString("sendDate", "");
                    if (sendDate.length() > 0) {
                        try {
                            msg.sendDate = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(sendDate);
                        } catch (ParseException e) {
                            Log.w(TAG, "sendDate " + sendDate, e);
                        }
                    }
                } else {
                    Log.w(TAG, "message " + tag + " refused: " + response.optString("errMsg"));
                }
                onSendResult(msg, sent);
                if (!sent) {
                    EventBus.getDefault().post(new MsgCallBackEvent("E", tag, msg.sendState, msg));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "message " + tag + " not sent", error);
                onSendResult(msg, false);
                EventBus.getDefault().post(new MsgCallBackEvent("E", tag, msg.sendState, msg));
            }
        });
    }

    private void onSendResult(AbstractMsgHis msg, boolean sent) {
        msg.sendState = sent ? "NORMAL" : "ERROR";
        VPIMClient.getInstance().removePendingMsg(msg.clientId);
        if (sent && "SINGLE".equalsIgnoreCase(msg.moduleType)) {
            // the peer's read receipts are asked for the conversations with own messages newer than the last
            ReadMsgManager.getInstance().updateConversionIds(msg.toId, msg.msgStamp);
        }
        DBSyncHandler.push(DBSyncHandler.SAVE, msg);
        VPIMClient.getInstance().getConversationManager().updateConversionDate(msg);
    }
}
