package com.valvirex.module.call.data;

/**
 * What the call layer tells of an incoming call: the caller's uri, its peer type and call mode.
 */
public class CallInfo {
    private final String remoteURI;
    private final String peerType;
    private final String callMode;

    public CallInfo(String remoteURI, String peerType, String callMode) {
        this.remoteURI = remoteURI;
        this.peerType = peerType;
        this.callMode = callMode;
    }

    public String getRemoteURI() {
        return remoteURI;
    }

    public String getPeerType() {
        return peerType;
    }

    public String getCallMode() {
        return callMode;
    }

    @Override
    public String toString() {
        return "CallInfo{uri=" + remoteURI + ", peerType=" + peerType + ", callMode=" + callMode + "}";
    }
}
