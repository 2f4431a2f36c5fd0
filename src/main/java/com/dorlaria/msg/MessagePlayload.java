package com.dorlaria.msg;

/**
 * The payload of a push message, as handed to {@link PushMessageDispatcher#onReceiveMessage}. The dispatcher does
 * not read it: a push only starts a message sync, so the callers pass null.
 */
public class MessagePlayload {
}
