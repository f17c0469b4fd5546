package com.talrivel.video.db.processors;

import com.talrivel.video.db.entyties.Suggestion;
import com.utils.executor.EventsController;
import com.utils.executor.IBroadcastEvent;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.Sort;

import java.util.Date;
import java.util.List;

/**
 * Stored suggestions. Lists return detached copies. Changes send no event by themselves: callers send one with
 * notifyChanged when they are done.
 */
public class SuggestionProcessor {

    /**
     * Newest first.
     */
    public static List<Suggestion> getAll() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.copyFromRealm(realm.where(Suggestion.class).sort("created", Sort.DESCENDING).findAll());
        }
    }

    public static boolean hasSuggestions() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(Suggestion.class).count() > 0;
        }
    }

    /**
     * Suggestions of a flow created from "from" to "to" (both included; a null bound is open), oldest first.
     */
    public static List<Suggestion> findByFlow(String flowId, Date from, Date to) {
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmQuery<Suggestion> query = realm.where(Suggestion.class).equalTo("flowId", flowId);
            if (from != null) {
                query.greaterThanOrEqualTo("created", from);
            }
            if (to != null) {
                query.lessThanOrEqualTo("created", to);
            }
            return realm.copyFromRealm(query.sort("created", Sort.ASCENDING).findAll());
        }
    }

    /**
     * Suggestions created at exactly this time.
     */
    public static List<Suggestion> findByDate(long createdMs) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.copyFromRealm(realm.where(Suggestion.class).equalTo("created", new Date(createdMs)).findAll());
        }
    }

    public static void create(Suggestion suggestion) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(transaction -> transaction.insertOrUpdate(suggestion));
        }
    }

    /**
     * Removes the stored suggestion of the same flow created at the same time.
     */
    public static void remove(Suggestion suggestion) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(transaction -> transaction.where(Suggestion.class)
                    .equalTo("flowId", suggestion.getFlowId())
                    .equalTo("created", suggestion.getCreated())
                    .findAll()
                    .deleteAllFromRealm());
        }
    }

    /**
     * Removes every stored suggestion that is sameAs this one.
     */
    public static void removeSameAs(Suggestion suggestion) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(transaction -> {
                for (Suggestion stored : transaction.where(Suggestion.class).findAll()) {
                    if (stored.sameAs(suggestion)) {
                        stored.deleteFromRealm();
                    }
                }
            });
        }
    }

    public static void notifyChanged() {
        EventsController.sendEvent(new SuggestionChangedEvent());
    }

    public static class SuggestionChangedEvent implements IBroadcastEvent {
    }
}
