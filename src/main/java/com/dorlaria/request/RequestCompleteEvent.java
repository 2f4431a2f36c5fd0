package com.dorlaria.request;

import org.json.JSONObject;

/**
 * Posted on the default EventBus when the backend answers request {@code what}; {@code response} is a
 * HashMap of the reply's keys, typed as the request's definition says; {@code request} is the body it was sent with.
 */
public class RequestCompleteEvent {
    public int what;
    public Object response;
    public JSONObject request;
}
