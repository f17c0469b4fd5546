package com.talrivel.video.controllers.media;

import com.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the files with one of the given extensions in a folder and its subfolders.
 */
public class FileExtensionFinder {

    private final List<String> extensions;

    public FileExtensionFinder(String[] extensions) {
        this.extensions = Arrays.asList(extensions);
    }

    /**
     * An empty list when the folder doesn't exist.
     */
    public List<File> findFiles(File folder) {
        List<File> result = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    result.addAll(findFiles(file));
                } else if (extensions.contains(FileUtils.getExtension(file))) {
                    result.add(file);
                }
            }
        }
        return result;
    }
}
