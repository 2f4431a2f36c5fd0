package com.dorlaria.agora;

/**
 * A user in a call, as the call screen's status list shows him: his id and whether his video and audio are off.
 */
public class UserData {
    private int userId;
    private boolean videoMute;
    private boolean audioMute;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setVideoMute(boolean videoMute) {
        this.videoMute = videoMute;
    }

    public boolean isAudioMute() {
        return audioMute;
    }

    public void setAudioMute(boolean audioMute) {
        this.audioMute = audioMute;
    }
}
