package com.dorlaria.beans;

import java.io.Serializable;

/**
 * What ShareManager hands ShareActivity to share (extra "share"): a titled link with a summary and a cover picture,
 * sent to the chosen contact as a WEB message (one entry of its responseContent, as ChatWebView shows it).
 */
public class ShareBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title;
    public String summary;
    public String link;
    public String cover;

    public ShareBean() {
    }

    public ShareBean(String title, String summary, String link, String cover) {
        this.title = title;
        this.summary = summary;
        this.link = link;
        this.cover = cover;
    }
}
