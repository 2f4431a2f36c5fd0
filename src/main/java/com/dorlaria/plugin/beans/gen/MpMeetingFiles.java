package com.dorlaria.plugin.beans.gen;

import java.io.Serializable;

/**
 * A file of a meeting: its name, size, web path and the client id it was uploaded under.
 */
public class MpMeetingFiles implements Serializable {
    private static final long serialVersionUID = 1L;

    public long fileId;
    public long meetingId;
    public String fileName;
    public long fileSize;
    public String webPath;
    public String clientId;

    public MpMeetingFiles() {
    }
}
