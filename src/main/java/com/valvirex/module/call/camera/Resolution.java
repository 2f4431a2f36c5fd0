package com.valvirex.module.call.camera;

import android.hardware.Camera;

import java.util.List;

/**
 * A capture size, and the choice of a size among those a camera supports.
 */
class Resolution {
    static final Resolution RESOLUTION_720P = new Resolution(1280, 720);

    final int width;
    final int height;

    Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** True when the camera supports exactly width x height. */
    static boolean hasMatchedSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null) return false;
        for (Camera.Size size : sizes) {
            if (size.width == width && size.height == height) {
                return true;
            }
        }
        return false;
    }

    /**
     * The supported size nearest in pixel count to width x height (the requested size itself
     * when the camera names none).
     */
    static Resolution getCompatibleResolution(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null || sizes.isEmpty()) {
            return new Resolution(width, height);
        }
        long wanted = (long) width * height;
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (Math.abs((long) size.width * size.height - wanted) < Math.abs((long) best.width * best.height - wanted)) {
                best = size;
            }
        }
        return new Resolution(best.width, best.height);
    }
}
