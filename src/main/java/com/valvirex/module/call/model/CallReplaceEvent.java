package com.valvirex.module.call.model;

/**
 * The call layer's report that one call replaced another.
 */
public class CallReplaceEvent {
    public final int oldCallIndex;
    public final int newCallIndex;

    public CallReplaceEvent(int oldCallIndex, int newCallIndex) {
        this.oldCallIndex = oldCallIndex;
        this.newCallIndex = newCallIndex;
    }
}
