// Stand-in for the conferencing SDK's public API (com.valvirex.sdk.otf.OpenGLTextureView): a view that shows one
// video stream. Without the renderer, it keeps the stream's id and counts the renders asked for.
package com.valvirex.sdk.otf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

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
}
