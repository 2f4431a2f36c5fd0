package com.dorlaria.request;

/**
 * Posted on the default EventBus when the backend answers request {@code what}; {@code response} is a
 * HashMap of the reply's keys, typed as the request's definition says.
 */
public class RequestCompleteEvent {
    public int what;
    public Object response;
}
