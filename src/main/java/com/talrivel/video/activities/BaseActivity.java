package com.talrivel.video.activities;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;

import com.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: a log tag named after the screen's class, whether the screen is
 * started, and work to run once it has stopped.
 */
public class BaseActivity extends AppCompatActivity {

    protected String TAG = Log.getTag(getClass());

    private boolean running = false;
    private final List<Runnable> onStoppedOnce = new ArrayList<>();
    private LoaderManager loaderManager;

    /**
     * One LoaderManager for the screen's life. The library hands out a new one on each call, and
     * ContentLoaderManager finds a screen's loaders (to restart them when their content changes)
     * under the LoaderManager they were started with, which it holds only weakly.
     */
    @NonNull
    @Override
    public LoaderManager getSupportLoaderManager() {
        if (loaderManager == null) {
            loaderManager = super.getSupportLoaderManager();
        }
        return loaderManager;
    }

    /**
     * True from onStart to onStop.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Runs the task once, when the screen next stops; at once if it is stopped already.
     */
    public void waitForStoppedOnce(@NonNull Runnable task) {
        if (running) {
            onStoppedOnce.add(task);
        } else {
            task.run();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        running = true;
    }

    @Override
    protected void onStop() {
        running = false;
        super.onStop();
        List<Runnable> tasks = new ArrayList<>(onStoppedOnce);
        onStoppedOnce.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }
}
