package com.talrivel.video.receivers;

import com.utils.executor.IBroadcastEvent;

/**
 * Sent at most once an hour, a little after the hourly wake-up alarm.
 */
public class OnAppWakeupEvent implements IBroadcastEvent {
}
