package com.dorlaria.chat.bean;

/**
 * Posted on the EventBus when the user logs out, before the session is cleared.
 */
public class LogoutEvent {
    public LogoutEvent() {
    }
}
