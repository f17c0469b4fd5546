package com.utils.executor;

import com.utils.Log;
import com.utils.runnable.ObjRunnable;
import com.utils.runnable.ObjRunnable2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An in-process event bus keyed by event class.
 * <p>
 * {@link #onReceiveEvent} holders deliver on the UI thread and start paused: their owners resume
 * them (usually in onResume) and pause them again; events that arrive while a holder is paused are
 * dropped. {@link #onReceiveEventAsync} holders deliver on a background thread and start active.
 * {@link #createEvent} makes a paused holder that is registered only by {@link #register}.
 * The registry holds each holder strongly and its owner weakly; holders whose owner is gone are
 * dropped.
 */
public final class EventsController {
    private static final String TAG = Log.getTag(EventsController.class);

    private static final List<EventHolder<?, ?>> holders = new CopyOnWriteArrayList<>();

    private EventsController() {
    }

    public static <E extends IBroadcastEvent, H> EventHolder<E, H> onReceiveEvent(H owner, Class<E> eventClass, ObjRunnable2<E, H> action) {
        EventHolder<E, H> holder = createEvent(owner, eventClass, action, false);
        register(holder);
        return holder;
    }

    public static <E extends IBroadcastEvent> EventHolder<E, Object> onReceiveEvent(Object owner, Class<E> eventClass, ObjRunnable<E> action) {
        return onReceiveEvent(owner, eventClass, (ObjRunnable2<E, Object>) (event, o) -> action.run(event));
    }

    public static <E extends IBroadcastEvent> EventHolder<E, ?> onReceiveEventAsync(Class<E> eventClass, ObjRunnable<E> action) {
        return onReceiveEventAsync(null, eventClass, (ObjRunnable2<E, Object>) (event, o) -> action.run(event));
    }

    public static <E extends IBroadcastEvent, H> EventHolder<E, H> onReceiveEventAsync(H owner, Class<E> eventClass, ObjRunnable2<E, H> action) {
        EventHolder<E, H> holder = createEvent(owner, eventClass, action, true);
        holder.resume();
        register(holder);
        return holder;
    }

    /** A paused holder, not registered yet; async selects delivery on a background thread. */
    public static <E extends IBroadcastEvent, H> EventHolder<E, H> createEvent(H owner, Class<E> eventClass, ObjRunnable2<E, H> action, boolean async) {
        return new EventHolder<>(owner, eventClass, action, async);
    }

    public static void register(IEventHolder holder) {
        if (holder instanceof EventHolder && !holders.contains(holder)) {
            holders.add((EventHolder<?, ?>) holder);
        }
    }

    public static void unregister(IEventHolder holder) {
        holders.remove(holder);
    }

    public static void pauseEvents(IEventHolder holder) {
        if (holder != null) {
            holder.pause();
        }
    }

    public static void resumeEvents(IEventHolder holder) {
        if (holder != null) {
            holder.resume();
        }
    }

    /** Removes the owner's holders for exactly this event class. */
    public static void unregisterByClass(Object owner, Class<? extends IBroadcastEvent> eventClass) {
        for (EventHolder<?, ?> holder : holders) {
            if (holder.isOwnedBy(owner) && holder.getEventClass() == eventClass) {
                holders.remove(holder);
            }
        }
    }

    /** Removes every holder of the owner. */
    public static void unregisterHolder(Object owner) {
        for (EventHolder<?, ?> holder : holders) {
            if (holder.isOwnedBy(owner)) {
                holders.remove(holder);
            }
        }
    }

    /** Hands the event to every resumed holder registered for its class (or a supertype). */
    public static void sendEvent(IBroadcastEvent event) {
        for (EventHolder<?, ?> holder : holders) {
            if (holder.isOwnerGone()) {
                holders.remove(holder);
            } else if (holder.isResumed() && holder.getEventClass().isInstance(event)) {
                if (holder.isAsync()) {
                    Executor.runInBackgroundAsync(() -> holder.deliver(event));
                } else {
                    Executor.runInUIThread(() -> holder.deliver(event));
                }
            }
        }
    }

    public static void sendEvent(IBroadcastEvent event, long delayMs) {
        Executor.runInBackgroundAsync(() -> sendEvent(event), delayMs);
    }
}
