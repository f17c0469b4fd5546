package com.talrivel.video.db.processors;

import android.net.Uri;

import com.talrivel.video.db.entyties.MediaFile;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.Sort;

import java.util.Date;
import java.util.List;

/**
 * The stored media library. Lists and lookups return detached copies, which any thread may use.
 */
public class MediaFileProcessor {

    public static MediaFilesQuery videos() {
        return new MediaFilesQuery("video/");
    }

    public static MediaFilesQuery pictures() {
        return new MediaFilesQuery("image/");
    }

    public static MediaFilesQuery allMedia() {
        return new MediaFilesQuery(null);
    }

    public static boolean hasMediaFiles() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(MediaFile.class).count() > 0;
        }
    }

    /**
     * The stored object itself (not a copy), so that changes made in a transaction, such as
     * MediaFile.addHighlightAsync, are stored. Null when no file has this id.
     */
    public static MediaFile getMediaFile(int id) {
        return Realm.getDefaultInstance().where(MediaFile.class).equalTo("id", id).findFirst();
    }

    /**
     * A copy of the file stored under this uri, or null.
     */
    public static MediaFile getMediaFileCopied(Uri uri) {
        try (Realm realm = Realm.getDefaultInstance()) {
            MediaFile mediaFile = realm.where(MediaFile.class).equalTo("path", uri.toString()).findFirst();
            return mediaFile != null ? realm.copyFromRealm(mediaFile) : null;
        }
    }

    /**
     * Files are matched by id: a stored file with the same id is replaced by the given one.
     */
    public static void insertOrUpdate(List<MediaFile> mediaFiles) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(transaction -> transaction.insertOrUpdate(mediaFiles));
        }
    }

    public static void remove(List<Integer> ids) {
        if (ids.isEmpty()) {
            return;
        }
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(transaction -> transaction.where(MediaFile.class)
                    .in("id", ids.toArray(new Integer[0]))
                    .findAll()
                    .deleteAllFromRealm());
        }
    }

    /**
     * Stored files of one type (by mime type prefix; all types when null), newest first.
     */
    public static class MediaFilesQuery {
        private final String mimeTypePrefix;
        private Date from;
        private Date to;
        private boolean customFolders;

        MediaFilesQuery(String mimeTypePrefix) {
            this.mimeTypePrefix = mimeTypePrefix;
        }

        /**
         * Only files created from fromMs to toMs, both included.
         */
        public MediaFilesQuery ofDates(long fromMs, long toMs) {
            from = new Date(fromMs);
            to = new Date(toMs);
            return this;
        }

        /**
         * Only files whose AddInfo names a custom folder.
         */
        public MediaFilesQuery fromCustomFolders() {
            customFolders = true;
            return this;
        }

        public List<MediaFile> get() {
            try (Realm realm = Realm.getDefaultInstance()) {
                RealmQuery<MediaFile> query = realm.where(MediaFile.class);
                if (mimeTypePrefix != null) {
                    query.beginsWith("mimeType", mimeTypePrefix);
                }
                if (from != null) {
                    query.between("creationDate", from, to);
                }
                if (customFolders) {
                    query.notEqualTo("addInfo.customFolderHash", 0L);
                }
                return realm.copyFromRealm(query.sort("creationDate", Sort.DESCENDING).findAll());
            }
        }
    }
}
