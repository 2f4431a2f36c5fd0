package com.dorlaria.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.dorlaria.R;
import com.dorlaria.activity.ImageSelectorActivity;
import com.dorlaria.camera.opencamera.CameraActivity;
import com.dorlaria.file.FileUtils;

import java.io.File;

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

    /**
     * The device's camera app takes a photo into the file that {@link FileUtils#getNewPhotoFileName()} named last
     * (handed to it through the app's FileProvider); its result carries no path.
     */
    public static void takePhoto(int requestCode, Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                new File(FileUtils.getLastPhotoFileName()));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.camera_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    /** The camera recording a video of {@code maxDuration} ms at most: the result's "filePath" is the video. */
    public static void takeVideo(int requestCode, Activity activity, long maxDuration) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra(CameraActivity.EXTRA_VIDEO, true);
        intent.putExtra(CameraActivity.EXTRA_MAX_DURATION, maxDuration);
        activity.startActivityForResult(intent, requestCode);
    }
}
