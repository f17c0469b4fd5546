package com.utils.executor;

import com.utils.runnable.ObjCallable;
import com.utils.runnable.ObjCallable2;
import com.utils.runnable.ObjRunnable2;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One receiver of events of class E, on behalf of an owner of type H. The owner is held weakly, so
 * the holder does not keep it alive; once the owner is gone the holder is dropped. The action gets
 * the event and the owner, on the UI thread or, for an async holder, on a background thread.
 */
public class EventHolder<E extends IBroadcastEvent, H> implements IEventHolder {
    private final Class<E> eventClass;
    private final WeakReference<H> ownerRef;
    private final boolean hasOwner;
    private final ObjRunnable2<E, H> action;
    private final boolean async;
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean received = new AtomicBoolean(false);
    private volatile ObjCallable2<E, H, Boolean> acceptFilter;
    private volatile boolean receiveOnce;

    EventHolder(H owner, Class<E> eventClass, ObjRunnable2<E, H> action, boolean async) {
        this.ownerRef = new WeakReference<>(owner);
        this.hasOwner = owner != null;
        this.eventClass = eventClass;
        this.action = action;
        this.async = async;
    }

    /** Only events for which the filter gives true are delivered. */
    public EventHolder<E, H> setOnAcceptEvent(ObjCallable<E, Boolean> filter) {
        return setOnAcceptEvent((event, owner) -> filter.call(event));
    }

    public EventHolder<E, H> setOnAcceptEvent(ObjCallable2<E, H, Boolean> filter) {
        this.acceptFilter = filter;
        return this;
    }

    /** The holder unregisters itself after the first event it accepts. */
    public EventHolder<E, H> receiveOnce() {
        this.receiveOnce = true;
        return this;
    }

    @Override
    public EventHolder<E, H> resume() {
        resumed.set(true);
        return this;
    }

    @Override
    public EventHolder<E, H> pause() {
        resumed.set(false);
        return this;
    }

    boolean isResumed() {
        return resumed.get();
    }

    boolean isAsync() {
        return async;
    }

    Class<E> getEventClass() {
        return eventClass;
    }

    /** The owner; null also when there never was one. */
    H getOwner() {
        return ownerRef.get();
    }

    boolean isOwnerGone() {
        return hasOwner && ownerRef.get() == null;
    }

    boolean isOwnedBy(Object owner) {
        return hasOwner && ownerRef.get() == owner;
    }

    /** Runs the action if the holder is still resumed and the event passes the filter. */
    void deliver(IBroadcastEvent broadcastEvent) {
        if (!resumed.get() || !eventClass.isInstance(broadcastEvent)) {
            return;
        }
        H owner = ownerRef.get();
        if (hasOwner && owner == null) {
            EventsController.unregister(this);
            return;
        }
        E event = eventClass.cast(broadcastEvent);
        ObjCallable2<E, H, Boolean> filter = acceptFilter;
        if (filter != null && !Boolean.TRUE.equals(filter.call(event, owner))) {
            return;
        }
        if (receiveOnce) {
            if (!received.compareAndSet(false, true)) {
                return;
            }
            EventsController.unregister(this);
        }
        action.run(event, owner);
    }
}
