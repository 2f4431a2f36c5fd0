package com.dorlaria.msg;

import java.util.List;

/**
 * A receiver of the messages that {@link PushMessageDispatcher} broadcasts (fetched after a push, or shown
 * locally). It is called once per module type with that module's messages, or with ("", null) when there were
 * none.
 */
public interface IPushReceiver {

    /** Returns whether the receiver handled the messages. */
    boolean handlePushMsg(String moduleType, List msgList);
}
