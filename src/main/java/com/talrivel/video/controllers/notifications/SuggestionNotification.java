/*
 * A single shared instance, held in a SuspendValue and returned by getInstance(), posts with id 1
 * on the suggestions channel. The constructor sets nothing else, so callers set the icon, the text
 * and the intent before calling show().
 */
package com.talrivel.video.controllers.notifications;

import com.utils.executor.SuspendValue;

/**
 * Tells about a new suggested film.
 */
public class SuggestionNotification extends BaseNotification {
    private static final int ID = 1;
    private static final SuspendValue<SuggestionNotification> sInstance = new SuspendValue<>(SuggestionNotification::new);

    public static SuggestionNotification getInstance() {
        return sInstance.get();
    }

    private SuggestionNotification() {
        super(ID, NotificationController.CHANNEL_SUGGESTIONS);
    }
}
