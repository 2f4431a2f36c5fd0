package com.dorlaria.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorlaria.file.FilePathConstants;

import java.io.File;

/**
 * Picture helpers.
 */
public class ImageUtils {
    /** The longer side of a compressed picture, at most. */
    public static final int THUMBNAIL_MAX_SIDE = 1280;
    public static final int THUMBNAIL_QUALITY = 80;

    /**
     * The picture compressed for sending: scaled down to {@link #THUMBNAIL_MAX_SIDE} pixels on its longer side (a
     * smaller one keeps its size) and saved as a JPEG of quality {@link #THUMBNAIL_QUALITY} in the app's picture
     * cache; its path, or null when the picture can't be read.
     */
    public static String getThumbnailImage(Context context, String path) {
        if (StringUtils.isNullOrEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (longer / (options.inSampleSize * 2) >= THUMBNAIL_MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(path, options);
        if (bitmap == null) {
            return null;
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > THUMBNAIL_MAX_SIDE) {
            float scale = THUMBNAIL_MAX_SIDE / (float) side;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            bitmap.recycle();
            bitmap = scaled;
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        name = "thumb_" + System.currentTimeMillis() + "_" + (dot > 0 ? name.substring(0, dot) : name) + ".jpg";
        File target = new File(FilePathConstants.APP_IMAGE_CACHE_PATH, name);
        target.getParentFile().mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(target)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, out)) {
                return null;
            }
        } catch (java.io.IOException e) {
            return null;
        } finally {
            bitmap.recycle();
        }
        return target.getAbsolutePath();
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(path))) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
