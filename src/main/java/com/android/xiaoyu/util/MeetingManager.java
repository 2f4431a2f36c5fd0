/*
 * Static helpers around the singleton video-call SDK. One sets it up with an application id, and
 * another installs an SDK listener that relays call-state, call-failure, content and video-source
 * events to the app's own listener interface. The SDK instance is fetched once when this class
 * loads and returned by the getter, while the two helpers call getInstance each time.
 */
package com.android.xiaoyu.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.valvirex.sdk.otf.NemoSDK;
import com.valvirex.sdk.otf.NemoSDKListener;
import com.valvirex.sdk.otf.Settings;
import com.valvirex.sdk.otf.VideoInfo;
import com.android.xiaoyu.nemointerface.NemoCallSDKListener;

import java.util.List;

public class MeetingManager {
    /**
     * Taken during class initialisation, so it holds whatever getInstance returns at the first use
     * of this class.
     */
    private static NemoSDK nemoSDK = NemoSDK.getInstance();

    public static NemoSDK getNemoSDKUtil(){
        return nemoSDK;
    }

    /**
     *  配置NemoSDK的key值
     *
     * **/
    public static void initNemoSDK(Context context){
        Settings settings = new Settings("YOUR_NEMO_SDK_APP_ID");
        NemoSDK.getInstance().init(context, settings);
    }

    /**
     *
     *   会议状态的监听
     *
     * **/
    public static void meetingStateListner(final NemoCallSDKListener listener){
        // Each call installs a new anonymous listener. The null checks let a null argument be
        // passed without errors, in which case each relayed event is dropped.
        NemoSDK.getInstance().setNemoSDKListener(new NemoSDKListener() {
            @Override
            public void onCallStateChange(CallState callState, String s) {
                if(listener != null){
                    listener.onCallStateChange(callState,s);
                }
            }

            @Override
            public void onCallFailed(int errorCode) {
                if(listener != null){
                    listener.onCallFailed(errorCode);
                }
            }

            @Override
            public void onContentStateChanged(ContentState state) {
                if(listener != null){
                    listener.onContentStateChanged(state);
                }
            }

            @Override
            public void onVideoDataSourceChange(List<VideoInfo> videoInfoList) {
                if(listener != null){
                    listener.onVideoDataSourceChange(videoInfoList);
                }
            }

            @Override
            public void onNewContentReceive(Bitmap bitmap) {
                if(listener != null){
                    listener.onNewContentReceive(bitmap);
                }
            }

            @Override
            public void onConfMgmtStateChanged(int i, String s, boolean b) {

            }

            @Override
            public void onRecordStatusNotification(int i, boolean b, String s) {

            }
        });
    }

}
