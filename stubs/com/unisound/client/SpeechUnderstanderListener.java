// Plain stand-in for the Unisound speech SDK's SpeechUnderstanderListener (com.unisound.client), which can't be
// had here.
package com.unisound.client;

public interface SpeechUnderstanderListener {
    void onResult(int type, String jsonResult);

    void onEvent(int type, int timeMs);

    void onError(int type, String errorMsg);
}
