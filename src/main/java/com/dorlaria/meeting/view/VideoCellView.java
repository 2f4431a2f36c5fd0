/*
 * Adds plain per-tile state to the SDK's OpenGL texture view: a participant id, a full-screen
 * flag, and audio and video mute flags. None of these fields affect drawing here; they are only
 * stored and read back through the wrapper classes.
 */
package com.dorlaria.meeting.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valvirex.sdk.otf.OpenGLTextureView;

public class VideoCellView extends OpenGLTextureView {
    /**
     * Defaults to 0 until set, which callers cannot tell apart from a real id of 0.
     */
    private int participantId;
    private boolean isFullScreen=false;
    private boolean isAudioMute;
    private boolean isVideoMute;
    private ImageView img;
    private Context context;

    public VideoCellView(Context context) {
        super(context);
        // Only this constructor stores the context; the XML constructor leaves it null.
        this.context = context;
    }

    public VideoCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    public void setParticipantId(int participantId) {
        this.participantId = participantId;
    }

    public int getParticipantId() {
        return participantId;
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        isFullScreen = fullScreen;
    }


    public boolean isAudioMute() {
        return isAudioMute;
    }

    public void setAudioMute(boolean audioMute) {
        isAudioMute = audioMute;
    }

    public boolean isVideoMute() {
        return isVideoMute;
    }

    public void setVideoMute(boolean videoMute) {
        isVideoMute = videoMute;
    }
}
