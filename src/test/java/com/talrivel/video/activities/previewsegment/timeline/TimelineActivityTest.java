package com.talrivel.video.activities.previewsegment.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.preview.PreviewState;
import com.talrivel.video.FilmFixture;
import com.talrivel.video.MainLooper;
import com.talrivel.video.R;
import com.talrivel.video.activities.previewsegment.created.CreateFilmActivity;
import com.talrivel.video.activities.previewsegment.created.CreateFilmActivity_;
import com.talrivel.video.controllers.media.MediaSegmentsFactory;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.loaders.ResourceLoader;
import com.talrivel.video.loaders.ResourceType;
import com.talrivel.video.preview.PreviewController;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The timeline as the film editor's trim button opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class TimelineActivityTest {

    private WorkSpace workSpace;
    private ActivityController<CreateFilmActivity_> editorController;
    private CreateFilmActivity_ editor;
    private ShadowActivity.IntentForResult opened;
    private ActivityController<TimelineActivity_> controller;
    private TimelineActivity_ timeline;
    private final Canvas frame = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    private long downTime;
    private float fingerX;
    private float fingerY;

    static void waitFor(BooleanSupplier condition, String what) {
        assertTrue(what, MainLooper.runUntil(condition, Duration.ofMinutes(10)));
    }

    @Before
    public void setUp() throws Exception {
        FilmFixture film = new FilmFixture();
        // The music's format as a real file has it, with its length (the timeline draws its waveform).
        MediaExtractor music = new MediaExtractor();
        music.setDataSource(ResourceLoader.getResourceFile(film.music.getAudioUri(), ResourceType.AUDIO_RESOURCE).getPath());
        music.getTrackFormat(0).setLong(MediaFormat.KEY_DURATION, FilmFixture.MUSIC_DURATION_MS * 1000);
        music.release();
        workSpace = film.createWorkSpace();
        WorkSpaceController.setCurrentWorkSpace(workSpace);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CreateFilmActivity.start(home, false, null, R.string.main_list_transition);
        editorController = Robolectric.buildActivity(CreateFilmActivity_.class, shadowOf(home).getNextStartedActivity()).setup();
        editor = editorController.get();
        waitFor(() -> PreviewController.getInstance().getPreviewState() == PreviewState.PLAYING, "the preview to play");

        editor.findViewById(R.id.action_button_trim).performClick();
        waitFor(() -> {
            opened = shadowOf(editor).getNextStartedActivityForResult();
            return opened != null && TimelineActivity_.class.getName().equals(opened.intent.getComponent().getClassName());
        }, "the timeline to open");
        assertEquals(7, opened.requestCode);
        // The host runs no activity transitions: without the shared picture the screen starts at once.
        Intent intent = new Intent(opened.intent);
        intent.removeExtra(TimelineActivity_.KEY_EXTRA);
        controller = Robolectric.buildActivity(TimelineActivity_.class, intent).setup();
        timeline = controller.get();
        waitFor(() -> timeline.timelineThumbnailAdapter != null && timeline.timelineThumbnailAdapter.getItemCount() > 0
                && timeline.recyclerView.getChildCount() > 0, "the segments");
    }

    @After
    public void tearDown() {
        if (!timeline.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (!editor.isDestroyed()) {
            editorController.pause().stop().destroy();
        }
        PreviewController.getInstance().release();
        WorkSpaceController.reset();
    }

    /**
     * A finger event on the list, then a frame of the list: the host draws no frames by itself,
     * and the dragged item moves on screen as the list draws it.
     */
    private void touch(int action, float x, float y, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        timeline.recyclerView.dispatchTouchEvent(event);
        event.recycle();
        MainLooper.runFor(Duration.ofMillis(50));
        timeline.recyclerView.draw(frame);
    }

    private List<MediaSegment> segments() {
        return new ArrayList<>(timeline.timelineThumbnailAdapter.getAdapterData());
    }

    /**
     * Long-presses the middle of the item at the position, which picks it up.
     */
    private RecyclerView.ViewHolder pickUp(int position) {
        RecyclerView.ViewHolder holder = timeline.recyclerView.findViewHolderForAdapterPosition(position);
        fingerX = holder.itemView.getLeft() + holder.itemView.getWidth() / 2f;
        fingerY = holder.itemView.getTop() + holder.itemView.getHeight() / 2f;
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, fingerX, fingerY, downTime);
        MainLooper.runFor(Duration.ofMillis(800));
        return holder;
    }

    /**
     * Moves the finger in small steps by (dx, dy) until the condition holds, letting the list
     * lay out between steps.
     */
    private void moveUntil(float dx, float dy, BooleanSupplier arrived) {
        for (int i = 0; i < 200 && !arrived.getAsBoolean(); i++) {
            fingerX += dx;
            fingerY += dy;
            touch(MotionEvent.ACTION_MOVE, fingerX, fingerY, downTime);
        }
    }

    private void drop() {
        touch(MotionEvent.ACTION_UP, fingerX, fingerY, downTime);
        MainLooper.runFor(Duration.ofSeconds(1));
    }

    private static List<String> names(List<MediaSegment> segments) {
        List<String> names = new ArrayList<>();
        for (MediaSegment s : segments) {
            names.add(s.isEmpty() ? "EMPTY" : s.getMediaInfo().getUri().getLastPathSegment());
        }
        return names;
    }

    @Test
    public void aDraggedClipMovesAndOneDroppedOnTheBinLeavesAnEmptySlotThatTheEditorPlays() {
        List<String> order = names(segments());
        RecyclerView.ViewHolder dragged = pickUp(1);
        moveUntil(-16, 0, () -> dragged.getAdapterPosition() == 0);
        drop();
        order.add(0, order.remove(1));
        assertEquals(order, names(segments()));

        // Up out of the row, then along it until the item is over the bin.
        RecyclerView.ViewHolder binned = pickUp(2);
        Rect row = new Rect();
        Rect bin = new Rect();
        Rect item = new Rect();
        timeline.recyclerView.getChildAt(0).getGlobalVisibleRect(row);
        moveUntil(0, -16, () -> binned.itemView.getGlobalVisibleRect(item) && item.bottom < row.top);
        timeline.btnDelete.getGlobalVisibleRect(bin);
        float step = bin.centerX() > item.centerX() ? 8 : -8;
        moveUntil(step, 0, () -> binned.itemView.getGlobalVisibleRect(item) && Math.abs(item.centerX() - bin.centerX()) <= 8);
        drop();
        order.set(2, "EMPTY");
        assertEquals(order, names(segments()));

        timeline.btnAction.performClick();
        MainLooper.runFor(Duration.ofSeconds(1));
        assertTrue(timeline.isFinishing());
        shadowOf(editor).receiveResult(opened.intent, shadowOf(timeline).getResultCode(), shadowOf(timeline).getResultIntent());
        waitFor(() -> PreviewController.getInstance().getPreviewState() == PreviewState.PLAYING, "the editor to play");
        List<MediaSegment> played = new ArrayList<>(PreviewController.getInstance().getMediaPlayInfo().getVideoSegments());
        MediaSegmentsFactory.filterSegments(played);
        assertEquals(order, names(played));
    }
}
