/*
 * Realm entity holding extra data for one file under an int file id: a list of highlight positions
 * as Long values and a custom folder hash. MediaFile points to it through its addInfo field, and
 * the mediaFiles field reads that link back. getCopy hands out a detached copy of a managed
 * instance so it can be used outside its Realm.
 */
package com.talrivel.video.db.entyties;

import com.utils.ArrayUtils;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.com_talrivel_video_db_entyties_AddInfoRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.UUID;

public class AddInfo extends RealmObject implements com_talrivel_video_db_entyties_AddInfoRealmProxyInterface {

    @PrimaryKey
    private int fileId;

    /**
     * Read-only backlink that Realm fills with every MediaFile whose addInfo field points here.
     * The constructors only ever set it to null.
     */
    @LinkingObjects("addInfo")
    private RealmResults<MediaFile> mediaFiles;

    @Required
    private RealmList<Long> highlights;

    private long customFolderHash;

    public AddInfo() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$mediaFiles(null);
        realmSet$highlights(new RealmList<>());
        // The key is the hashCode of a fresh random UUID.
        realmSet$fileId(getNextId());
    }

    /**
     * Used when the key must match a MediaFile's id, as in MediaFile.addHighlightAsync.
     */
    public AddInfo(int fileId) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$mediaFiles(null);
        realmSet$highlights(new RealmList<>());
        realmSet$fileId(fileId);
    }

    private int getNextId() {
        return UUID.randomUUID().hashCode();
    }

    public AddInfo setCustomFolderHash(long folderHash) {
        realmSet$customFolderHash(folderHash);
        return this;
    }

    private RealmResults<MediaFile> getMediaFiles() {
        return realmGet$mediaFiles();
    }

    public RealmList<Long> getHighlights() {
        return realmGet$highlights();
    }

    public boolean hasHighlights() {
        return !ArrayUtils.isEmpty(getHighlights());
    }

    public long getCustomFolderHash() {
        return realmGet$customFolderHash();
    }

    public AddInfo getCopy() {
        // For an unmanaged instance this returns the same object rather than a copy, so changes to
        // the result also change the original.
        return isManaged() ? getRealm().copyFromRealm(this) : this;
    }

    /**
     * These accessors implement the Realm proxy interface. For a managed object, Realm's proxy
     * subclass overrides them, so the public methods above read and write the database instead of
     * these fields.
     */
    @Override
    public long realmGet$customFolderHash() {
        return customFolderHash;
    }

    @Override
    public int realmGet$fileId() {
        return fileId;
    }

    @Override
    public RealmList realmGet$highlights() {
        return highlights;
    }

    @Override
    public RealmResults realmGet$mediaFiles() {
        return mediaFiles;
    }

    @Override
    public void realmSet$customFolderHash(long customFolderHash) {
        this.customFolderHash = customFolderHash;
    }

    @Override
    public void realmSet$fileId(int fileId) {
        this.fileId = fileId;
    }

    @Override
    public void realmSet$highlights(RealmList highlights) {
        this.highlights = highlights;
    }

    public void realmSet$mediaFiles(RealmResults mediaFiles) {
        this.mediaFiles = mediaFiles;
    }
}
