package com.dorlaria.file;

import android.content.Context;
import android.os.Environment;

import com.dorlaria.app.VPClient;

import java.io.File;

/**
 * Folders of the app's files. The root is the app's external files folder (its internal one when there is no
 * external storage), taken from the client's context when this class is first used.
 */
public class FilePathConstants {
    public static String APP_ROOT_PATH = rootPath();
    /** Pictures the app makes (e.g. a meeting's roll-call shots); the folder exists. */
    public static String APP_IMAGE_CACHE_PATH = folder("image");
    /** Files the H5 apps' plugins make for a moment (e.g. the OCR camera's picture); the folder exists. */
    public static String HYBRIDROOTPATH_TMP = folder("hybrid" + File.separator + "tmp");

    private static String folder(String name) {
        File dir = new File(APP_ROOT_PATH, name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
    /** The pictures the user saves. */
    public static String APP_IMAGE_ROOT_PATH = APP_ROOT_PATH + File.separator + "image";
    /** The audio of voice messages (VoiceRegnizeUtils downloads them here by clientId). */
    public static String APP_AUDIO_ROOT_PATH = APP_ROOT_PATH + File.separator + "audio";

    private static String rootPath() {
        VPClient client = VPClient.getInstance();
        Context context = client == null ? null : client.getApplicationContext();
        File dir = null;
        if (context != null) {
            dir = context.getExternalFilesDir(null);
            if (dir == null) {
                dir = context.getFilesDir();
            }
        }
        if (dir == null) {
            dir = new File(Environment.getExternalStorageDirectory(), "dorlaria");
        }
        return dir.getAbsolutePath();
    }
}
