package com.dorlaria.utils;

import android.content.Context;

import com.dorlaria.beans.gen.MpPhysicalFiles;
import com.dorlaria.db.DAOUtils;

import java.io.File;
import java.util.List;

/**
 * Keeps the stored file records in step with the device: a record whose local copy is gone and which never
 * reached the server (no webPath) points at nothing, and is dropped.
 */
public class FileHandleUtil {

    public static void handleDb(Context context) {
        List<MpPhysicalFiles> files = DAOUtils.queryForAll(MpPhysicalFiles.class);
        if (files == null) {
            return;
        }
        for (MpPhysicalFiles file : files) {
            boolean local = !StringUtils.isNullOrEmpty(file.localPath) && new File(file.localPath).exists();
            if (!local && StringUtils.isNullOrEmpty(file.webPath)) {
                DAOUtils.deleteEntity(file);
            }
        }
    }
}
