package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Realm's {@code io.realm.RealmResults}: the stored objects that a {@link RealmQuery} matched. Results
 * with change listeners are live: after each committed write they run their query again on the looper thread that
 * registered the listeners and then call them.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private volatile List<E> objects;
    private Handler handler;

    RealmResults(Realm realm, RealmQuery<E> query, List<E> objects) {
        this.realm = realm;
        this.query = query;
        this.objects = objects;
    }

    @Override
    public E get(int index) {
        return objects.get(index);
    }

    @Override
    public int size() {
        return objects.size();
    }

    /**
     * Must be called on a thread with a Looper, where the listener will be called.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        attachToLooper();
        listeners.add(listener);
        Realm.register(this);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            Realm.unregister(this);
        }
    }

    /**
     * Deletes every object of these results from the store. Returns false when there was none.
     */
    public boolean deleteAllFromRealm() {
        boolean deleted = realm.delete(new ArrayList<>(objects));
        objects = new ArrayList<>();
        return deleted;
    }

    Realm getRealmInstance() {
        return realm;
    }

    /**
     * Loads the query later on this thread's looper and then calls the listeners (findAllAsync).
     */
    void loadAsync() {
        attachToLooper();
        handler.post(this::refreshAndNotify);
    }

    /**
     * Called by the store after a commit, on any thread.
     */
    void onCommitted() {
        Handler target = handler;
        if (target != null) {
            target.post(this::refreshAndNotify);
        }
    }

    private void attachToLooper() {
        if (handler == null) {
            Looper looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalStateException("RealmResults need a Looper thread for notifications");
            }
            handler = new Handler(looper);
        }
    }

    private void refreshAndNotify() {
        objects = query.find();
        for (RealmChangeListener<RealmResults<E>> listener : listeners) {
            listener.onChange(this);
        }
    }
}
