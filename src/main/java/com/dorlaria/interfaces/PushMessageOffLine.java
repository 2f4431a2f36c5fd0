package com.dorlaria.interfaces;

/**
 * Implemented by an Application that wants the pushed messages that arrive while the client is not set up (the app
 * was not started; the push service runs alone).
 */
public interface PushMessageOffLine {
    /** {@code content}: the push payload as received (JSON text). */
    void hasNewMessage(String content);
}
