/*
 * Keeps one process-wide current workspace in a static field that callers read, replace or clear,
 * and passes it to WorkSpaceManager.safeWrite when saving.
 */
package com.talrivel.video.project;

import com.utils.executor.Executor;

public class WorkSpaceController {

    private static WorkSpace currentWorkSpace;

    public static WorkSpace getCurrentWorkSpace() {
        return currentWorkSpace;
    }

    public static void setCurrentWorkSpace(WorkSpace currentWorkSpace) {
        WorkSpaceController.currentWorkSpace = currentWorkSpace;
    }

    public static void reset(){
        WorkSpaceController.currentWorkSpace = null;
    }

    public static void save(){
        Executor.doIfExists(currentWorkSpace, WorkSpaceManager::safeWrite);
    }

    public static boolean equals(WorkSpace ws1, WorkSpace ws2){
        // Two nulls count as equal, and a null first argument with a non-null second gives false
        // without calling equals.
        return ws1 == ws2 ||(ws1 != null && ws1.equals(ws2));
    }
}
