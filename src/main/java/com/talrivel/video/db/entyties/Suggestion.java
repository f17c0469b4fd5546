/*
 * Realm object for a suggested set of media files, with a flow id, a name, and audio and thumbnail
 * URIs stored as strings. The creation time is set in the constructor and acts as the lookup key
 * in SuggestionController's URIs. The contents list is created once and later refilled in place
 * rather than replaced.
 */
package com.talrivel.video.db.entyties;

import android.net.Uri;

import com.utils.ArrayUtils;
import com.utils.StringUtils;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_talrivel_video_db_entyties_SuggestionRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;
import java.util.List;

public class Suggestion extends RealmObject implements com_talrivel_video_db_entyties_SuggestionRealmProxyInterface {

    private Date created;
    private String flowId;
    private String name;
    private String audioUri;
    private String thumbnailUri;
    /**
     * Links to MediaFile objects; the constructor starts it as an empty list.
     */
    private RealmList<MediaFile> contents;

    public Suggestion() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$contents(new RealmList<>());
        // The creation time is the moment of construction unless setCreated overrides it.
        // SuggestionController turns it into milliseconds for the URI key.
        setCreated(new Date());
    }

    public Date getCreated() {
        return realmGet$created();
    }

    public void setCreated(Date created) {
        realmSet$created(created);
    }

    public String getFlowId() {
        return realmGet$flowId();
    }

    public void setFlowId(String flowId) {
        realmSet$flowId(flowId);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public Uri getAudioUri() {
        // A null stored string and an empty one both give null.
        return StringUtils.isNotEmpty(realmGet$audioUri()) ? Uri.parse(realmGet$audioUri()) : null;
    }

    public void setAudioUri(Uri audioUri) {
        // Needs a non-null Uri, since toString is called on it; the same holds for
        // setThumbnailUri.
        realmSet$audioUri(audioUri.toString());
    }

    public Uri getThumbnailUri() {
        // Unlike getAudioUri, only a null stored value gives null; an empty one is still parsed.
        return realmGet$thumbnailUri() != null ? Uri.parse(realmGet$thumbnailUri()) : null;
    }

    public void setThumbnailUri(Uri thumbnailUri) {
        realmSet$thumbnailUri(thumbnailUri.toString());
    }

    public List<MediaFile> getContents() {
        return realmGet$contents();
    }

    public void setContents(List<MediaFile> files) {
        // Clearing and refilling keeps the same list instance. On a managed object, both calls
        // need an open write transaction.
        realmGet$contents().clear();
        realmGet$contents().addAll(files);
    }

    public boolean sameAs(Suggestion suggestion) {
        // Two suggestions count as the same when flow id, name and content count are equal and the
        // ArrayUtils.bloomHashCode values of their contents match. Creation time and the audio and
        // thumbnail URIs are not compared.
        return StringUtils.equals(realmGet$flowId(), suggestion.realmGet$flowId()) &&
                StringUtils.equals(realmGet$name(), suggestion.realmGet$name()) &&
                ArrayUtils.size(realmGet$contents()) == ArrayUtils.size(suggestion.realmGet$contents()) &&
                ArrayUtils.bloomHashCode(realmGet$contents()) == ArrayUtils.bloomHashCode(suggestion.realmGet$contents());
    }

    @Override
    public String toString() {
        return "Suggestion{" +
                "created=" + realmGet$created() +
                ", flowId='" + realmGet$flowId() + '\'' +
                ", name='" + realmGet$name() + '\'' +
                ", audioUri='" + realmGet$audioUri() + '\'' +
                ", thumbnailUri='" + realmGet$thumbnailUri() + '\'' +
                ", contentsCount=" + realmGet$contents().size() +
                '}';
    }

    /**
     * These accessors implement the Realm proxy interface. On a managed object, Realm's proxy
     * subclass overrides them, so the public methods above read and write the database.
     */
    @Override
    public String realmGet$audioUri() {
        return audioUri;
    }

    @Override
    public RealmList realmGet$contents() {
        return contents;
    }

    @Override
    public Date realmGet$created() {
        return created;
    }

    @Override
    public String realmGet$flowId() {
        return flowId;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$thumbnailUri() {
        return thumbnailUri;
    }

    @Override
    public void realmSet$audioUri(String audioUri) {
        this.audioUri = audioUri;
    }

    @Override
    public void realmSet$contents(RealmList contents) {
        this.contents = contents;
    }

    @Override
    public void realmSet$created(Date created) {
        this.created = created;
    }

    @Override
    public void realmSet$flowId(String flowId) {
        this.flowId = flowId;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$thumbnailUri(String thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }
}
