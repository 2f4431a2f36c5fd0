// Helper of the Baidu SDK stand-ins (location, POI search, OCR camera), which can't be had here: each reads what
// it reports from a small file, named by a system property, else the file in stubs/ below the working directory.
package com.baidu;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class StandInFiles {
    private StandInFiles() {
    }

    /** The file that the system property names, else {@code defaultPath}. */
    public static File file(String property, String defaultPath) {
        return new File(System.getProperty(property, defaultPath));
    }

    /** The text of that file, or null when there is none. */
    public static String read(String property, String defaultPath) {
        File file = file(property, defaultPath);
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
