package com.utils.receivers;

import com.utils.executor.EventsController;

/**
 * Removes the event receivers that an owner registered with {@link EventsController}.
 */
public final class ReceiversController {

    private ReceiversController() {
    }

    public static void removeReceiverHolder(Object owner) {
        EventsController.unregisterHolder(owner);
    }
}
