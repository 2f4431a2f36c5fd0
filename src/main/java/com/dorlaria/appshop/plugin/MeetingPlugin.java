/*
 * Lets the web page open meeting screens and join a meeting call. intoDetail opens the detail
 * screen and registers this plugin with MeetingManager for meeting-state callbacks. sendMeeting
 * opens the group picker with a fixed "REALTIME" type. intoMeeting places a call through the call
 * SDK singleton with the id and password, then opens the video screen. Call-state changes are
 * handed to MeetingCallStateChangeUtil. Disconnect and connected events are returned to the page
 * through the stored callback, which each execute replaces.
 */
package com.dorlaria.appshop.plugin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.valvirex.sdk.otf.NemoSDK;
import com.valvirex.sdk.otf.NemoSDKListener;
import com.valvirex.sdk.otf.VideoInfo;
import com.android.xiaoyu.nemointerface.NemoCallSDKListener;
import com.android.xiaoyu.nemointerface.NemoCallStateListerner;
import com.android.xiaoyu.util.MeetingManager;
import com.dorlaria.app.VPClient;
import com.dorlaria.meeting.activity.MeetingDetailActivity;
import com.dorlaria.meeting.activity.MeetingGroupActivity;
import com.dorlaria.meeting.activity.MeetingVideoActivity;
import com.dorlaria.meeting.util.MeetingCallStateChangeUtil;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动会议相关插件
 *
 */
public class MeetingPlugin extends CordovaPlugin implements NemoCallSDKListener, NemoCallStateListerner {


    /**
     * Matched case-insensitively in execute.
     */
    public static final String PLUGIN_ACTION_INTO_MEETING = "intoMeeting";
    public static final String PLUGIN_ACTION_MEETING_DETAIL = "intoDetail";
    public static final String PLUGIN_ACTION_SEND_MEETING = "sendMeeting";
    /**
     * Listener events reply through this field, so it must already be set by an execute call
     * before those events arrive.
     */
    CallbackContext callbackContext = null;

    @Override
    public boolean execute(final String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {
        try {
            this.callbackContext = callbackContext;//h5 回调函数
            if (action.equalsIgnoreCase(PLUGIN_ACTION_MEETING_DETAIL)) {// 去会议详情

                // With no argument, getJSONObject(0) throws and execute returns false. A missing
                // meetingId does nothing and still returns true, with no reply.
                JSONObject json = data.getJSONObject(0);
                if (json != null && json.has("meetingId")) {
                    json.getString("meetingId");
                    // getLong also accepts a numeric string, so "12345" becomes 12345.
                    long meetingId = json.getLong("meetingId");
                    toMeetingDetail(meetingId);
                }
            } else if (action.equalsIgnoreCase(PLUGIN_ACTION_SEND_MEETING)) {// 去创建会议选择会议
                // Meeting type is fixed; the page cannot choose it.
                sendMeeting("REALTIME");
            } else if (action.equalsIgnoreCase(PLUGIN_ACTION_INTO_MEETING)) {// 进入会议

                JSONObject json = data.getJSONObject(0);
                if (json != null && json.has("meetingId") && json.has("pwd")) {
                    long meetingId = json.getLong("meetingId");
                    String pwd = json.getString("pwd");
                    // Both are required: an id above 0 and a non-empty password. Otherwise nothing
                    // happens, execute returns true and no reply is sent.
                    if (meetingId > 0 && !TextUtils.isEmpty(pwd)) {
                        // The id goes to the SDK as a decimal string (12345 → "12345"); the call
                        // is placed before the video screen opens.
                        NemoSDK.getInstance().makeCall(meetingId + "", pwd);
                        enterMeeting(meetingId);
                    }
                }
            } else {
                return false;
            }
        } catch (JSONException ex) {
            return false;
        }

        return true;

    }


    private void enterMeeting(long meetingId) {
        if (meetingId > 0) {
            Intent intent = new Intent();
			intent.setClass(cordova.getActivity(), MeetingVideoActivity.class);
            // Reads the current user without a null check, so a logged-in user is a precondition.
            intent.putExtra("ownerName", VPClient.getInstance().getCurrentUser().userName);
            intent.putExtra("meetingId", meetingId);
            cordova.getActivity().startActivity(intent);
        }
    }

    private void toMeetingDetail(long meetingId) {
        if (meetingId > 0) {
        Intent intent = new Intent();
			intent.setClass(cordova.getActivity(), MeetingDetailActivity.class);
       // The detail screen gets meetingId as a String, while enterMeeting sends a long; each
       // receiver must read its matching type.
       intent.putExtra("meetingId", meetingId + "");
        intent.putExtra("ownerName", VPClient.getInstance().getCurrentUser().userName);
			cordova.getActivity().startActivity(intent);
        // Registers for meeting-state callbacks only on the detail path, and only after the
        // activity has been started.
        MeetingManager.meetingStateListner(this);

		}  
}

	private void sendMeeting(String meetingType) {
		Intent intent = new Intent();
		intent.setClass(cordova.getActivity(), MeetingGroupActivity.class);
		Bundle bundle = new Bundle();
		bundle.putLong("id", 100);
		bundle.putString("moduleType", "SINGLE");
		bundle.putString("meetingType", meetingType);
		intent.putExtras(bundle);
		cordova.getActivity().startActivity(intent);

	}


    //通话状态改变回调函数
    @Override
    public void onCallStateChange(NemoSDKListener.CallState state, String reason) {
        // State handling is delegated, with this plugin passed as the listener context.
        MeetingCallStateChangeUtil.handlerCallStateChange(state, reason, this);
    }

    /**
     * These SDK callbacks do nothing in this plugin.
     */
    @Override
    public void onCallFailed(int arg0) {

    }

    @Override
    public void onContentStateChanged(NemoSDKListener.ContentState arg0) {
    }

    //远端人数改变，执行此回调
    @Override
    public void onVideoDataSourceChange(List<VideoInfo> arg0) {
    }

    @Override
    public void onNewContentReceive(Bitmap arg0) {

    }

    @Override
    public void MeetingDiconnectBusy(NemoSDKListener.CallState mCallState, String reason) {
        // Busy and cancelled disconnects are both reported as OK with the reason text, so the page
        // must inspect the string to tell them from success.
        PluginResult result = new PluginResult(PluginResult.Status.OK, reason);
        callbackContext.sendPluginResult(result);
        callbackContext.success(reason);

    }

    @Override
    public void MeetingDiconnectCancel(NemoSDKListener.CallState mCallState, String reason) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, reason);
        callbackContext.sendPluginResult(result);
        callbackContext.success(reason);
    }

    @Override
    public void MeetingConnect() {

    }

    @Override
    public void MeetingConnectingSucces() {
        // On a successful connection the page receives this fixed message as an OK result.
        String message = "成功进入会议";
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        callbackContext.sendPluginResult(result);
        callbackContext.success(message);

    }
}
