/*
 * Holds one call's fixed identity (index, remote uri and direction) plus mutable fields that the
 * call layer's updates overwrite: mode, state, reason, meeting id, acceptance and the mute flags.
 * It does no checking of its own; every setter just stores its value.
 */
package com.valvirex.module.call.data;

/**
 * One call of the call layer: its index, the remote uri, its direction (0 outgoing, 1 incoming),
 * its mode and the state the call layer last reported.
 */
public class CallSession {
    public final int callIndex;
    /**
     * Fixed at construction; read directly or through isOutgoing.
     */
    public final int direction;
    private final String remoteUri;
    /**
     * Unlike remoteUri, the mode can change during the call through setCallMode.
     */
    private String callMode;
    /**
     * state, reason and meetingId stay null, and the three flags stay false, until they are set.
     */
    private String state;
    private String reason;
    private String meetingId;
    private boolean accepted;
    private boolean micMute;
    private boolean videoMute;

    public CallSession(int callIndex, String remoteUri, int direction, String callMode) {
        this.callIndex = callIndex;
        this.remoteUri = remoteUri;
        this.direction = direction;
        this.callMode = callMode;
    }

    public String remoteUri() {
        return remoteUri;
    }

    public String state() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String callMode() {
        return callMode;
    }

    public void setCallMode(String callMode) {
        this.callMode = callMode;
    }

    public String reason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String meetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public boolean isOutgoing() {
        // Any direction other than 0, not only 1, counts as not outgoing.
        return direction == 0;
    }

    public boolean isMicMute() {
        return micMute;
    }

    public void setMicMute(boolean micMute) {
        this.micMute = micMute;
    }

    public boolean isVideoMute() {
        return videoMute;
    }

    public void setVideoMute(boolean videoMute) {
        this.videoMute = videoMute;
    }

    @Override
    public String toString() {
        // Leaves out the accepted and mute flags.
        return "CallSession{index=" + callIndex + ", uri=" + remoteUri + ", direction=" + direction + ", mode=" + callMode
                + ", state=" + state + ", reason=" + reason + ", meetingId=" + meetingId + "}";
    }
}
