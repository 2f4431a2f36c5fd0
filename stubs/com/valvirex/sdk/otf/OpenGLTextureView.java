// Stand-in for the conferencing SDK's public API (com.valvirex.sdk.otf.OpenGLTextureView): a view that shows one
// video stream. Without the renderer, it keeps the stream's id and counts the renders asked for; its picture
// (getBitmap) is the last frame of its stream that the native media layer holds, in grey, or none before a frame.
package com.valvirex.sdk.otf;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.TextureView;

import vulture.module.call.nativemedia.NativeDataSourceManager;

public class OpenGLTextureView extends TextureView {
    private String sourceID;
    private boolean content;
    private int renderCount;

    public OpenGLTextureView(Context context) {
        super(context);
    }

    public OpenGLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSourceID(String sourceID) {
        this.sourceID = sourceID;
    }

    public String getSourceID() {
        return sourceID;
    }

    public void setContent(boolean content) {
        this.content = content;
    }

    public boolean isContent() {
        return content;
    }

    public void requestRender() {
        renderCount++;
    }

    public int getRenderCount() {
        return renderCount;
    }

    /** The shown frame of the stream: its brightness as grey pixels, at the frame's size; null before a frame. */
    @Override
    public Bitmap getBitmap() {
        NativeDataSourceManager.Frame frame = sourceID == null ? null : NativeDataSourceManager.lastFrame(sourceID);
        if (frame == null || frame.width <= 0 || frame.height <= 0) {
            return null;
        }
        int[] pixels = new int[frame.width * frame.height];
        for (int i = 0; i < pixels.length; i++) {
            int y = i < frame.luma.length ? frame.luma[i] & 0xFF : 0; // black past a shorter frame's data
            pixels[i] = 0xFF000000 | (y << 16) | (y << 8) | y;
        }
        return Bitmap.createBitmap(pixels, frame.width, frame.height, Bitmap.Config.ARGB_8888);
    }
}
