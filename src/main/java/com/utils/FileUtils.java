/*
 * Static helpers for creating, deleting, renaming, hiding and naming files on the local file
 * system, built on java.io.File. Most creation and deletion helpers report success as a boolean
 * and log instead of throwing, and the String overloads wrap their argument in a File and delegate
 * to the File versions. Deletion is recursive: deleteFolder and cleanFolder walk a tree
 * depth-first, and cleanFolder asks a caller-supplied FileFilter which regular files to remove.
 * Name helpers such as getExtension, removeExtension and getValidFileName work only on strings and
 * never touch the disk.
 */
package com.utils;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public class FileUtils {
    private static final String TAG = Log.getTag(FileUtils.class);

    /**
     * Characters that getValidFileName replaces; held in a set so each lookup is a hash probe
     * rather than a scan.
     */
    private static final Set<Character> ILLEGAL_CHARACTERS_MAP = ArrayUtils.toHashSet(new Character[]{'/', '\n', '\r', '\t', '\0',
            '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':', '~'});

    /**
     * Removes a file or a whole tree, children first, because a directory can be deleted only once
     * it is empty. When a delete fails and the entry is not already hidden, it is renamed with a
     * leading dot (cache becomes .cache) and queued for deletion at JVM exit. A null from
     * listFiles, as for an unreadable directory, skips the children.
     */
    public static void deleteFolder(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File currFile : files) {
                    deleteFolder(currFile);
                }
            }
        }

        if (!file.delete()) {
            if (!isHiddenFile(file)) {
                File hideFile = new File(file.getParentFile(), '.' + file.getName());
                if (file.renameTo(hideFile)) {
                    hideFile.deleteOnExit();
                }
            }
        }
    }

    /**
     * Deletes the regular files the filter accepts anywhere under folder, recursing into
     * subdirectories but leaving every directory in place, so the tree structure survives. A
     * non-directory argument is only logged.
     */
    public static void cleanFolder(File folder, FileFilter fileFilter) {
        if (!folder.isDirectory()) {
            Log.w(TAG, "cleanFolder fail. This is not a folder: ", folder);
        } else {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File currFile : files) {
                    if (currFile.isDirectory()) {
                        cleanFolder(currFile, fileFilter);
                    } else if (currFile.isFile() && fileFilter.isAccept(currFile)) {
                        deleteFile(currFile);
                    }
                }
            }
        }
    }

    private static boolean isHiddenFile(File file) {
        return file.isHidden() || file.getName().startsWith(".");
    }

    public static boolean createFolder(String path, String dirName) {
        return createFolder(path + File.separator + dirName);
    }

    public static String getFullName(String path, String fileName) {
        return path + File.separator + fileName;
    }

    public static boolean createFolder(String dir) {
        return createFolder(new File(dir));
    }

    /**
     * True when dir already is a directory or mkdirs created it with any missing parents; if a
     * regular file occupies the path, mkdirs fails and false is returned.
     */
    public static boolean createFolder(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean createFile(String file) {
        return createFile(new File(file));
    }

    /**
     * An existing path counts as success without being checked or changed; an IOException from
     * createNewFile is logged and mapped to false.
     */
    public static boolean createFile(File file) {
        if (!file.exists()) {
            try {
                return file.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, e);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Leaves a zero-length file: an existing empty file is kept, and a non-empty one is deleted
     * and recreated, which lets loadResource reuse a stale temp file.
     */
    public static boolean createEmptyFile(File file) {
        if (isFileExists(file)) {
            if (getFileSize(file) == 0) {
                return true;
            }
            deleteFile(file);
        }
        return createFile(file);
    }

    /**
     * Appends .tmp to the whole path, so clip.mp4 maps to the sibling clip.mp4.tmp.
     */
    public static File getTempFile(File file) {
        return new File(file.getPath() + ".tmp");
    }

    public static void createNoMediaFile(File path) {
        createFile(new File(path, ".nomedia"));
    }

    public static boolean deleteFile(String file) {
        return deleteFile(new File(file));
    }

    /**
     * Returns false both when the file is absent and when delete fails.
     */
    public static boolean deleteFile(File file) {
        if (file.exists()) {
            Log.w(TAG, "Delete file: ", file);
            return file.delete();
        }

        return false;
    }

    /**
     * Keeps the text after the last slash: a/b/c.mp4 gives c.mp4, and a name with no slash comes
     * back whole because lastIndexOf returns -1.
     */
    public static String getFileName(String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            return "";
        }

        return filePath.substring(filePath.lastIndexOf("/") + 1);
    }

    public static String getExtension(File file) {
        return getExtension(file.getName());
    }

    public static String getMimeType(File file) {
        return getMimeType(file.getName());
    }

    public static String getMimeType(String fileName) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(getExtension(fileName));
    }

    /**
     * Uses the last dot, so a.tar.gz yields gz after StringUtils.toLowerCase; the i > 0 test means
     * a dot-leading name like .nomedia, or a name without a dot, yields an empty string.
     */
    public static String getExtension(String fileName) {
        if (StringUtils.isNotEmpty(fileName)) {
            int i = fileName.lastIndexOf(".");
            if (i > 0) {
                return StringUtils.toLowerCase(fileName.substring(i + 1));
            }
        }

        return "";
    }

    public static boolean isFileExists(String path) {
        return StringUtils.isNotEmpty(path) && isFileExists(new File(path));
    }

    public static boolean isFileExists(File file) {
        return file != null && file.exists();
    }

    public static long getFileSize(File file) {
        return file != null ? file.length() : 0;
    }

    public static boolean checkFile(File file) {
        return getFileSize(file) > 0;
    }

    /**
     * Mirrors getExtension: clip.mp4 becomes clip, while .nomedia and names without a dot are
     * returned unchanged.
     */
    public static String removeExtension(String file) {
        if (StringUtils.isNotEmpty(file)) {
            int i = file.lastIndexOf(".");
            if (i > 0) {
                return file.substring(0, i);
            }
            return file;
        }

        return "";
    }

    /**
     * newExt is appended as given, so it must carry its own dot: clip.mp4 with .gif gives
     * clip.gif.
     */
    public static File changeFileExt(File file, String newExt) {
        String name = removeExtension(file.getName()) + newExt;
        return new File(file.getParentFile(), name);
    }

    public static boolean isFolderExists(File folder) {
        return folder.isDirectory();
    }

    public static boolean isHidden(File file) {
        return file.isHidden() || file.getName().startsWith(".");
    }

    /**
     * Hides by adding a leading dot and unhides by dropping the first character. The new File is
     * returned even when the rename fails or the file does not exist yet.
     */
    public static File setHidden(File file, boolean hidden) {
        if (isHidden(file) != hidden) {
            String newName = hidden ? ("." + file.getName()) : file.getName().substring(1);
            File newFile = new File(file.getParent(), newName);
            if (file.exists() && !file.renameTo(newFile)) {
                Log.e(TAG, "Change hidden status fail for ", file);
            }

            return newFile;
        }

        return file;
    }

    /**
     * Moves only a source with nonzero length, deleting any existing target first so the rename
     * replaces it; an empty or missing source returns false.
     */
    public static boolean renameFile(File sourceFile, File targetFile) {
        if (checkFile(sourceFile)) {
            if (isFileExists(targetFile)) {
                deleteFile(targetFile);
            }
            return sourceFile.renameTo(targetFile);
        }

        return false;
    }

    /**
     * Replaces each listed character with an underscore, so a:b?.txt becomes a_b_.txt; when
     * nothing matches, the original String instance is returned.
     */
    public static String getValidFileName(String fileName) {
        char[] chars = fileName.toCharArray();
        boolean update = false;
        for (int i = 0; i < chars.length; i++) {
            if (ILLEGAL_CHARACTERS_MAP.contains(chars[i])) {
                update = true;
                chars[i] = '_';
            }
        }
        return update ? String.valueOf(chars) : fileName;
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null file.
     */
    public static boolean equals(File lhs, File rhs) {
        return lhs == rhs || (lhs != null && lhs.equals(rhs));
    }

    public interface FileFilter {
        boolean isAccept(File file);
    }
}
