package com.dorlaria.meeting.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

/**
 * Helpers of the meeting screens.
 */
public class ActivityManagerUtil {

    /** Adds the picture to the device's gallery (MediaStore); the uri of the new entry, or null. */
    public static String saveImageToGallery(Context context, Bitmap bitmap) {
        if (context == null || bitmap == null) return null;
        return MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                "meeting_" + System.currentTimeMillis(), null);
    }
}
