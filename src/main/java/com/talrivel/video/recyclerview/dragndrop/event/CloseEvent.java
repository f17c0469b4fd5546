package com.talrivel.video.recyclerview.dragndrop.event;

import com.utils.executor.IBroadcastEvent;

/**
 * event to collapse all item views
 */
public class CloseEvent implements IBroadcastEvent {
}
