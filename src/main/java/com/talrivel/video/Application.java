/*
 * Runs startup work against the context, which must be an android.app.Application. It refreshes
 * connectivity state now and on every activity resume, and registers a wake-up receiver and a
 * media observer. It also starts two services and creates three loader singletons. Receiver
 * registration and the folder check run on background threads.
 */
package com.talrivel.video;

import android.app.Activity;
import android.content.Context;

import com.talrivel.video.data.loaders.AudioTemplatesLoader;
import com.talrivel.video.data.loaders.RatingBarSettingsLoader;
import com.talrivel.video.loaders.SuggestionFlowsLoader;
import com.talrivel.video.managers.HistoryManager;
import com.talrivel.video.receivers.AppWakeupReceiver;
import com.talrivel.video.servicemanager.ServiceManager;
import com.talrivel.video.services.AppInstanceService;
import com.talrivel.video.services.MediaScanService;
import com.talrivel.video.services.SuggestionsAlarmService;
import com.talrivel.video.utils.ConnectUtils;
import com.talrivel.video.utils.ProjectUtils;
import com.utils.ActivityLifecycleCallbacks;
import com.utils.executor.Executor;

public class Application implements InitApplication {
    @Override
    public void onCreate(Context context) {
        // Read once at startup so the state is already set before the first activity resumes.
        ConnectUtils.updateConnectedState();

        ((android.app.Application) context).registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Refreshed on each resume so connectivity changes made while no activity was in
                // front are picked up.
                ConnectUtils.updateConnectedState();
            }
        });

        Executor.runInBackgroundAsync(() -> AppWakeupReceiver.getInstance().register());
        HistoryManager.init();

        ServiceManager.runService(context, SuggestionsAlarmService.class);

        // Return values are discarded; the calls are made only so that each loader instance is
        // created at startup.
        AudioTemplatesLoader.getInstance();
        SuggestionFlowsLoader.getInstance();
        RatingBarSettingsLoader.getInstance();

        Executor.runInBackgroundAsync(ProjectUtils::checkAppFoldersNomedia);
        MediaScanService.registerMediaObserver();

        ServiceManager.runService(context, AppInstanceService.class);
    }
}
