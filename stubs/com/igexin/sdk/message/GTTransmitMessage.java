// Plain stand-in for the Getui push SDK's GTTransmitMessage (com.igexin.sdk.message), which can't be
// had here: a pass-through message with its raw payload.
package com.igexin.sdk.message;

public class GTTransmitMessage {
    private final byte[] payload;

    public GTTransmitMessage(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
