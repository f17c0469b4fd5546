package com.talrivel.video.data.loaders;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.utils.Log;
import com.utils.executor.SuspendValue;

import java.util.concurrent.TimeUnit;

/**
 * Configuration from Firebase Remote Config. The values are fetched once, when the loader is made;
 * a read waits for that fetch for a while, then reads what is active.
 */
public class FirebaseRemoteConfigLoader implements IConfigLoader {
    private static final String TAG = Log.getTag(FirebaseRemoteConfigLoader.class);
    private static final long FETCH_TIMEOUT_SEC = 10;

    private static final SuspendValue<FirebaseRemoteConfigLoader> sInstance = new SuspendValue<>(FirebaseRemoteConfigLoader::new);

    public static FirebaseRemoteConfigLoader getInstance() {
        return sInstance.get();
    }

    private final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    private final Task<Boolean> fetchTask = remoteConfig.fetchAndActivate();

    private FirebaseRemoteConfigLoader() {
    }

    @Override
    public String getString(String key) {
        try {
            Tasks.await(fetchTask, FETCH_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.w(TAG, "Fetch fail: ", e.getMessage());
        }
        return remoteConfig.getString(key);
    }
}
