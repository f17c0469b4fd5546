package com.utils;

import java.io.File;

/**
 * Files on the device's storage.
 */
public final class LocalFileUtils {

    private LocalFileUtils() {
    }

    public static boolean isFileExists(File file) {
        return FileUtils.isFileExists(file);
    }

    /**
     * Deletes the file if it exists; true when it was deleted.
     */
    public static boolean deleteLocalFile(File file) {
        return file != null && FileUtils.deleteFile(file);
    }
}
