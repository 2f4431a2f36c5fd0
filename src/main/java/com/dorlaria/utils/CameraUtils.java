package com.dorlaria.utils;

import android.app.Activity;
import android.content.Intent;

import com.dorlaria.activity.ImageSelectorActivity;
import com.dorlaria.camera.opencamera.CameraActivity;

/**
 * Opens the picture picker and the camera for a result.
 */
public class CameraUtils {

    /**
     * The picture picker (with the camera as its first choice): the result's "images" are the chosen paths, at most
     * {@code maxNum}, and "PicOriginal" whether they go as they are.
     */
    public static void selectPhoto(int requestCode, Activity activity, int maxNum) {
        Intent intent = new Intent(activity, ImageSelectorActivity.class);
        intent.putExtra(ImageSelectorActivity.EXTRA_MAX_SELECT_NUM, maxNum);
        intent.putExtra(ImageSelectorActivity.EXTRA_SELECT_MODE, maxNum <= 1 ? ImageSelectorActivity.MODE_SINGLE
                : ImageSelectorActivity.MODE_MULTIPLE);
        intent.putExtra(ImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
        intent.putExtra(ImageSelectorActivity.EXTRA_ENABLE_PREVIEW, true);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The camera recording a video of {@code maxDuration} ms at most: the result's "filePath" is the video. */
    public static void takeVideo(int requestCode, Activity activity, long maxDuration) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra(CameraActivity.EXTRA_VIDEO, true);
        intent.putExtra(CameraActivity.EXTRA_MAX_DURATION, maxDuration);
        activity.startActivityForResult(intent, requestCode);
    }
}
