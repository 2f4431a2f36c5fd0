package com.dorlaria.utils;

import android.content.Context;

public class DimensionUtils {
    /** Converts density-independent pixels to pixels of the context's display, rounded. */
    public static int dip2Pixel(Context context, int dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }

    /** The width of the context's display, in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
