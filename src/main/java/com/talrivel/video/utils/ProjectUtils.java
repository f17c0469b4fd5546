package com.talrivel.video.utils;

import android.content.Context;

import com.utils.FileUtils;
import com.utils.PackageUtils;
import com.utils.executor.Executor;

import java.io.File;

/**
 * The app's folders: the films (one workspace folder each) and the resources the films use (music,
 * clips and beats loaded from the app or the network). Both lie in the app's own storage.
 */
public class ProjectUtils {
    private static final String FILMS_FOLDER = "films";
    private static final String RESOURCES_FOLDER = "resources";

    private static File getAppFolder() {
        Context context = PackageUtils.getAppContext();
        return Executor.getIfNotExists(context.getExternalFilesDir(null), context::getFilesDir);
    }

    public static File getRootFolder() {
        return new File(getAppFolder(), FILMS_FOLDER);
    }

    public static File getResourcesFolder() {
        return new File(getAppFolder(), RESOURCES_FOLDER);
    }

    public static void createAllAppFolderStructure() {
        FileUtils.createFolder(getRootFolder());
        FileUtils.createFolder(getResourcesFolder());
    }

    /**
     * Creates the folders with a .nomedia marker, so the gallery lists neither the films' work
     * files nor the cached resources.
     */
    public static void checkAppFoldersNomedia() {
        for (File folder : new File[]{getRootFolder(), getResourcesFolder()}) {
            if (FileUtils.createFolder(folder)) {
                FileUtils.createNoMediaFile(folder);
            }
        }
    }
}
