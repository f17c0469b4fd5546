package com.talrivel.video.factories;

import android.net.Uri;

import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.AudioEffectsManager;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceManager;
import com.talrivel.video.project.exeptions.WriteWorkSpaceException;
import com.talrivel.video.utils.ConnectUtils;
import com.utils.Log;
import com.utils.executor.Executor;
import com.utils.runnable.ObjRunnable;

import java.util.Collection;

/**
 * Makes a new film project from the files the user picked.
 */
public class CreateProjectFactory {
    private static final String TAG = Log.getTag(CreateProjectFactory.class);

    /**
     * In the background: a workspace of the files with a random music track (one that is at hand
     * when offline), written to its folder. The callback gets it on that background thread.
     */
    public static void newInstance(Collection<Uri> uris, ObjRunnable<WorkSpace> callback) {
        Executor.runInBackground(() -> {
            AudioEffect audioEffect = AudioEffectsManager.getRandomAudioEffect(!ConnectUtils.isConnected());
            WorkSpace workSpace = audioEffect != null
                    ? WorkSpaceManager.createWorkSpace(uris, audioEffect)
                    : WorkSpaceManager.createWorkSpace(uris);
            write(workSpace);
            callback.run(workSpace);
        });
    }

    static void write(WorkSpace workSpace) {
        try {
            WorkSpaceManager.write(workSpace);
        } catch (WriteWorkSpaceException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
