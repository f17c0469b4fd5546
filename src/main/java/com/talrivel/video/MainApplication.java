package com.talrivel.video;

import com.talrivel.video.activities.ActivityController;
import com.utils.PackageUtils;

/**
 * The process's Application, named in the manifest. It makes the application context known to the
 * helpers, starts tracking the app's screens, then runs the app's start-up wiring.
 */
public class MainApplication extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PackageUtils.setAppContext(this);
        ActivityController.register(this);
        new com.talrivel.video.Application().onCreate(this);
    }
}
