package com.valvirex.module.call.data;

/**
 * A call detail record the call layer reports when a call ends: its id and its content.
 */
public class CdrEvent {
    public final int id;
    public final String content;

    public CdrEvent(int id, String content) {
        this.id = id;
        this.content = content;
    }
}
