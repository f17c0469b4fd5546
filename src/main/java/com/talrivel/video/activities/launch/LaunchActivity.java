/*
 * Once the activity is shown, it waits 500 ms and runs the launch tasks. It then plays the logo
 * and opens the main screen when the current lap finishes.
 */
package com.talrivel.video.activities.launch;

import com.talrivel.video.activities.BaseActivity;
import com.talrivel.video.views.logo.AniLogoView;
import com.utils.executor.Executor;

/**
 * 启动界面
 */
public class LaunchActivity extends BaseActivity {

    protected AniLogoView aniLogoView;

    @Override
    protected void onStart() {
        super.onStart();
        // Runs again whenever the activity comes back to the foreground.
        Executor.runInUIThreadAsync(
                //do some tasks first
                () -> LaunchController.doLaunchTasks(this, list -> {
                    aniLogoView.play(0L);//now task is finished
                    aniLogoView.stopOnLapFinished(() -> LaunchController.openMainActivity(LaunchActivity.this, 0L));
                }), 500L
        );

    }
}
