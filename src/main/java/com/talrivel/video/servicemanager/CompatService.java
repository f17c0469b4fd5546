package com.talrivel.video.servicemanager;

import androidx.core.app.JobIntentService;

/**
 * A background service that ServiceManager starts as a job: work is handed to onHandleWork on a
 * worker thread, and the system may run it while the app is in the background.
 */
public abstract class CompatService extends JobIntentService {
}
