package com.talrivel.video.activities.previewsegment;

import com.talrivel.video.activities.WorkSpaceActivity;
import com.talrivel.video.preview.PreviewController;

/**
 * Screen that shows the current workspace through the shared preview player. The subclasses
 * drive the preview; this only hands them the controller.
 */
public class BasePreviewActivity extends WorkSpaceActivity {

    public PreviewController getPreviewController() {
        return PreviewController.getInstance();
    }
}
