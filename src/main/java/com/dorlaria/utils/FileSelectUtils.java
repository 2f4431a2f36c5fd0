package com.dorlaria.utils;

import android.app.Activity;
import android.content.Intent;

import com.dorlaria.filepicker.FilePickerActivity;

/**
 * Opens the file picker for a result: the result's "filePath" is the chosen file.
 */
public class FileSelectUtils {

    public static void selectFile(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, FilePickerActivity.class), requestCode);
    }
}
