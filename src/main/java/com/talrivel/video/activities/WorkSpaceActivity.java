package com.talrivel.video.activities;

import androidx.annotation.Nullable;

import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceController;

/**
 * Screen that works on the film being edited: the current workspace, or null when there is none.
 */
public class WorkSpaceActivity extends BaseActivity {

    @Nullable
    public WorkSpace getWorkSpace() {
        return WorkSpaceController.getCurrentWorkSpace();
    }
}
