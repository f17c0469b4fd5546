package io.realm;

import java.util.Date;

/**
 * Stand-in for the interface that Realm's annotation processor generates for {@code Suggestion}: the field accessors that the
 * entity implements and that the generated proxy would override.
 */
public interface com_talrivel_video_db_entyties_SuggestionRealmProxyInterface {
    String realmGet$audioUri();

    void realmSet$audioUri(String value);

    RealmList realmGet$contents();

    void realmSet$contents(RealmList value);

    Date realmGet$created();

    void realmSet$created(Date value);

    String realmGet$flowId();

    void realmSet$flowId(String value);

    String realmGet$name();

    void realmSet$name(String value);

    String realmGet$thumbnailUri();

    void realmSet$thumbnailUri(String value);
}
