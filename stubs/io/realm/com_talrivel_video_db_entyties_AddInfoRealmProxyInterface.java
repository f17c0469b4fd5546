package io.realm;

/**
 * Stand-in for the interface that Realm's annotation processor generates for {@code AddInfo}: the field accessors that the
 * entity implements and that the generated proxy would override.
 */
public interface com_talrivel_video_db_entyties_AddInfoRealmProxyInterface {
    long realmGet$customFolderHash();

    void realmSet$customFolderHash(long value);

    int realmGet$fileId();

    void realmSet$fileId(int value);

    RealmList realmGet$highlights();

    void realmSet$highlights(RealmList value);

    RealmResults realmGet$mediaFiles();
}
