package com.dorlaria.utils;

import android.content.Context;

public class DimensionUtils {
    /** Converts density-independent pixels to pixels of the context's display, rounded. */
    public static int dip2Pixel(Context context, int dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }
}
