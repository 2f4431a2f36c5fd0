// Stand-in for the conferencing SDK's public API (com.valvirex.sdk.otf.VideoInfo): one participant's video in the
// call's layout.
package com.valvirex.sdk.otf;

public class VideoInfo {
    private final int participantId;
    private final String dataSourceID;
    private final String remoteName;
    private final boolean content;
    private final boolean audioMute;
    private final boolean videoMute;

    public VideoInfo(int participantId, String dataSourceID, String remoteName, boolean content, boolean audioMute, boolean videoMute) {
        this.participantId = participantId;
        this.dataSourceID = dataSourceID;
        this.remoteName = remoteName;
        this.content = content;
        this.audioMute = audioMute;
        this.videoMute = videoMute;
    }

    public int getParticipantId() {
        return participantId;
    }

    public String getDataSourceID() {
        return dataSourceID;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public boolean isContent() {
        return content;
    }

    public boolean isAudioMute() {
        return audioMute;
    }

    public boolean isVideoMute() {
        return videoMute;
    }
}
