package io.realm;

import com.talrivel.video.db.entyties.AddInfo;
import com.talrivel.video.db.entyties.MetaData;

import java.util.Date;

/**
 * Stand-in for the interface that Realm's annotation processor generates for {@code MediaFile}: the field accessors that the
 * entity implements and that the generated proxy would override.
 */
public interface com_talrivel_video_db_entyties_MediaFileRealmProxyInterface {
    AddInfo realmGet$addInfo();

    void realmSet$addInfo(AddInfo value);

    Date realmGet$creationDate();

    void realmSet$creationDate(Date value);

    int realmGet$id();

    void realmSet$id(int value);

    boolean realmGet$linked();

    void realmSet$linked(boolean value);

    MetaData realmGet$metaData();

    void realmSet$metaData(MetaData value);

    String realmGet$mimeType();

    void realmSet$mimeType(String value);

    String realmGet$name();

    void realmSet$name(String value);

    String realmGet$path();

    void realmSet$path(String value);

    long realmGet$size();

    void realmSet$size(long value);
}
