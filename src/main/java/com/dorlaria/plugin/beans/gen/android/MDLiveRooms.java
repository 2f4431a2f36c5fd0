package com.dorlaria.plugin.beans.gen.android;

import java.io.Serializable;
import java.util.Date;

/**
 * A live room of the live-stream service: its id, the login (account) that hosts it, its name and when it was
 * created. Rows of request 1041's lists.
 */
public class MDLiveRooms implements Serializable {
    private static final long serialVersionUID = 1L;

    private String liveId;
    private String login;
    private String name;
    private Date createdAt;

    public String getLiveId() {
        return liveId;
    }

    public String getLogin() {
        return login;
    }

    public String getName() {
        return name;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
