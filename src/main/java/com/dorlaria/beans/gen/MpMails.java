package com.dorlaria.beans.gen;

import java.io.Serializable;
import java.util.Date;

/**
 * A mail of the user's mailbox: sender, subject, body (HTML), when it arrived, and whether it was read ("Y").
 */
public class MpMails implements Serializable {
    private static final long serialVersionUID = 1L;

    public long mailId;
    public String fromName;
    public String mailSubject;
    public String mailBodyHtml;
    public Date receiveTime;
    public String isRead;

    public MpMails() {
    }
}
