/*
 * Edits one video segment of the current workspace: it trims the segment on a horizontal thumbnail
 * timeline and changes its speed and volume through two sliding panels. initEditor finds the
 * segment and builds the option list and panels, then onPlayerCreated applies the segment's speed
 * and volume, prepares the clip and calls setupTimeline, which waits for layout before
 * updateTimeline wires the scroll and touch listeners. Each timeline scroll pauses playback, reads
 * the selection into positionMs and durationMs, and prepares the player again for that range.
 * Confirmed speed and volume are written into the segment, and saving returns index, position,
 * speed and volume as the activity result.
 */
package com.talrivel.video.activities.previewsegment.editmedia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.talrivel.video.R;
import com.talrivel.video.activities.previewvideo.BaseVideoPreviewActivity;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.data.models.templates.SpeedMarker;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.player.VideoPlayer;
import com.talrivel.video.cache.DrawableCache;
import com.talrivel.video.views.BubbleSeekBar;
import com.talrivel.video.views.FabImageView;
import com.talrivel.video.views.actionlayout.ActionLayoutItem;
import com.talrivel.video.views.actionlayout.ActionLayoutController;
import com.talrivel.video.views.actionlayout.ActionLayoutListener;
import com.talrivel.video.views.adapters.TimelineAdapter;
import com.talrivel.video.views.optionslist.OptionsListView;
import com.talrivel.video.views.optionslist.ParamType;
import com.talrivel.video.views.optionslist.OptionsFactory;
import com.talrivel.video.views.timeline.ThumbnailProvider;
import com.talrivel.video.views.timeline.TimelineController;
import com.utils.ResourceUtils;
import com.utils.Log;
import com.utils.ViewUtils;
import com.utils.lang.ObjectUtils;
import com.utils.CollectionUtils;
import com.utils.TimeUtils;

import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.Extra;

@EActivity(R.layout.activity_edit_video)
public class EditSegmentActivity extends BaseVideoPreviewActivity implements OptionsListView.OnOptionClickListener, ActionLayoutListener {

    private static final String TAG = "EditSegmentActivity";

    /**
     * Periodic task that moves the timeline selection along with playback; startTimer replaces it
     * and stopTimer clears it.
     */
    private Timer progressTimer;

    /**
     * Holds two panels keyed by the speed and volume tags; they share the include view, fab and
     * container and differ only in their seek bar.
     */
    private ActionLayoutController actionLayout;

    @ViewById(R.id.include)
    protected View includeView;
    @ViewById(R.id.done)
    protected View doneView;

    protected OptionsListView optionsList;

    @ViewById
    protected RecyclerView timelineView;

    /**
     * Receives the DrawableCache key set in startEditorWithTransition, or 0 when the source view
     * had no drawable.
     */
    @Extra
    protected long extraPosition;
    /**
     * Null when the workspace, its play info or the index lookup yields nothing; withSegment then
     * skips its callback.
     */
    @Nullable
    protected MediaSegment segment;
    @Nullable
    protected MediaFile mediaFile;

    /**
     * Pixel width of one thumbnail, read in setupTimeline and used to turn a start time into a
     * scroll distance.
     */
    protected int thumbnailSize;

    @Nullable
    protected TimelineAdapter timelineAdapter;
    protected TimelineController timelineController;

    @ViewById
    protected FabImageView fabButton;
    @ViewById
    protected BubbleSeekBar speedSeekBar;
    @ViewById
    protected BubbleSeekBar volumeSeekBar;

    /**
     * Last confirmed speed and volume; the seek bars may hold pending values until onParamSelected
     * copies them here. Volume is a fraction, so seek bar progress 50 means 0.5.
     */
    protected float speed = 1f;
    protected float volume = 0f;

    /**
     * Offset from the segment list's start index; the sum picks the segment.
     */
    @Extra
    protected int extraIndex = -1;

    /**
     * Holds milliseconds, since setupTimeline assigns getSourceStartUs() / 1000, and it is
     * compared with positionMs; it is saved across recreation.
     */
    @InstanceState
    protected long startPositionUs = 0;

    /**
     * Horizontal scroll in pixels: seeded with the initial scroll in updateTimeline, then
     * increased by each dX.
     */
    protected int scrollOffset = 0;
    /**
     * Negative means not yet computed; updateSegmentBounds fills it once, after the view has a
     * width.
     */
    protected int centerOffset = -1;

    @Override
    protected void initEditor() {
        // The result starts as canceled, so leaving by back or through a dialog reports no change;
        // only saveAndFinish sets RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        // The AtomicInteger lets the lambda add the list's start index: extraIndex 2 with start
        // index 1 reads element 3, and an index outside the list gives null.
        final AtomicInteger index = new AtomicInteger(extraIndex);
        segment = ObjectUtils.map(com.talrivel.video.project.WorkSpaceManager.getWorkSpace(), space ->
                ObjectUtils.map(space.getMediaPlayInfo(), info -> {
                    final List<MediaSegment> segments = info.getVideoSegments();
                    return CollectionUtils.getOrDefault(segments,
                            index.addAndGet(com.talrivel.video.core.SegmentList.of(segments).getStartIndex()), null);
                }));

        // Null whenever segment is null.
        mediaFile = ObjectUtils.map(segment, s -> s.getMediaInfo().getMediaFile());

        optionsList = ViewUtils.findView(this, OptionsListView.class);
        optionsList.setListener(this);
        optionsList.setEnabled(true);
        optionsList.setOptions(OptionsFactory.fromSegment(segment));

        initEffectControls();

        // The panels are registered under the same tags that onSpeedClicked, onVolumeClicked and
        // onParamSelected use.
        actionLayout = ActionLayoutController.create(this)
                .add(ParamType.SPEED.getTag(), ActionLayoutItem.builder()
                        .view(includeView)
                        .fab(fabButton)
                        .seekBar(speedSeekBar)
                        .container(controlsLayout.getContainer())
                        .build())
                .add(ParamType.VOLUME.getTag(), ActionLayoutItem.builder()
                        .view(includeView)
                        .fab(fabButton)
                        .seekBar(volumeSeekBar)
                        .container(controlsLayout.getContainer())
                        .build());
    }

    @Override
    protected long resolveStartPosition() {
        // Turns off autoplay and looping and rewinds to 0; the controller's seek result becomes
        // the start position.
        setPlaybackEnabled(false);
        setLoopEnabled(false);
        return playbackController.seekTo(0);
    }

    @Override
    protected void startTimer() {
        // Posted to the UI thread so that stopping the old timer and creating the new one happen
        // in order; the task runs at once and then every 100 ms.
        ObjectUtils.runOnUiThread(() -> {
            stopTimer();
            progressTimer = new Timer();
            progressTimer.schedule(new TimelineUpdateTask(this), 0, 100);
        });
    }

    @Override
    protected void stopTimer() {
        // Acts only when a timer exists; after cancelling, seekTo(-1) syncs the selection with the
        // player once more.
        ObjectUtils.ifNotNull(progressTimer, t -> {
            t.cancel();
            progressTimer = null;
            seekTo(-1);
        });
    }

    @Override
    protected void onPlaybackProgress(long position, long duration, long bufferedPosition) {

    }

    @Override
    public void onParamHidden(int state) {

    }

    @Click
    protected void onDoneClicked() {
        saveAndFinish();
    }

    protected void setupTimeline() {
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        timelineView.setLayoutManager(linearLayoutManager);
        timelineAdapter = new TimelineAdapter();
        timelineView.setAdapter(timelineAdapter);

        final ThumbnailProvider thumbnailHolder = new ThumbnailProvider(null);
        // The first callback seeks only while playback is stopped. The second pauses a playing
        // clip and prepares the source again for the new range, turning milliseconds into
        // microseconds (offset × 1000), then seeks to 0.
        timelineController = new TimelineController(
                timelineView,
                thumbnailHolder,
                position -> withExoPlayer(p -> {
                    p.seekTo(position);
                }),
                (offset, duration, segmentOffsetUs) ->
                {
                    withReadyPlayer(p -> playbackController.pause());
                    withSegment(segment ->
                            ObjectUtils.ifNotNull(player, v -> {
                                v.prepare(segment.getMediaInfo().getUri(),
                                        offset * 1000,
                                        duration * 1000,
                                        false,
                                        p -> p.seekTo(0L));
                            }));
                });

        timelineView.c(true);
        thumbnailSize = ResourceUtils.getDimensionPixelSize(R.dimen.timeline_thumbnail_size);
        // The argument is twice the number of thumbnails that fit across the screen: a 1080 px
        // width and 120 px thumbnails give 18.
        timelineView.n(2 * ViewUtils.getScreenSize().x / thumbnailSize);
        timelineView.a(thumbnailHolder);

        // Microseconds to milliseconds, e.g. 2,500,000 becomes 2500; 0 when there is no segment.
        startPositionUs = ObjectUtils.mapOrDefault(segment, s -> s.getSourceStartUs() / 1000, 0L);
        // Passes true only when the segment starts at the very beginning of its source.
        timelineAdapter.setFromStart(startPositionUs == 0);

        // updateTimeline needs the measured width and the adapter's items, so it waits for layout.
        com.talrivel.video.recyclerview.helpers.layout.LayoutWaiter.runAfterLayout(timelineView, this::updateTimeline, 100L);

        // updateTimeline reads this segment back from the adapter and returns early while none is
        // set.
        withSegment(s -> timelineAdapter.setSegment(s, thumbnailHolder));
    }

    protected void initEffectControls() {
        // Falls back to speed 1 and volume 0 without a segment. Seek bar changes go live to the
        // player through the callbacks but do not touch the segment.
        speed = ObjectUtils.mapOrDefault(segment, s -> s.getSpeedEffect().getSpeedRate(), 1f);
        EffectSeekBars.setupSpeed(speedSeekBar, speed, this::applyPlaybackSpeed);

        volume = ObjectUtils.mapOrDefault(segment, s -> s.getVolumeEffect().getVolume(), 0f);
        EffectSeekBars.setupVolume(volumeSeekBar, volume, this::setPlayerVolume);
    }

    protected boolean hasUnsavedChanges() {
        // Counts a speed different from the segment's, or a trim moved more than a tenth of one
        // thumbnail's duration: with 1000 ms items, 150 ms counts and 80 ms does not. False before
        // the timeline exists.
        final float defaultSpeed = ObjectUtils.mapOrDefault(segment, s -> s.getSpeedEffect().getSpeedRate(), 1f);
        return timelineAdapter != null &&
                (defaultSpeed != speed || Math.abs(positionMs - startPositionUs) > (timelineAdapter.getItemDurationMs() / 10));
    }

    protected boolean isSpeedChanged() {
        // True when the speed bar sits on a different marker from the one for the confirmed speed.
        return SpeedMarker.findBySpeed(speed).getPos() != speedSeekBar.getProgress();
    }

    protected boolean isVolumeChanged() {
        // Progress is a percentage: volume 0.5 with progress 50 counts as unchanged.
        return this.volume != (((float) volumeSeekBar.getProgress()) / 100);
    }

    protected void updateTimeline() {
        if (timelineAdapter == null) return;

        MediaSegment targetSegment = timelineAdapter.getSegment();
        if (targetSegment == null) return;

        final long duration = TimeUtils.usToMs(targetSegment.getDurationUs());
        // A duration of -1 leaves the labels and selection as they were.
        if (duration > -1) {
            // Resets the position to the segment start; start 2000 and duration 3000 label the
            // ends 2000 and 5000 ms.
            positionMs = startPositionUs;
            ViewUtils.setText(startMarkerView, TimeUtils.formatMs(positionMs));
            ViewUtils.setText(endMarkerView, TimeUtils.formatMs(startPositionUs + duration));
            ViewUtils.setVisible(startMarkerView, true);
            ViewUtils.setVisible(endMarkerView, true);

            timelineController.getSelection().setMediaFile(mediaFile);
            // The selection range is relative to the segment, from 0 to its duration.
            timelineController.getSelection().setRange(0, duration);
        }
        if (startPositionUs > 0 && timelineAdapter.hasItems()) {
            // Turns the start time into pixels: 2500 ms with 1000 ms items and 120 px thumbnails
            // scrolls 2.5 × 120 = 300 px. The scroll listener that adds up dX is registered after
            // this.
            scrollOffset = (int) (((float) startPositionUs / timelineAdapter.getItemDurationMs()) * (float) thumbnailSize);
            timelineView.scrollBy(scrollOffset, 0);
        }
        // A full refresh runs only when setFromStart(true) returns true; otherwise a plain
        // refresh.
        if (timelineAdapter.setFromStart(true)) {
            timelineAdapter.refreshAll();
        } else {
            timelineAdapter.refresh();
        }

        // Seeds positionMs, durationMs and lastTimelineId from the selection before any scroll.
        updateSegmentBounds();

        timelineView.a(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dX, int dY) {
                scrollOffset += dX;
                // On real movement: pause, reread the bounds, and prepare the player again for the
                // new range. It seeks to the selection offset only when the segment id changed.
                if (dX != 0) {
                    timelineAdapter.onTimelineScrolled();
                    withReadyPlayer(p -> pausePlayback(true, false));

                    boolean needDraw = updateSegmentBounds();

                    onTimelineMoved();

                    withSegment(s ->
                            ObjectUtils.ifNotNull(player, v -> {
                                v.prepare(s.getMediaInfo().getUri(),
                                        positionMs * 1000,
                                        durationMs * 1000,
                                        false,
                                        p -> {
                                            if (needDraw) {
                                                p.seekTo(timelineController.getSelection().getOffsetMs());
                                            }
                                        });
                            }));
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // When scrolling settles, playback resumes if a seek was pending and the player is
                // stopped; the flag is cleared either way.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (isSeekPending && !playbackController.isPlaying()) {
                        playbackController.play();
                    }
                    isSeekPending = false;
                }
            }
        });

        timelineView.a(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Any touch on the timeline pauses a playing clip; the default interception result
                // is returned unchanged.
                withReadyPlayer(p -> pausePlayback(true, false));
                return super.onInterceptTouchEvent(rv, e);
            }
        });
    }

    protected void saveAndFinish() {
        // Disabling the fab keeps the result from being built twice.
        ViewUtils.setEnabled(fabButton, false);

        // The caller reads these values under these string keys; position and speed come from the
        // fields, not from the segment.
        final Intent result = new Intent()
                .putExtra("EXTRA_RESULT", extraIndex)
                .putExtra("EXTRA_POSITION", positionMs)
                .putExtra("EXTRA_SPEED", speed)
                .putExtra("EXTRA_VOLUME", volume);

        setResult(Activity.RESULT_OK, result);

        closeEditor();
    }

    protected void showConfirmExitDialog() {
        // One button saves and returns OK; the other closes and keeps the canceled result set in
        // initEditor.
        new MaterialDialog.Builder(this)
                .P(R.string.dialog_confirm_exit_editor_title)
                .i(R.string.dialog_confirm_exit_editor_video_text)
                .O(R.string.dialog_confirm_exit_editor_positive)
                .G(R.string.dialog_confirm_exit_editor_negative)
                .L(ViewUtils.getAttrColor(this, R.attr.dialogButtonColor))
                .D(ViewUtils.getAttrColor(this, R.attr.dialogButtonColor))
                .d((dialog, which) -> saveAndFinish())
                .b((dialog, which) -> closeEditor())
                .a(true)
                .b(true)
                .i();
    }

    protected void showConfirmExitSpeedDialog() {
        // One button confirms the open panel through apply; the other restores it through cancel.
        new MaterialDialog.Builder(this)
                .P(R.string.dialog_confirm_exit_edit_speed_title)
                .i(R.string.dialog_confirm_exit_edit_speed_text)
                .O(R.string.dialog_confirm_exit_edit_speed_positive)
                .G(R.string.dialog_confirm_exit_edit_speed_negative)
                .L(ViewUtils.getAttrColor(this, R.attr.dialogButtonColor))
                .D(ViewUtils.getAttrColor(this, R.attr.dialogButtonColor))
                .d((dialog, which) -> actionLayout.apply())
                .b((dialog, which) -> actionLayout.cancel())
                .a(true)
                .b(true)
                .i();
    }

    protected void showConfirmExitVolumeDialog() {
        // Same as the speed dialog, but for a pending volume.
        new MaterialDialog.Builder(this)
                .P(R.string.dialog_confirm_exit_edit_volume_title)
                .i(R.string.dialog_confirm_exit_edit_volume_text)
                .O(R.string.dialog_confirm_exit_edit_volume_positive)
                .G(R.string.dialog_confirm_exit_edit_volume_negative)
                .L(ViewUtils.getAttrColor(this, R.attr.dialogButtonColor))
                .D(ViewUtils.getAttrColor(this, R.attr.dialogButtonColor))
                .d((dialog, which) -> actionLayout.apply())
                .b((dialog, which) -> actionLayout.cancel())
                .a(true)
                .b(true)
                .i();
    }

    @Override
    public void onBackPressed() {
        // The callback returns true when the active layout may close without asking for confirmation.
        if (actionLayout.closeActive(true, type -> {
            // Any other parameter type falls through to false.
            switch (ParamType.wrap(type)) {
                case SPEED:
                    if (!isSpeedChanged()) {
                        return true;
                    }
                    showConfirmExitSpeedDialog();
                    break;
                case VOLUME:
                    if (!isVolumeChanged()) {
                        return true;
                    }
                    showConfirmExitVolumeDialog();
                    break;
            }
            return false;
        })) {
            // closeActive returned true, so back went to the open panel and nothing else happens.
            Log.d(TAG, "Active layout was shown");
        } else {
            // With no panel open, a moved trim or a changed speed asks before leaving; otherwise
            // the default back handling runs.
            if (hasUnsavedChanges()) {
                showConfirmExitDialog();
                return;
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the controller and detaches the adapter before the base class tears down.
        timelineController.release();
        timelineView.setAdapter((RecyclerView.Adapter) null);
        super.onDestroy();
    }

    /**
     * Reads the selected start and duration from the timeline.
     * @return true if the timeline's segment id has changed.
     */
    protected boolean updateSegmentBounds() {
        // Computed once as left padding plus half the inner width: width 1080 with 40 px padding
        // each side gives 40 + 500 = 540.
        if (centerOffset < 0) {
            final int left = timelineView.getPaddingLeft();
            centerOffset = left + ((timelineView.getWidth() - timelineView.getPaddingLeft() - timelineView.getPaddingRight()) / 2);
        }

        final long start = timelineController.getSelection().getStartMs();
        final long duration = timelineController.getSelection().getDurationMs();
        boolean newSegment = false;
        // A duration of -1 leaves the fields unchanged and returns false.
        if (duration > -1) {
            positionMs = start;
            durationMs = duration;
            // The old id is compared before it is overwritten, so only the first read after a
            // change returns true.
            newSegment = lastTimelineId != timelineController.getSelection().getSegmentId();
            lastTimelineId = timelineController.getSelection().getSegmentId();
        }

        return newSegment;
    }


    @Override
    protected void setupActionBar(@NonNull android.support.v7.app.ActionBar actionBar) {
        actionBar.n(R.string.edit_video_title);
    }

    @Override
    protected void showReplayIcon(boolean show) {
        replayIcon.setImageResource(R.drawable.exo_controls_replay);
    }

    @Override
    public void onSpeedClicked() {
        actionLayout.show(ParamType.SPEED.getTag(), true);
    }

    @Override
    protected void onPlayerCreated(@NonNull VideoPlayer videoPlayer) {


        // Puts the segment's speed and volume into the player and the option list before the clip
        // is prepared.
        speed = ObjectUtils.mapOrDefault(segment, s -> s.getSpeedEffect().getSpeedRate(), 1f);
        applyPlaybackSpeed(speed);
        optionsList.setSpeed(speed);

        volume = ObjectUtils.mapOrDefault(segment, s -> s.getVolumeEffect().getVolume(), 0f);
        setPlayerVolume(volume);
        optionsList.setVolume(volume);

        initPlayer();

        // The player gets the segment's source range in microseconds; setupTimeline runs last,
        // after this preparation.
        withSegment(s -> videoPlayer.prepare(s.getMediaInfo().getUri(), s.getSourceStartUs(), s.getSourceEndUs(), false, null));
        withNotReadyPlayer(p -> p.a(new SegmentPlayerListener(this)));
        // After 500 ms the clip is rewound with autoplay and looping off, and the replay icon is
        // shown.
        ObjectUtils.runDelayed(() -> {
            resolveStartPosition();
            showReplayIcon(true);
        }, 500);

        setupTimeline();
    }

    @Override
    protected void setControlsVisible(boolean visible) {
        // Showing is always allowed; hiding happens only while playback is stopped.
        if (visible || !playbackController.isPlaying()) {
            super.setControlsVisible(visible);
        }
    }

    private void setPlayerVolume(final float volume) {
        // Applied whenever the view holds a SimpleExoPlayer, whether or not it is playing.
        withNotReadyPlayer(p -> p.setVolume(volume));
    }

    @Override
    public void onParamTitleUpdated(int param, @NonNull View item, boolean active) {
        // Items that are not TextViews are left alone.
        ObjectUtils.ifInstance(item, TextView.class, t -> t.setText(active ? ParamType.wrap(param).getTitleRes() : R.string.edit_video_title));
    }

    @Override
    public void onParamReset(int param) {
        // Whatever the parameter, both seek bars and the player go back to the last confirmed
        // values: volume 0.37 becomes progress 37.
        speedSeekBar.setMarker(SpeedMarker.findBySpeed(speed));
        applyPlaybackSpeed(speed);

        final float percent = Math.round(this.volume * 100f);
        volumeSeekBar.setProgress(percent);
        volumeSeekBar.setInitialProgress(percent);
        setPlayerVolume(volume);
    }

    @Override
    public void onParamSelected(int param) {
        // Confirms the pending value: the seek bar is read into the field and the segment, and the
        // option list is updated. Progress 75 stores volume 0.75.
        switch (ParamType.wrap(param)) {
            case SPEED:
                speed = SpeedMarker.findByPos(speedSeekBar.getProgress()).getSpeed();
                withSegment(s -> s.getSpeedEffect().setSpeedRate(speed));
                optionsList.setSpeed(speed);
                break;
            case VOLUME:
                volume = (float) volumeSeekBar.getProgress() / 100;
                withSegment(s -> s.getVolumeEffect().setVolume(volume));
                optionsList.setVolume(volume);
                break;
        }
    }

    @Override
    public void onVolumeClicked() {
        actionLayout.show(ParamType.VOLUME.getTag(), true);
    }

    protected void seekTo(final long positionUs) {
        ObjectUtils.ifNotNull(player, v ->
                ObjectUtils.ifPresent(v.getPlayer(), p -> {
                    // A negative argument takes its position from the player's I() instead;
                    // timelineView.D() runs only when setPositionMs returns true.
                    if (timelineController.getSelection().setPositionMs(positionUs < 0 ? p.I() : positionUs)) {
                        timelineView.D();
                    }
                }));
    }

    protected void withSegment(@NonNull ObjectUtils.Consumer<MediaSegment> callback) {
        ObjectUtils.ifNotNull(segment, callback);
    }

    protected void withExoPlayer(@NonNull ObjectUtils.Consumer<SimpleExoPlayer> callback) {
        // Runs the callback only while playback is stopped.
        withNotReadyPlayer(p -> {
            if (!playbackController.isPlaying()) {
                callback.accept(p);
            }
        });
    }

    protected void withNotReadyPlayer(@NonNull ObjectUtils.Consumer<SimpleExoPlayer> callback) {
        // Runs only when the view's player is a SimpleExoPlayer, whatever its playback state.
        ObjectUtils.ifInstance(playerView.getPlayer(), SimpleExoPlayer.class, callback);
    }

    private void applyPlaybackSpeed(float speed) {
        // Adapter and player get the same speed; existing pitch and skipSilence are kept when the
        // player already has parameters.
        ObjectUtils.ifNotNull(timelineAdapter, s -> s.setSpeed(speed));
        withNotReadyPlayer(p -> {
            com.google.android.exoplayer2.PlaybackParameters playbackParameters = p.j();
            if (playbackParameters == null) {
                p.setPlaybackParameters(new com.google.android.exoplayer2.PlaybackParameters(speed));
            } else {
                p.setPlaybackParameters(new com.google.android.exoplayer2.PlaybackParameters(speed, playbackParameters.pitch, playbackParameters.skipSilence));
            }
        });
    }

    protected void withReadyPlayer(@NonNull ObjectUtils.Consumer<SimpleExoPlayer> callback) {
        // Runs the callback only while playing.
        withNotReadyPlayer(p -> {
            if (playbackController.isPlaying()) {
                callback.accept(p);
            }
        });
    }

    public static void startEditor(@NonNull Activity activity, int index, @NonNull MediaSegment segment) {
        // Starts the editor with request code 8, the code that the transition variant also uses.
        EditSegmentActivity_.intent(activity)
                .extraIndex(index)
                .startForResult(8);
    }

    public static void startEditorWithTransition(@NonNull Activity activity, @NonNull View transitionFrom, int index, @NonNull MediaSegment segment) {
        // Tags the source view with the shared transition name and caches its drawable, passing
        // the cache key as extraPosition.
        final String transitionKey = activity.getString(R.string.edit_segment_transition);
        transitionFrom.setTransitionName(transitionKey);
        final android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transitionFrom, transitionKey);
        final Drawable transitionLogo = BaseVideoPreviewActivity.getViewDrawable(transitionFrom);
        EditSegmentActivity_.intent(activity)
                .extraPosition(transitionLogo != null ? DrawableCache.put(transitionLogo) : 0L)
                .extraIndex(index)
                .withOptions(options.b())
                .startForResult(8);
    }
}
