// Stand-in for the conferencing SDK's public API (com.valvirex.sdk.otf.NemoSDKListener): what the SDK tells the app.
package com.valvirex.sdk.otf;

import android.graphics.Bitmap;

import java.util.List;

public interface NemoSDKListener {
    enum CallState {
        CONNECTING, CONNECTED, DISCONNECTED
    }

    enum ContentState {
        ON_START, ON_STOP
    }

    void onCallStateChange(CallState callState, String reason);

    void onCallFailed(int errorCode);

    void onContentStateChanged(ContentState state);

    void onVideoDataSourceChange(List<VideoInfo> videoInfos);

    void onNewContentReceive(Bitmap bitmap);

    void onConfMgmtStateChanged(int callIndex, String operation, boolean chairmanMode);

    void onRecordStatusNotification(int callIndex, boolean isStart, String displayName);
}
