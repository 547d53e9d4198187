/*
 * Thin instance wrapper around creating a java.io.File and checking its existence and length.
 */
package com.draritia.garrinix;

import java.io.File;

public class FileHelper {
    public boolean fileExists(File file) {
        return file.exists();
    }

    public File newFile(String path) {
        return new File(path);
    }

    public long getFileLength(File file) {
        return file.length();
    }
}
