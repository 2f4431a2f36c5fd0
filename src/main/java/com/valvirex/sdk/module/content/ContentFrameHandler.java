package com.valvirex.sdk.module.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.SparseArray;

/**
 * Joins the tiles of the latest content frame into one bitmap, and keeps the latest call
 * sessions (bus message 3080) the frames belong to.
 */
public class ContentFrameHandler {
    private ContentFrame frame;
    private Bitmap[][] tiles;
    private SparseArray frames;

    public synchronized void updateFrames(SparseArray frames) {
        this.frames = frames;
    }

    public synchronized void setBitmaps(ContentFrame frame, Bitmap[][] tiles) {
        this.frame = frame;
        this.tiles = tiles;
    }

    /** The tiles drawn row by row into one bitmap; null before any frame. */
    public synchronized Bitmap getBitmap() {
        if (tiles == null || tiles.length == 0 || tiles[0].length == 0) return null;
        int width = 0;
        for (Bitmap tile : tiles[0]) width += tile.getWidth();
        int height = 0;
        for (Bitmap[] row : tiles) height += row[0].getHeight();
        Bitmap joined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(joined);
        int top = 0;
        for (Bitmap[] row : tiles) {
            int left = 0;
            for (Bitmap tile : row) {
                canvas.drawBitmap(tile, left, top, null);
                left += tile.getWidth();
            }
            top += row[0].getHeight();
        }
        return joined;
    }
}
