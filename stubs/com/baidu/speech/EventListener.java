// Plain stand-in for the Baidu speech SDK's EventListener (com.baidu.speech), which can't be had here.
// The app's callback for the events of a recognizer (asr.partial, asr.finish, ...), on the main thread.
package com.baidu.speech;

public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
