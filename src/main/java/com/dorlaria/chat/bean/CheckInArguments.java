package com.dorlaria.chat.bean;

import java.io.Serializable;

/** The arguments of a check-in (sign-in) message: where, and from when to when ("yyyy-MM-dd HH:mm:ss"). */
public class CheckInArguments implements Serializable {
    private static final long serialVersionUID = 1L;

    public String addressName;
    public String signStart;
    public String signEnd;
}
