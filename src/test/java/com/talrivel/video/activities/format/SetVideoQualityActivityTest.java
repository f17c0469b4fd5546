/*
 * Checks the video quality screen under Robolectric. setUp makes a current workspace with a small
 * PNG thumbnail and a 60-second target duration. The test opens the screen through its static
 * opener from a plain caller, taps the third list item, compares the shown size text with
 * sizeText, then reads the returned effect after Done. tearDown clears the current workspace, so
 * no later test inherits it.
 */
package com.talrivel.video.activities.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.talrivel.video.R;
import com.talrivel.video.Taps;
import com.talrivel.video.data.models.effects.VideoQualityEffect;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceController;
import com.talrivel.video.project.WorkSpaceManager;
import com.talrivel.video.transcoder.Transcoder;
import com.utils.PackageUtils;
import com.utils.VideoAspectRatio;
import com.utils.VideoResolution;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

/**
 * The film editor opens the quality screen for request 5 and reads the chosen VideoQualityEffect
 * from "EXTRA_RESULT". The screen shows the film's estimated size for the chosen quality.
 */
@RunWith(RobolectricTestRunner.class)
public class SetVideoQualityActivityTest {

    /**
     * sizeText divides this by 1000, so estimates are asked for 60 seconds, the same 60 written
     * literally in the comparison further down.
     */
    private static final long DURATION_MS = 60_000;

    @Before
    public void setUp() throws Exception {
        PackageUtils.setAppContext(RuntimeEnvironment.getApplication());
        // A real 32x32 PNG is written to the app's files folder, so the thumbnail Uri names an
        // image file that decodes.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The contents are empty: only the thumbnail and the target duration are set on this
        // workspace.
        WorkSpace workSpace = WorkSpaceManager.createWorkSpace(Collections.emptyList());
        workSpace.setThumbnailUri(Uri.fromFile(photo));
        workSpace.setUserTargetDurationMs(DURATION_MS);
        WorkSpaceController.setCurrentWorkSpace(workSpace);
    }

    @After
    public void tearDown() {
        WorkSpaceController.setCurrentWorkSpace(null);
    }

    /**
     * Formats the estimate with the platform's short file size formatter, so assertions compare
     * finished strings rather than byte counts.
     */
    private static String sizeText(VideoResolution resolution) {
        return Formatter.formatShortFileSize(RuntimeEnvironment.getApplication(),
                Transcoder.getEstimatedFileSize(resolution, VideoAspectRatio.ASPECT_RATIO_1x1, DURATION_MS / 1000));
    }

    @Test
    public void theTappedQualityIsReturnedAndItsSizeShown() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SetVideoQualityActivity.openSetVideoQuality(caller);
        // The caller's shadow records the intent the opener started for result, with its request
        // code.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(5, started.requestCode);

        SetVideoQualityActivity_ screen = Robolectric.buildActivity(SetVideoQualityActivity_.class, started.intent).setup().get();
        // Runs the main looper's pending work before the size text is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView fileSize = screen.findViewById(R.id.file_size);
        // The film has no quality of its own yet, so it is 720p.
        assertEquals(sizeText(VideoResolution.HD_720p), fileSize.getText().toString());

        // 480p, 720p, 1080p: a larger size, counted up with the up arrow.
        Taps.tapItem(screen.findViewById(R.id.filters_list), 2);
        // This is checked right after the tap, before the looper clock moves; the size text is
        // compared only after two more seconds of queued work have run.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.aniView).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(sizeText(VideoResolution.FullHD_1080p), fileSize.getText().toString());
        // Makes sure the two estimates differ, so the text check above cannot pass just because
        // both sizes give the same text.
        assertTrue(Transcoder.getEstimatedFileSize(VideoResolution.FullHD_1080p, VideoAspectRatio.ASPECT_RATIO_1x1, 60)
                > Transcoder.getEstimatedFileSize(VideoResolution.HD_720p, VideoAspectRatio.ASPECT_RATIO_1x1, 60));

        screen.findViewById(R.id.done).performClick();
        // Lets the click's posted work finish before the result code and intent are read from the
        // shadow.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        VideoQualityEffect chosen = (VideoQualityEffect) shadowOf(screen).getResultIntent().getSerializableExtra("EXTRA_RESULT");
        assertEquals(VideoResolution.FullHD_1080p, chosen.getVideoResolution());
    }
}
