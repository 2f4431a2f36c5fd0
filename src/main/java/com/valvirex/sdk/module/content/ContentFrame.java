package com.valvirex.sdk.module.content;

/**
 * A shared-content frame: its timestamp and how many tiles (rows x columns) it comes in.
 */
public class ContentFrame {
    public final long timestamp;
    public final int rows;
    public final int columns;

    public ContentFrame(long timestamp, int rows, int columns) {
        this.timestamp = timestamp;
        this.rows = rows;
        this.columns = columns;
    }

    @Override
    public String toString() {
        return "ContentFrame{timestamp=" + timestamp + ", " + rows + "x" + columns + "}";
    }
}
