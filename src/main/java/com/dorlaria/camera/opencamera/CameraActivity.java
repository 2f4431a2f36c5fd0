/*
 * Hands the capture to the device's camera app and reports the file it wrote. onCreate picks a new
 * target file, wraps it in a content URI and starts the capture. onSaveInstanceState keeps the
 * target's path, so a recreated screen still knows which file to check. onActivityResult then
 * returns that path, or deletes the file and cancels.
 */
package com.dorlaria.camera.opencamera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.dorlaria.R;
import com.dorlaria.file.FilePathConstants;

import java.io.File;

/**
 * Takes a photo (or, with extra {@link #EXTRA_VIDEO}, records a video of {@link #EXTRA_MAX_DURATION} ms at most)
 * with the device's camera app, into a new file of the app's folders (handed to it through the app's FileProvider);
 * the result's "filePath" is that file. Nothing
 * taken (or an empty file) ends the screen cancelled.
 */
public class CameraActivity extends Activity {
    public static final String EXTRA_VIDEO = "video";
    public static final String EXTRA_MAX_DURATION = "maxDuration";
    private static final int REQ_CAPTURE = 1;

    private File target;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated while the camera app was open: keep the saved target and wait for its result
        // instead of starting a second capture.
        if (savedInstanceState != null && savedInstanceState.getString("target") != null) {
            target = new File(savedInstanceState.getString("target"));
            return;
        }
        boolean video = getIntent().getBooleanExtra(EXTRA_VIDEO, false);
        File dir = video ? new File(FilePathConstants.APP_ROOT_PATH, "video") : new File(FilePathConstants.APP_IMAGE_ROOT_PATH);
        dir.mkdirs();
        // Named by the current millisecond count, e.g. IMG_<millis>.jpg or VID_<millis>.mp4.
        target = new File(dir, (video ? "VID_" : "IMG_") + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
        Intent capture = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        // The file must lie under a path the provider declares, or getUriForFile throws
        // IllegalArgumentException.
        Uri output = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", target);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, output);
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        long maxDuration = getIntent().getLongExtra(EXTRA_MAX_DURATION, 0);
        if (video && maxDuration > 0) {
            // Seconds, at least 1: 2500 ms gives 2, and 500 ms gives 1 rather than 0.
            capture.putExtra(MediaStore.EXTRA_DURATION_LIMIT, (int) Math.max(1, maxDuration / 1000));
        }
        try {
            startActivityForResult(capture, REQ_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.camera_not_available), Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null only if onCreate never set it, so there is nothing to restore.
        if (target != null) {
            outState.putString("target", target.getAbsolutePath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_CAPTURE) {
            return;
        }
        // RESULT_OK alone is not enough: the file must exist and hold bytes, so an OK with nothing
        // written still cancels.
        if (resultCode == RESULT_OK && target.isFile() && target.length() > 0) {
            setResult(RESULT_OK, new Intent().putExtra("filePath", target.getAbsolutePath()));
        } else {
            // Removes an empty or partial file. delete on a missing file just returns false.
            target.delete();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
