package com.dorlaria.contact.event;

/**
 * EventBus event of the contacts module; {@link #type} says what changed (for example 4660: the friends changed,
 * 4675: the new-friend requests were looked at).
 */
public class ContactEvent {
    public final int type;

    public ContactEvent(int type) {
        this.type = type;
    }
}
