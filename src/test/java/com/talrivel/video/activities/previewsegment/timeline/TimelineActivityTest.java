package com.talrivel.video.activities.previewsegment.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.preview.PreviewState;
import com.talrivel.video.FilmFixture;
import com.talrivel.video.MainLooper;
import com.talrivel.video.R;
import com.talrivel.video.Taps;
import com.talrivel.video.activities.previewsegment.created.CreateFilmActivity;
import com.talrivel.video.activities.previewsegment.created.CreateFilmActivity_;
import com.talrivel.video.activities.previewsegment.editmedia.EditVideoActivity_;
import com.talrivel.video.activities.selected.SelectedFilesFragmentActivity_;
import com.talrivel.video.activities.selected.SelectedFilesManager;
import com.talrivel.video.controllers.media.MediaSegmentsFactory;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.data.models.templates.SpeedMarker;
import com.talrivel.video.loaders.ResourceLoader;
import com.talrivel.video.loaders.ResourceType;
import com.talrivel.video.preview.PreviewController;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceController;
import com.talrivel.video.project.WorkSpaceManager;
import com.talrivel.video.views.adapters.BaseTimelineThumbnailAdapter;
import com.utils.executor.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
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

    /**
     * Carries the item to the bin and drops it.
     */
    private void dropOnBin(int position) {
        carryToBin(pickUp(position));
        drop();
    }

    /**
     * Drags the picked-up item up out of the row, then along it until it is over the bin.
     */
    private void carryToBin(RecyclerView.ViewHolder binned) {
        Rect row = new Rect();
        Rect bin = new Rect();
        Rect item = new Rect();
        timeline.recyclerView.getChildAt(0).getGlobalVisibleRect(row);
        moveUntil(0, -16, () -> binned.itemView.getGlobalVisibleRect(item) && item.bottom < row.top);
        timeline.btnDelete.getGlobalVisibleRect(bin);
        float step = bin.centerX() > item.centerX() ? 8 : -8;
        moveUntil(step, 0, () -> binned.itemView.getGlobalVisibleRect(item) && Math.abs(item.centerX() - bin.centerX()) <= 8);
    }

    /**
     * The workspace's segments as the timeline shows them (without the film's special ones).
     */
    private List<MediaSegment> workSpaceSegments() {
        List<MediaSegment> segments = new ArrayList<>(workSpace.getMediaPlayInfo().getVideoSegments());
        MediaSegmentsFactory.filterSegments(segments);
        return segments;
    }

    /**
     * Scrolls the list until the item at the position is laid out (the list follows the preview's
     * position, which may have moved on).
     */
    private void inView(int position) {
        assertTrue(names(segments()) + " has no " + position, position >= 0);
        // The timeline's tips scroll the list back to its start a second after it is laid out.
        MainLooper.runFor(Duration.ofSeconds(1));
        timeline.recyclerView.scrollToPosition(position);
        waitFor(() -> timeline.recyclerView.findViewHolderForAdapterPosition(position) != null, "the item " + position + " on screen");
        MainLooper.runFor(Duration.ofMillis(200));
    }

    /**
     * Taps the item at the position and returns the screen that the timeline starts for a result.
     */
    private ShadowActivity.IntentForResult tapForResult(int position) {
        Taps.tapItem(timeline.recyclerView, position);
        return MainLooper.runUntil(() -> shadowOf(timeline).getNextStartedActivityForResult(), Duration.ofSeconds(10));
    }

    /**
     * Saves the timeline and hands its result to the film editor; returns the segments the editor
     * then plays (without the film's special ones).
     */
    private List<MediaSegment> saveAndPlay() {
        timeline.btnAction.performClick();
        MainLooper.runFor(Duration.ofSeconds(1));
        assertTrue(timeline.isFinishing());
        shadowOf(editor).receiveResult(opened.intent, shadowOf(timeline).getResultCode(), shadowOf(timeline).getResultIntent());
        waitFor(() -> PreviewController.getInstance().getPreviewState() == PreviewState.PLAYING, "the editor to play");
        List<MediaSegment> played = new ArrayList<>(PreviewController.getInstance().getMediaPlayInfo().getVideoSegments());
        MediaSegmentsFactory.filterSegments(played);
        return played;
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

        dropOnBin(2);
        order.set(2, "EMPTY");
        assertEquals(order, names(segments()));

        assertEquals(order, names(saveAndPlay()));
    }

    @Test
    public void aClipDraggedOverItsNeighbourAndDroppedOnTheBinEmptiesItsOwnSlotInTheFilm() {
        List<String> order = names(segments());
        RecyclerView.ViewHolder binned = pickUp(1);
        // On its way to the bin the finger passes over the clip before it: the list swaps the two.
        moveUntil(-16, 0, () -> binned.getAdapterPosition() == 0);
        carryToBin(binned);
        drop();
        order.set(1, "EMPTY");
        assertEquals(order, names(segments()));
        assertEquals(order, names(workSpaceSegments()));
    }

    @Test
    public void aClipDroppedOnTheBinReachesTheWorkspaceThoughTheListIsRefilledBeforeThat() {
        // A clip moved first: from then on the workspace holds segments of its own.
        RecyclerView.ViewHolder dragged = pickUp(1);
        moveUntil(-16, 0, () -> dragged.getAdapterPosition() == 0);
        drop();
        List<String> order = names(segments());
        MediaSegment binned = segments().get(2);
        carryToBin(pickUp(2));
        // Background work starts in the order it is handed in, each task holding back the next for
        // up to half a second: these hold back the step that applies the drop.
        Semaphore held = new Semaphore(0);
        for (int i = 0; i < 4; i++) {
            Executor.runInBackgroundAsync(held::acquireUninterruptibly);
        }
        touch(MotionEvent.ACTION_UP, fingerX, fingerY, downTime);
        waitFor(() -> segments().get(2) != binned, "the drop");
        // Meanwhile the UI thread refills the list from the workspace, as a start-time Done does.
        timeline.timelineThumbnailAdapter.updateData(workSpace.getMediaPlayInfo());
        held.release(4);
        MainLooper.runFor(Duration.ofSeconds(1));
        order.set(2, "EMPTY");
        assertEquals(order, names(workSpaceSegments()));
    }

    @Test
    public void aTappedClipOpensItsEditorAndTheWindowAndSpeedItReturnsReachTheSavedFilm() {
        int slot = names(segments()).indexOf("clip1.mp4");
        inView(slot);
        ShadowActivity.IntentForResult edit = tapForResult(slot);
        assertEquals(8, edit.requestCode);
        assertEquals(EditVideoActivity_.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(slot, edit.intent.getIntExtra(EditVideoActivity_.SEGMENT_POS_EXTRA, -1));

        // What the editor hands back: the segment, its window's start in the clip (past the old
        // window's end), speed, volume.
        shadowOf(timeline).receiveResult(edit.intent, Activity.RESULT_OK, new Intent()
                .putExtra("EXTRA_RESULT", slot)
                .putExtra("EXTRA_POSITION", 1000L)
                .putExtra("EXTRA_SPEED", SpeedMarker.x0_5.getSpeed())
                .putExtra("EXTRA_VOLUME", 1f));
        MainLooper.runFor(Duration.ofSeconds(1));
        MediaSegment edited = workSpaceSegments().get(slot);
        assertEquals("clip1.mp4", edited.getMediaInfo().getUri().getLastPathSegment());
        assertEquals(SpeedMarker.x0_5.getSpeed(), edited.getSpeedEffect().getSpeedRate(), 0f);
        assertEquals(1_000_000L, edited.getSourceStartUs());
        // The clip's 750 ms beat takes 375 ms of it at half speed.
        assertEquals(375_000L, edited.getSourceDurationUs());

        // The film editor plays the saved window and speed, not a film made anew.
        MediaSegment played = saveAndPlay().get(slot);
        assertEquals(1_000_000L, played.getSourceStartUs());
        assertEquals(375_000L, played.getSourceDurationUs());
        assertEquals(SpeedMarker.x0_5.getSpeed(), played.getSpeedEffect().getSpeedRate(), 0f);
    }

    @Test
    public void aTappedEmptySlotOpensThePickerForOneFileAndThatFileFillsIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        List<String> order = names(segments());
        int slot = order.indexOf("clip2.mp4");
        inView(slot);
        dropOnBin(slot);
        assertEquals("EMPTY", names(segments()).get(slot));

        inView(slot);
        ShadowActivity.IntentForResult pick = tapForResult(slot);
        assertEquals(11, pick.requestCode);
        assertEquals(SelectedFilesFragmentActivity_.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(slot, pick.intent.getIntExtra("EXTRA_RESULT", -1));

        // The picker's single-file result: the slot, the one file (the same video again) and, as it
        // puts it for a highlight, the highlight's start in it.
        Uri video = workSpace.getContents().get(1);
        Intent result = new Intent().putExtra("EXTRA_RESULT", slot).putExtra("EXTRA_POSITION", 1000L);
        SelectedFilesManager.setParamSelectedFiles(result, Collections.singletonList(video));
        shadowOf(timeline).receiveResult(pick.intent, Activity.RESULT_OK, result);
        waitFor(() -> order.equals(names(segments())), "the slot to be filled");
        MainLooper.runFor(Duration.ofSeconds(1));
        assertEquals(order, names(workSpaceSegments()));
        // The window starts at the highlight and is as long as the slot's 750 ms beat.
        assertEquals(1_000_000L, workSpaceSegments().get(slot).getSourceStartUs());
        assertEquals(750_000L, workSpaceSegments().get(slot).getSourceDurationUs());
    }

    @Test
    public void aMusicStartTimeSetOnTheStripIsStoredWithTheWorkspace() throws Exception {
        // The start-time button is drawn left of the first item.
        timeline.recyclerView.scrollBy(-100_000, 0);
        timeline.recyclerView.draw(frame);
        Rect button = new Rect(timeline.waveformItemDecoration.getRectStartTimeButtonBounds());
        assertFalse("the start-time button", button.isEmpty());
        Taps.tap(timeline.recyclerView, button.centerX(), button.centerY());
        MainLooper.runFor(Duration.ofMillis(500));
        assertEquals(BaseTimelineThumbnailAdapter.Mode.START_TIME, timeline.timelineThumbnailAdapter.getMode());

        // The strip moves the start time as it scrolls; done applies it.
        timeline.recyclerView.draw(frame);
        timeline.recyclerView.scrollBy(timeline.recyclerView.getWidth() / 4, 0);
        timeline.recyclerView.draw(frame);
        long startTimeMs = timeline.timelineThumbnailAdapter.getStartTimeMs();
        assertTrue("the start time moved: " + startTimeMs, startTimeMs > 0);
        timeline.findViewById(R.id.done).performClick();
        waitFor(() -> workSpace.getAudioEffectStartTimeMs() == startTimeMs, "the start time in the workspace");
        assertEquals(startTimeMs * 1000, workSpace.getMediaPlayInfo().getAudioSegments().get(0).getSourceStartUs());
        MainLooper.runFor(Duration.ofSeconds(1));
        assertEquals(startTimeMs, WorkSpaceManager.read(workSpace.getWsFile()).getAudioEffectStartTimeMs());
    }
}
