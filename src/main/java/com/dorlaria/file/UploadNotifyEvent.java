package com.dorlaria.file;

/**
 * Posted on the EventBus while a file uploads: {@link #EVENT_PROGRESS} after each block (uploadSize of
 * totalSize bytes are up), {@link #EVENT_COMPLETE} when the upload has ended (its record has the webPath only if
 * the server holds the whole file).
 */
public class UploadNotifyEvent {
    public static final String EVENT_PROGRESS = "com.sie.mp.file.upload.updateProgress";
    public static final String EVENT_COMPLETE = "com.sie.mp.file.upload.complete";

    public String eventType;
    public String clientId;
    public String sourceCode;
    public long uploadSize;
    public long totalSize;

    public UploadNotifyEvent(String eventType, String clientId, String sourceCode, long uploadSize, long totalSize) {
        this.eventType = eventType;
        this.clientId = clientId;
        this.sourceCode = sourceCode;
        this.uploadSize = uploadSize;
        this.totalSize = totalSize;
    }
}
