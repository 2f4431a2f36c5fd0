package com.dorlaria.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a file chooser for a result. The screens read the chosen file's path from the result's
 * {@code "filePath"} extra.
 */
public class FileSelectUtils {

    public static void selectFile(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, requestCode);
    }
}
