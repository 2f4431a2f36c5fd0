/*
 * Wraps an inflated layout that holds a VideoCellView together with background images for one
 * remote video tile. The video calls are passed to that inner view. Each is guarded by a null
 * check, so when the layout lacks that id, setters do nothing and getters return false or 0.
 * setAudioMuteOrContentOrVideoMute switches the background to the audio-only image.
 */
package com.dorlaria.meeting.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvirex.sdk.otf.VideoInfo;
import com.dorlaria.R;

public class VideoCellTextureView extends FrameLayout {
    private VideoCellView mVideoCellView;
    private Context context;
    private ImageView remote_voiceImg_bg;
    private ImageView remote_img_bg;
    private LinearLayout remote_ll_bg;


    public VideoCellTextureView(Context context) {
        super(context);
        initLayout(context);
    }

    public VideoCellTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    private void initLayout(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.video_texture_view_layout, this);
        // The cast requires the layout's remote_video_view element to be a VideoCellView;
        // otherwise construction throws ClassCastException.
        mVideoCellView = (VideoCellView) findViewById(R.id.remote_video_view);
        remote_voiceImg_bg = (ImageView) findViewById(R.id.remote_voiceImg_bg);
        remote_img_bg = (ImageView) findViewById(R.id.remote_img_bg);
        remote_ll_bg = (LinearLayout) findViewById(R.id.remote_ll_bg);

    }

    public void requestRender() {
        if (mVideoCellView != null) {
            mVideoCellView.requestRender();
        }
    }

    public void setFullScreen(boolean full) {
        if (mVideoCellView != null) {
            mVideoCellView.setFullScreen(full);
        }
    }

    public boolean isFullScreen() {
        if (mVideoCellView != null) {
            return mVideoCellView.isFullScreen();
        }
        return false;
    }

    public void setParticipantId(int participantAddress) {
        if (mVideoCellView != null) {
            mVideoCellView.setParticipantId(participantAddress);
        }
    }

    /**
     * Returns 0, the same as an unset id on VideoCellView, when there is no inner view.
     */
    public int getParticipantId() {
        if (mVideoCellView != null) {
            return mVideoCellView.getParticipantId();
        }
        return 0;
    }

    public void setSourceID(String sourceID) {
        if (mVideoCellView != null) {
            mVideoCellView.setSourceID(sourceID);
        }
    }

    public void setContent(boolean isContent) {
        if (mVideoCellView != null) {
            mVideoCellView.setContent(isContent);
        }
    }

    /**
     * videoInfo must be non-null. Only the video-mute case is handled: it shows the background
     * container with the audio-only icon. When video is not muted, nothing here changes the views.
     */
    public void setAudioMuteOrContentOrVideoMute(VideoInfo videoInfo) {
        if (videoInfo.isVideoMute()){
            remote_ll_bg.setVisibility(VISIBLE);
            remote_img_bg.setBackgroundResource(R.drawable.ic_toolbar_audio_only_pressed);
        }
    }

}
