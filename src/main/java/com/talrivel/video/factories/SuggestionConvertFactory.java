package com.talrivel.video.factories;

import com.talrivel.video.db.entyties.Suggestion;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceManager;
import com.utils.executor.Executor;
import com.utils.runnable.ObjRunnable;

/**
 * Makes a film project from a suggested film.
 */
public class SuggestionConvertFactory {

    /**
     * In the background: a workspace of the suggestion's media and music, written to its folder.
     * The callback gets it on that background thread.
     */
    public static void convert(Suggestion suggestion, ObjRunnable<WorkSpace> callback) {
        Executor.runInBackground(() -> {
            WorkSpace workSpace = WorkSpaceManager.createWorkSpace(suggestion);
            CreateProjectFactory.write(workSpace);
            callback.run(workSpace);
        });
    }
}
