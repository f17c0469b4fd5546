package com.talrivel.video.events;

import com.utils.executor.IBroadcastEvent;

/**
 * Sent when the media library got a file newer than every file seen before.
 */
public class MediaContentChangedEvent implements IBroadcastEvent {
}
