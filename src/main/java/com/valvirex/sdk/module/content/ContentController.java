package com.valvirex.sdk.module.content;

import android.graphics.Bitmap;

import com.valvirex.module.call.data.ContentStateInfo;

/**
 * Follows the content-sharing state of a call: when sharing stops, the listener clears what it
 * shows; frames that arrive while receiving are handed to it with the current timestamp.
 */
public class ContentController {
    private final Listener listener;
    private long timestamp;
    private String state = "CONTENT_STATE_IDLE";

    public ContentController(Listener listener) {
        this.listener = listener;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void onContentStateChanged(ContentStateInfo info) {
        state = info.getState();
        if ("CONTENT_STATE_IDLE".equals(state)) {
            listener.onContentCleared();
        }
    }

    /** Tiles of a shared frame, handed on only while content is received. */
    public void onContentTiles(Bitmap[][] tiles) {
        if ("CONTENT_STATE_RECEIVING".equals(state) && tiles != null && tiles.length > 0) {
            listener.onContentBitmapReady(new ContentFrame(timestamp, tiles.length, tiles[0].length), tiles);
        }
    }

    public interface Listener {
        void onContentBitmapReady(ContentFrame contentFrame, Bitmap[][] bitmaps);

        void onContentCleared();
    }
}
