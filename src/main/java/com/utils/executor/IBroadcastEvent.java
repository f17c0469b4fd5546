package com.utils.executor;

/**
 * Marks an event that {@link EventsController#sendEvent(IBroadcastEvent)} hands to the holders
 * registered for its class.
 */
public interface IBroadcastEvent {
}
