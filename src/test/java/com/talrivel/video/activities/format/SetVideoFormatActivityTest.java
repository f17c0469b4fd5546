/*
 * Checks the format screen's result. A tapped row followed by done returns that row's
 * VideoFormatEffect with RESULT_OK; a tapped row followed by cancel returns RESULT_CANCELED.
 * Before each test an empty workspace is made current through a static call, and after the test it
 * is cleared, so it does not carry into the next test.
 */
package com.talrivel.video.activities.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.video.R;
import com.talrivel.video.Taps;
import com.talrivel.video.data.models.effects.VideoFormatEffect;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceController;
import com.talrivel.video.project.WorkSpaceManager;
import com.utils.PackageUtils;
import com.utils.VideoAspectRatio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

/**
 * The film editor opens the format screen for request 4 and reads the chosen VideoFormatEffect
 * from "EXTRA_RESULT".
 */
@RunWith(RobolectricTestRunner.class)
public class SetVideoFormatActivityTest {

    @Before
    public void setUp() {
        PackageUtils.setAppContext(RuntimeEnvironment.getApplication());
        // A workspace with no media is enough here, made current for the screen to read.
        WorkSpace workSpace = WorkSpaceManager.createWorkSpace(Collections.emptyList());
        WorkSpaceController.setCurrentWorkSpace(workSpace);
    }

    @After
    public void tearDown() {
        WorkSpaceController.setCurrentWorkSpace(null);
    }

    @Test
    public void theTappedFormatIsReturnedOnDone() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The screen is started for a result from the caller, and the intent recorded by the
        // caller's shadow is what the screen is then built from.
        SetVideoFormatActivity.openSetVideoFormat(caller);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(4, started.requestCode);

        SetVideoFormatActivity_ screen = Robolectric.buildActivity(SetVideoFormatActivity_.class, started.intent).setup().get();
        // Lets the list lay out its rows; tapItem looks its row up by position.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView formats = screen.findViewById(R.id.filters_list);
        // 1:1, 16:9, 9:16
        Taps.tapItem(formats, 1);
        screen.findViewById(R.id.done).performClick();
        // Runs whatever the done click posted, so the result code and finishing are set before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The chosen effect travels in the result as a Serializable extra.
        VideoFormatEffect chosen = (VideoFormatEffect) result.getSerializableExtra("EXTRA_RESULT");
        assertEquals(VideoAspectRatio.ASPECT_RATIO_16x9, chosen.getAspectRatio());
    }

    @Test
    public void cancelLeavesTheFormatUnchosen() {
        // Built straight from an intent with no caller, so nothing receives a result; the cancel
        // path must still set RESULT_CANCELED and finish.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetVideoFormatActivity_.class);
        SetVideoFormatActivity_ screen = Robolectric.buildActivity(SetVideoFormatActivity_.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 2 is 9:16; choosing it and then cancelling must not become a result.
        Taps.tapItem(screen.findViewById(R.id.filters_list), 2);
        screen.findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
