package com.dorlaria.request;

/**
 * Posted on the default EventBus when request {@code what} could not be answered (no network, HTTP error)
 * or was refused by the backend (errMsg: the server's message; no exception).
 */
public class RequestErrorEvent {
    public int what;
    public Exception exception;
    public String errMsg;
}
