package com.talrivel.video.activities.previewvideo.result;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.talrivel.video.project.WorkSpaceEventManager;
import com.utils.Log;

/**
 * Told by the share chooser (VideoPreviewController) which app the user picked to share the film
 * with; a pick counts as the film being shared.
 */
public class AppChooserReceiver extends BroadcastReceiver {
    private static final String TAG = Log.getTag(AppChooserReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        Log.i(TAG, "Shared with: ", chosen);
        if (chosen != null) {
            WorkSpaceEventManager.onFlowShared();
        }
    }
}
