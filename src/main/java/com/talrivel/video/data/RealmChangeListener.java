package com.talrivel.video.data;

import io.realm.RealmObject;
import io.realm.RealmResults;

/**
 * Runs an action each time the watched results change. It watches one result set at a time.
 */
public class RealmChangeListener<T extends RealmObject> {

    private final io.realm.RealmChangeListener<RealmResults<T>> listener;
    private RealmResults<T> data;

    public RealmChangeListener(Runnable onChanged) {
        listener = results -> onChanged.run();
    }

    /**
     * Stops watching the previous results and starts watching these. Must be called on a looper thread, where the
     * action will run.
     */
    public void updateData(RealmResults<T> data) {
        release();
        this.data = data;
        data.addChangeListener(listener);
    }

    public void release() {
        if (data != null) {
            data.removeChangeListener(listener);
            data = null;
        }
    }
}
