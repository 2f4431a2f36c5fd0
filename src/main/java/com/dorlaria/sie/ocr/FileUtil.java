/*
 * Builds one fixed JPEG path in the temporary root, which every photo capture and the later
 * recognition share.
 */
package com.dorlaria.sie.ocr;

import android.content.Context;

import com.dorlaria.file.FilePathConstants;

import java.io.File;

public class FileUtil {
    public static File getSaveFile(Context context) {
        File file = new File(FilePathConstants.HYBRIDROOTPATH_TMP, "pic.jpg");
        return file;
    }
}
