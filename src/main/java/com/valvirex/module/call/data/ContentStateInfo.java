package com.valvirex.module.call.data;

/**
 * The content-sharing state the call layer reports (e.g. "CONTENT_STATE_IDLE",
 * "CONTENT_STATE_RECEIVING").
 */
public class ContentStateInfo {
    private final String state;

    public ContentStateInfo(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    @Override
    public String toString() {
        return "ContentStateInfo{state=" + state + "}";
    }
}
