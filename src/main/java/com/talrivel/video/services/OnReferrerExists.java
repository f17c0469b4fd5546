package com.talrivel.video.services;

import com.utils.executor.IBroadcastEvent;

/**
 * The install referrer that the Play Store gave the app, such as "flow_id=last_week&created=…".
 */
public class OnReferrerExists implements IBroadcastEvent {
    private final String installReferrer;

    public OnReferrerExists(String installReferrer) {
        this.installReferrer = installReferrer;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }
}
