package com.dorlaria.file;

/**
 * An upload's news on the EventBus: {@code eventType} "com.sie.mp.file.upload.complete" when the file is on the
 * server, "com.sie.mp.file.upload.updateProgress" while it goes; the file's clientId and the source it was queued
 * for ({@code sourceCode}, e.g. "CHAT"), with the bytes sent so far of the total.
 */
public class UploadNotifyEvent {
    public static final String COMPLETE = "com.sie.mp.file.upload.complete";
    public static final String PROGRESS = "com.sie.mp.file.upload.updateProgress";

    public String eventType;
    public String sourceCode;
    public String clientId;
    public long uploadSize;
    public long totalSize;

    public UploadNotifyEvent(String eventType, String sourceCode, String clientId, long uploadSize, long totalSize) {
        this.eventType = eventType;
        this.sourceCode = sourceCode;
        this.clientId = clientId;
        this.uploadSize = uploadSize;
        this.totalSize = totalSize;
    }
}
