/*
 * Immutable snapshot of one layout slot, filled once through the constructor and read through
 * getters; nothing in it changes after creation.
 */
package com.valvirex.module.call.data;

/**
 * One participant's place in the call layer's layout: who it is, its stream and its video state
 * (e.g. "kLayoutStateObserving").
 */
public class SDKLayoutInfo {
    private final int participantId;
    private final String dataSourceId;
    private final String remoteName;
    /**
     * Kept as the raw state text, so callers must compare it with equals against the exact string,
     * such as the one in the class comment.
     */
    private final String layoutVideoState;
    private final boolean content;
    private final boolean audioMute;
    private final boolean videoMute;

    /**
     * Arguments are positional and the last three are all booleans, so swapping content, audioMute
     * and videoMute still compiles.
     */
    public SDKLayoutInfo(int participantId, String dataSourceId, String remoteName, String layoutVideoState,
                         boolean content, boolean audioMute, boolean videoMute) {
        this.participantId = participantId;
        this.dataSourceId = dataSourceId;
        this.remoteName = remoteName;
        this.layoutVideoState = layoutVideoState;
        this.content = content;
        this.audioMute = audioMute;
        this.videoMute = videoMute;
    }

    public int getParticipantId() {
        return participantId;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public String getLayoutVideoState() {
        return layoutVideoState;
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

    @Override
    public String toString() {
        // Leaves out content and both mute flags, so two infos that print the same may still
        // differ in those.
        return "SDKLayoutInfo{" + participantId + ", " + dataSourceId + ", " + remoteName + ", " + layoutVideoState + "}";
    }
}
