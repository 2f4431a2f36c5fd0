/*
 * Draws one emoji as a square image span, loading the drawable from its resource on first request
 * and reusing that instance afterward.
 */
package com.dorlaria.chat.keyboard.weight;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.style.DynamicDrawableSpan;

public class ITBEmojiSpan extends DynamicDrawableSpan {

    private final Context context;

    private final int resourceId;

    private final int size;

    private Drawable drawable;

    public ITBEmojiSpan(Context context, int resourceId, int size) {
        this.context = context;
        this.resourceId = resourceId;
        this.size = size;
    }

    @Override
    public Drawable getDrawable() {
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(context, resourceId);
            // Bounds are set once to size by size, which fixes the width the span reserves in the
            // text.
            drawable.setBounds(0, 0, size, size);
        }

        return drawable;
    }
}
