/*
 * Realm entity for one media file: its name, its path stored as a URI string, size, MIME type and
 * creation date, plus metadata and an optional AddInfo holding highlights. The id is a hash of
 * name plus size, while equals and hashCode use name and path. Metadata is read through
 * MetaDataReaderManager when the object is built from a File, or on the first getMetaData call if
 * none is stored. Highlight changes run inside a Realm write transaction, which creates and links
 * the AddInfo under this file's id on first use and then runs the optional callback.
 */
package com.talrivel.video.db.entyties;

import android.net.Uri;

import com.talrivel.video.controllers.media.metadata.MetaDataReaderManager;
import com.talrivel.video.core.MediaInfo;
import com.utils.FileUtils;
import com.utils.ObjectUtils;
import com.utils.StringUtils;
import com.utils.executor.Executor;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_talrivel_video_db_entyties_MediaFileRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MediaFile extends RealmObject implements IMediaFile, com_talrivel_video_db_entyties_MediaFileRealmProxyInterface {

    @PrimaryKey
    private int id;
    private String name;
    private String path;
    private long size;
    private String mimeType;
    private MetaData metaData;

    private Date creationDate;

    private AddInfo addInfo;
    private boolean linked;

    public MediaFile() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public MediaFile(File file) {
        // The path is the file's file: URI string, which getUri parses back. The creation date is
        // the last-modified time.
        this(getFileId(file.getName(), file.length()), file.getName(), Uri.fromFile(file).toString(), file.length(), FileUtils.getMimeType(file), new Date(file.lastModified()));
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Metadata is read only after the delegated constructor has set the MIME type, since
        // readMetaData picks its reader from that type.
        setMetaData(readMetaData());
    }

    public MediaFile(int id, String name, String path, long size, String mimeType, Date creationDate) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$id(id);
        setName(name);
        setPath(path);
        realmSet$size(size);
        setMimeType(mimeType);
        setCreationDate(creationDate);
    }

    public static int getFileId(String fileName, long size) {
        // Example: name "clip.mp4" and size 2048 give the hash of the string "clip.mp42048". Files
        // with the same name and size get the same id wherever they are stored.
        return fileName.concat(String.valueOf(size)).hashCode();
    }

    @Override
    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    @Override
    public String getMimeType() {
        return realmGet$mimeType();
    }

    public void setMimeType(String mimeType) {
        realmSet$mimeType(mimeType);
    }

    @Override
    public long getDuration() {
        // Goes through getMetaData, so this call may trigger a metadata read.
        return getMetaData().getDurationMs();
    }

    @Override
    public boolean hasHighlights() {
        // Uses Executor.getIfExists with false as the fallback value.
        return Executor.getIfExists(getAddInfo(), AddInfo::hasHighlights, false);
    }

    public List<Long> getHighlights() {
        // Without an AddInfo, the fallback is a new empty ArrayList, not a Realm list.
        return Executor.getIfExists(getAddInfo(), AddInfo::getHighlights, new ArrayList<>());
    }

    public void setPath(String path) {
        realmSet$path(path);
    }

    public MetaData getMetaData() {
        // Null means no metadata has been stored yet. On a managed object, the setMetaData call
        // here writes to Realm, which Realm allows only inside a write transaction.
        if (realmGet$metaData() == null) {
            setMetaData(readMetaData());
        }
        return realmGet$metaData();
    }

    public void setMetaData(MetaData metaData) {
        realmSet$metaData(metaData);
    }

    public AddInfo getAddInfo() {
        return realmGet$addInfo();
    }

    public void setAddInfo(AddInfo addInfo) {
        realmSet$addInfo(addInfo);
    }

    @Override
    public Uri getUri() {
        return Uri.parse(realmGet$path());
    }

    public int getId() {
        return realmGet$id();
    }

    public long getSize() {
        return realmGet$size();
    }

    public boolean isLinked() {
        return realmGet$linked();
    }

    public void setLinked(boolean linked) {
        realmSet$linked(linked);
    }

    public Date getCreationDate() {
        return realmGet$creationDate();
    }

    public void setCreationDate(Date creationDate) {
        realmSet$creationDate(creationDate);
    }

    public MediaInfo.MediaType getMediaType() {
        return MediaInfo.getMediaType(getMimeType());
    }

    public float getFrameRatio() {
        // Example: 1920 by 1080 gives about 1.78. A height of 0 gives 1, which avoids dividing by
        // zero.
        return getMetaData().getHeight() > 0 ? (float) getMetaData().getWidth() / getMetaData().getHeight() : 1;
    }

    private MetaData readMetaData() {
        // Other media types get an empty MetaData, so their width, height and duration stay 0.
        switch (getMediaType()) {
            case VIDEO:
            case IMAGE:
            case AUDIO:
                return MetaDataReaderManager.read(this);
            default:
                return new MetaData();
        }
    }

    @Override
    public String toString() {
        return "MediaFile{" +
                "name='" + realmGet$name() + '\'' +
                ", path='" + realmGet$path() + '\'' +
                ", metaData=" + realmGet$metaData() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Two files are equal when both name and path match; id, size and metadata are not
        // compared.
        return ObjectUtils.equals(this, o, (file1, file2) -> StringUtils.equals(file1.realmGet$name(), file2.realmGet$name())
                && StringUtils.equals(file1.realmGet$path(), file2.realmGet$path()));
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal files get the same hash.
        return ObjectUtils.getHashCodeInt(realmGet$name(), realmGet$path());
    }

    public void addHighlightAsync(long beat, Runnable callback) {
        // Executor.doInUIThreadIfExistsAsync receives this object's Realm and runs the block with
        // it. The callback runs only after the transaction has finished.
        Executor.doInUIThreadIfExistsAsync(getRealm(), (realm) -> {
            realm.executeTransaction(realm1 -> {
                AddInfo localAddInfo = getAddInfo();
                if (localAddInfo == null) {
                    // copyToRealmOrUpdate stores an AddInfo keyed by this file's id and returns
                    // the managed instance, which is the one that gets linked and filled.
                    localAddInfo = realm1.copyToRealmOrUpdate(new AddInfo(getId()));
                    setAddInfo(localAddInfo);
                }
                // Highlights are appended, so duplicates are kept and the list is not sorted.
                localAddInfo.getHighlights().add(beat);
            });

            if (callback != null) {
                callback.run();
            }
        });
    }

    public void removeHighlightAsync(long beat, long toleranceMs, Runnable callback) {
        Executor.doInUIThreadIfExistsAsync(getRealm(), (realm) -> {
            realm.executeTransaction(realm1 -> {
                AddInfo localAddInfo = getAddInfo();
                // With no AddInfo there is nothing to remove, but the callback below still runs.
                if (localAddInfo == null) {
                    return;
                }

                // Removes only the first highlight within the tolerance
                for (int i = 0; i < localAddInfo.getHighlights().size(); i++) {
                    Long realmInt = localAddInfo.getHighlights().get(i);
                    // Example: with highlights 1000 and 5000, beat 5200 and tolerance 300, the
                    // loop removes 5000, since the difference is 200.
                    if (realmInt != null && Math.abs(realmInt -  beat) <= toleranceMs) {
                        localAddInfo.getHighlights().remove(i);
                        // Stopping right after the removal means the shift of later indices never
                        // affects the loop.
                        break;
                    }
                }
            });

            if (callback != null) {
                callback.run();
            }
        });
    }

    /**
     * These accessors implement the Realm proxy interface. On a managed object, Realm's proxy
     * subclass overrides them, so the getters and setters above go to the database.
     */
    @Override
    public AddInfo realmGet$addInfo() {
        return addInfo;
    }

    @Override
    public Date realmGet$creationDate() {
        return creationDate;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public boolean realmGet$linked() {
        return linked;
    }

    @Override
    public MetaData realmGet$metaData() {
        return metaData;
    }

    @Override
    public String realmGet$mimeType() {
        return mimeType;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$path() {
        return path;
    }

    @Override
    public long realmGet$size() {
        return size;
    }

    @Override
    public void realmSet$addInfo(AddInfo addInfo) {
        this.addInfo = addInfo;
    }

    @Override
    public void realmSet$creationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$linked(boolean linked) {
        this.linked = linked;
    }

    @Override
    public void realmSet$metaData(MetaData metaData) {
        this.metaData = metaData;
    }

    @Override
    public void realmSet$mimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$path(String path) {
        this.path = path;
    }

    @Override
    public void realmSet$size(long size) {
        this.size = size;
    }
}
