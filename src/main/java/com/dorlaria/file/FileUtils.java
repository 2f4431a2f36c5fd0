package com.dorlaria.file;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dorlaria.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's file helpers.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
    private static String newPhotoFileName;

    /**
     * A new file (in the app's picture folder, named after the time) for the next photo: the camera that
     * {@link com.dorlaria.utils.CameraUtils#takePhoto} opens writes it there.
     */
    public static String getNewPhotoFileName() {
        File dir = new File(FilePathConstants.APP_IMAGE_ROOT_PATH);
        dir.mkdirs();
        newPhotoFileName = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
        return newPhotoFileName;
    }

    /** The file that {@link #getNewPhotoFileName()} named last (a new one if none yet). */
    public static String getLastPhotoFileName() {
        return newPhotoFileName == null ? getNewPhotoFileName() : newPhotoFileName;
    }

    /**
     * Saves the picture (a local path or a web address) into the app's picture folder in the background, and
     * tells the user where it went (or that it failed).
     */
    public static void savePicAsync(final Context context, final String url) {
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                return savePic(url);
            }

            @Override
            protected void onPostExecute(File saved) {
                String msg = saved == null ? context.getString(R.string.save_pic_failed)
                        : context.getString(R.string.save_pic_done, saved.getAbsolutePath());
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    private static File savePic(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        File dir = new File(FilePathConstants.APP_IMAGE_ROOT_PATH);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        if (name.length() == 0) {
            name = "pic.png";
        }
        File target = new File(dir, System.currentTimeMillis() + "_" + name);
        HttpURLConnection connection = null;
        try {
            InputStream in;
            File local = new File(url);
            if (local.isFile()) {
                in = new FileInputStream(local);
            } else {
                connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != 200) {
                    return null;
                }
                in = connection.getInputStream();
            }
            try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = input.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            return target;
        } catch (IOException e) {
            Log.w(TAG, "savePic " + url, e);
            target.delete();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Saves the bitmap as a JPEG in the folder (made if needed), named {@code name} or, without one, after the
     * time; its path, or null without a bitmap or when it could not be written.
     */
    public static String saveBitmapToFile(String dir, android.graphics.Bitmap bitmap, String name) {
        if (bitmap == null || dir == null) {
            return null;
        }
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        File target = new File(folder, name == null ? "IMG_" + System.currentTimeMillis() + ".jpg" : name);
        try (OutputStream out = new FileOutputStream(target)) {
            if (!bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out)) {
                return null;
            }
        } catch (IOException e) {
            Log.w(TAG, "saving a picture to " + target, e);
            return null;
        }
        return target.getAbsolutePath();
    }
}
