/*
 * Callbacks for a meeting's SDK events: call state changes with their reason, failure codes,
 * content state changes, each new list of video sources and each newly received content image.
 */
package com.android.xiaoyu.nemointerface;

import android.graphics.Bitmap;

import com.valvirex.sdk.otf.NemoSDKListener;
import com.valvirex.sdk.otf.VideoInfo;

import java.util.List;

/**
 * The meeting events that MeetingManager.meetingStateListner passes on from the SDK.
 */
public interface NemoCallSDKListener {
    void onCallStateChange(NemoSDKListener.CallState callState, String reason);

    void onCallFailed(int errorCode);

    void onContentStateChanged(NemoSDKListener.ContentState state);

    void onVideoDataSourceChange(List<VideoInfo> videoInfos);

    void onNewContentReceive(Bitmap bitmap);
}
