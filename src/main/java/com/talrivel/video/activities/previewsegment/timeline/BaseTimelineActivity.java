/*
 * Drives a horizontal timeline of video segment thumbnails laid over the project's music waveform,
 * where the user drags segments to reorder or delete them, scrubs to preview frames, and picks the
 * moment the music starts. Setup builds the list from the workspace, loads the waveform in the
 * background, and raises timelineInitialized; the segment data load, scroll-driven frame previews
 * and the drawn center time all wait on that flag. Start-time mode is a separate state:
 * playingTimeMs is non-null only inside it, music previews go through PreviewEffectController, and
 * leaving it by confirm, cancel or destroy always passes through onStartTimeModeFinished.
 * Reordering is written back to the workspace on item clear, on save-and-close, or reverted from
 * the adapter's initial data.
 */
package com.talrivel.video.activities.previewsegment.timeline;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieTask;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.talrivel.video.R;
import com.talrivel.video.activities.previewsegment.BaseSegmentPreviewActivity;
import com.talrivel.video.controllers.PlayerController;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.core.mapping.MediaInfoMapper;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.EffectType;
import com.talrivel.video.loaders.ResourceLoader;
import com.talrivel.video.loaders.ResourceType;
import com.talrivel.video.preview.PreviewEffectController;
import com.talrivel.video.project.WorkSpaceManager;
import com.talrivel.video.recyclerview.RecyclerItemClickListener;
import com.talrivel.video.recyclerview.dragndrop.itemtouchhelper.ItemTouchHelper;
import com.talrivel.video.recyclerview.dragndrop.itemtouchhelper.SimpleItemTouchHelperCallback;
import com.talrivel.video.utils.ImageUtils;
import com.talrivel.video.views.FabImageView;
import com.talrivel.video.views.ImageFileView;
import com.talrivel.video.views.ToolbarTitle;
import com.talrivel.video.views.actionlayout.ActionLayoutController;
import com.talrivel.video.views.actionlayout.ActionLayoutItem;
import com.talrivel.video.views.actionlayout.IActionLayoutHolder;
import com.talrivel.video.views.adapters.BaseTimelineThumbnailAdapter;
import com.talrivel.video.views.holder.HoldersHelper;
import com.talrivel.video.views.holder.ISelectionHolder;
import com.talrivel.video.views.holder.TimelineThumbnailHolder;
import com.talrivel.video.views.timeline.WaveformFactory;
import com.talrivel.video.views.timeline.WaveformFactory.WaveformInfo;
import com.talrivel.video.views.timeline.WaveformItemDecoration;
import com.talrivel.video.views.tips.TipsView;
import com.utils.ArrayUtils;
import com.utils.ConvertUtils;
import com.utils.Log;
import com.utils.ResourceUtils;
import com.utils.ViewUtils;
import com.utils.animations.AnimateUtils;
import com.utils.animations.FlyViewAnimationUtils;
import com.utils.executor.EventsController;
import com.utils.executor.IEventHolder;
import com.utils.executor.SuspendValue;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.utils.executor.Executor.doIfCast;
import static com.utils.executor.Executor.doIfExists;
import static com.utils.executor.Executor.doIfExistsInBackground;
import static com.utils.executor.Executor.doWhen;
import static com.utils.executor.Executor.doWith;
import static com.utils.executor.Executor.getIfCast;
import static com.utils.executor.Executor.getIfExists;
import static com.utils.executor.Executor.runInBackgroundAndUI;
import static com.utils.executor.Executor.runInUIThread;
import static com.utils.executor.Executor.runInUIThreadAsync;
import static com.utils.executor.Executor.runInUIThreadThrottle;
import static com.utils.executor.Executor.waitForAndDoInUI;

/**
 * Base screen for the segment timeline; subclasses supply the thumbnail adapter and may override
 * editSegmentForItem to open a segment editor.
 */
public abstract class BaseTimelineActivity extends BaseSegmentPreviewActivity
        implements BaseTimelineThumbnailAdapter.ITimelineUpdated, ISelectionHolder, IActionLayoutHolder {

    private static final String TAG = "TimelineActivity";

    /**
     * Set only when the toolbar is a ToolbarTitle; back handling and the start-time dialog use it
     * without a null check.
     */
    protected ActionLayoutController actionLayoutController;

    protected FloatingActionButton btnDelete;
    protected FabImageView btnAction;

    protected boolean isManualMode;
    protected RecyclerItemClickListener itemClickListener;

    protected RecyclerView recyclerView;
    protected BaseTimelineThumbnailAdapter timelineThumbnailAdapter;

    protected WaveformItemDecoration waveformItemDecoration;
    /**
     * Set while a waveform load is running, so compareAndSet in initList lets only one load start;
     * temporary waveform data keeps it set until the final data arrives.
     */
    protected final AtomicBoolean waveformInitializing = new AtomicBoolean(false);
    /**
     * Becomes true once a waveform is applied or its load fails or is skipped; the segment data
     * load, scroll previews and draw-time updates all wait for it.
     */
    protected final AtomicBoolean timelineInitialized = new AtomicBoolean(false);
    protected TipsView tipsView;

    /**
     * Null outside start-time mode, -1 just after entering it, then the last start time in
     * milliseconds chosen by dragging.
     */
    protected Long playingTimeMs;

    /**
     * The three layout values use -1 as not yet measured and are filled once, on the first
     * updatePreviewImage call.
     */
    protected int rvCenterX = -1;
    protected int thumbnailPadding = -1;
    protected int thumbnailSize = -1;

    /**
     * Built on first get and reused for empty segments, which have no media of their own.
     */
    protected SuspendValue<MediaInfo> blankMediaInfo = new SuspendValue<>(MediaInfoMapper::createBlankInfo);

    /**
     * Audio start time last saved to the workspace; onCancel restores the adapter to it and
     * isStartTimeModified compares against it.
     */
    protected long startTimeMs = -1;
    /**
     * Total horizontal scroll made since entering start-time mode, so restoreTimelinePosition can
     * undo it; -1 means nothing to undo.
     */
    protected int startTimeSavedX = -1;

    protected Timer updateFrameListTimer;

    /**
     * Adapter position of the thumbnail last found under the center line.
     */
    protected int videoPosIdx = -1;

    @Override
    protected void onInitViews() {
        // The delete icon animation loads asynchronously; the empty failure listener leaves the
        // button's current image in place if loading fails.
        LottieTask<LottieComposition> lottieTask = LottieCompositionFactory.fromRawRes(this, R.raw.delete_icon);
        lottieTask.addFailureListener(throwable -> {});
        lottieTask.addListener(composition -> doWith(new LottieDrawable(), drawable -> {
            drawable.setComposition(composition);
            this.btnDelete.setImageDrawable(drawable);
        }));

        ViewUtils.setText(progressCurrent, ConvertUtils.formatDuration(getPreviewPositionMs()));
        ViewUtils.setText(progressMax, ConvertUtils.formatDuration(getPreviewDurationMs()));

        ViewUtils.setVisible(progressCurrent, true);
        ViewUtils.setVisible(progressMax, true);

        ViewUtils.setEnabled(btnAction, true);

        // The action layout hides the action button and makes the toolbar title blink while it is
        // shown; onViewBlinked swaps the title text on each blink.
        doIfCast(toolbar, ToolbarTitle.class, toolbarTitle ->
                actionLayoutController = ActionLayoutController.wrap(this).addItem(
                        ActionLayoutItem.newInstance()
                                .hide(btnAction)
                                .blink(toolbarTitle.getTextView())
                                .create()
                ));
    }

    protected abstract BaseTimelineThumbnailAdapter getAdapter();

    @Override
    protected void updateActionBarTitle(ActionBar actionBar) {
        actionBar.setTitle(R.string.timeline_title);
    }

    @Override
    protected void onInitPlayer() {
        super.onInitPlayer();

        showPlayButton();
        initList();
    }

    /**
     * The order below matters: the adapter must exist before the decoration and touch helper are
     * attached, and the workspace block relies on both the adapter and the decoration.
     */
    protected void initList() {
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // A cache size of zero makes scrolled-off holders go back to the pool instead of being
        // kept for reuse at the same position.
        recyclerView.setItemViewCacheSize(0);

        timelineThumbnailAdapter = getAdapter();
        timelineThumbnailAdapter.setSelectionHolder(this, btnDelete);
        recyclerView.setAdapter(timelineThumbnailAdapter);

        waveformItemDecoration = new WaveformItemDecoration(true);
        waveformItemDecoration.setStartTimeButtonClickListener(startTimeCallback);
        waveformItemDecoration.setDrawTimeCallback(drawTimeCallback);
        recyclerView.addItemDecoration(waveformItemDecoration);

        // The touch helper callback works directly on the adapter, so drag and swipe changes land
        // in the adapter's list.
        final SimpleItemTouchHelperCallback itemTouchHelperCallback = new SimpleItemTouchHelperCallback(timelineThumbnailAdapter);
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Accumulate scroll only while start-time mode has recorded an initial shift; for
                // example, a 300 px entry shift plus a 120 px drag gives 420, which
                // restoreTimelinePosition scrolls back.
                if (startTimeSavedX != -1) {
                    startTimeSavedX += dx;
                }

                // Horizontal scrolls update the frame preview and seek position only after setup,
                // outside start-time mode and while the preview is not playing, because playback
                // drives the scroll itself through updateFrameListPosition.
                if (dx != 0
                        && timelineInitialized.get()
                        && !isStartTimeMode()
                        && !getPreviewController().isActive()) {
                    updatePreviewImage(false);
                    // scrolledVideoStartMs was just recomputed by updatePreviewImage, so the seek
                    // follows the centered time.
                    getPreviewController().setSeekPosMs(scrolledVideoStartMs);
                }
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Any touch on the list stops a running preview; the stop is posted so touch
                // dispatch is not blocked, and the event is still passed on unconsumed.
                runInUIThreadAsync(() -> {
                    if (getPreviewController().isActive()) {
                        stopPreviewPlaying();
                    }
                });

                return super.onInterceptTouchEvent(rv, e);
            }
        });

        itemClickListener = new RecyclerItemClickListener(recyclerView)
                .setItemClickListener((view, position) -> onItemClicked(position));
        recyclerView.addOnItemTouchListener(itemClickListener);

        doIfExists(getWorkSpace(), workSpace -> {
            waveformItemDecoration.setNoMusicMode(workSpace.hasNoMusicEffect());

            // The adapter gets its segments and is scrolled to the preview position only after the
            // waveform step has set timelineInitialized.
            waitForAndDoInUI(timelineInitialized,
                    () -> {
                        timelineThumbnailAdapter.updateData(workSpace.getMediaPlayInfo());
                        updateFrameListPosition();
                    },
                    50L);

            // The workspace's audio start time is stored both here, as the saved reference, and in
            // the adapter, as the value being edited.
            timelineThumbnailAdapter.setStartTimeMs(startTimeMs = workSpace.getAudioEffectStartTimeMs());
            timelineThumbnailAdapter.updateMaxDurationValues(workSpace.getTargetDurationMs(), workSpace.getMaxAudioDurationMs());

            if (waveformInitializing.compareAndSet(false, true)) {
                // The second callback runs when there is no audio effect; it clears the flag and
                // marks the timeline ready so the waiting data load still runs.
                doIfExistsInBackground(workSpace.getEffect(EffectType.AUDIO), effect -> {
                    // With the no-music effect, a synthetic waveform spanning the maximum audio
                    // duration is used instead of decoding a file.
                    if (workSpace.hasNoMusicEffect()) {
                        final WaveformInfo waveformInfo = WaveformFactory.createNoMusicWaveform(workSpace.getMaxAudioDurationMs());
                        runInUIThread(() -> applyWaveform(waveformInfo));
                    } else {
                        final AudioEffect audioEffect = (AudioEffect) effect;
                        final File audioFile = ResourceLoader.getResourceFile(audioEffect.getAudioUri(), ResourceType.AUDIO_RESOURCE);
                        WaveformFactory.getWaveform(Uri.fromFile(audioFile), new WaveformFactory.IWaveformCallback() {
                            @Override
                            public void onFailed() {
                                // On failure no waveform is applied, but the timeline is still
                                // marked ready so segment data appears.
                                waveformInitializing.set(false);
                                timelineInitialized.set(true);
                            }

                            @Override
                            public void onData(WaveformInfo waveformInfo) {
                                runInUIThread(() -> applyWaveform(waveformInfo));
                            }
                        });
                    }
                },
                () -> {
                    waveformInitializing.set(false);
                    timelineInitialized.set(true);
                });
            }
        });

        new ShowTips(tipsView, recyclerView, waveformItemDecoration);
    }

    /**
     * Posts to the UI thread, so it is safe to call from the waveform loader's callback thread.
     */
    void applyWaveform(WaveformInfo waveformInfo) {
        runInUIThread(() -> {
            doIfExists(timelineThumbnailAdapter, adapter -> applyWaveform(adapter, waveformInfo));

            // Temporary data leaves the loading flag set, so no second load starts while the final
            // waveform is still coming; the timeline counts as ready either way.
            if (!waveformInfo.isTempData) {
                waveformInitializing.set(false);
            }
            timelineInitialized.set(true);
        });
    }

    void applyWaveform(BaseTimelineThumbnailAdapter timelineThumbnailAdapter, WaveformInfo waveformInfo) {
        timelineThumbnailAdapter.setWaveformInfo(waveformInfo);
    }

    /**
     * In start-time mode the play control plays the music preview instead of the video preview.
     */
    @Override
    protected void togglePlay() {
        if (isStartTimeMode()) {
            PreviewEffectController.getInstance().togglePlay();
        } else {
            super.togglePlay();
        }
    }

    @Override
    public void onPause() {
        // The music preview is paused before the base pause handling so it does not keep playing
        // while the screen is hidden.
        if (isStartTimeMode()) {
            PreviewEffectController.getInstance().pause();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // While the action layout is shown, the callback decides the outcome: if the start time
        // differs from the saved one it shows the confirmation dialog and returns false, otherwise
        // it returns true.
        if (actionLayoutController.doIfShown(true, item -> {
            if (isStartTimeModified()) {
                showStartTimeConfirmDialog();
                return false;
            } else {
                return true;
            }
        })) {
            Log.d(TAG, "Active layout was shown");
        } else if (isTimelineModified()) {
            showEditConfirmDialog();
        } else {
            close();
        }
    }

    @Override
    protected void onDestroy() {
        // Leaves start-time mode first, which undoes its scroll, pauses player events and resets
        // the music preview, before views are torn down.
        onStartTimeModeFinished();
        doIfExists(waveformItemDecoration, WaveformItemDecoration::onDestroy);
        doIfExists(timelineThumbnailAdapter, adapter -> adapter.animateTempWaveform(false));
        // Detaching the adapter lets the list release its holders while the activity is destroyed.
        recyclerView.setAdapter(null);
        super.onDestroy();
    }

    /**
     * Counts as start-time mode only when both the adapter and the waveform decoration exist and
     * the adapter reports START_TIME mode; otherwise false.
     */
    private boolean isStartTimeMode() {
        return getIfExists(timelineThumbnailAdapter,
                waveformItemDecoration,
                (timelineThumbnailAdapter, waveformItemDecoration) ->
                        timelineThumbnailAdapter.getMode() == BaseTimelineThumbnailAdapter.Mode.START_TIME,
                false);
    }

    /**
     * Registered when the activity is constructed; start-time mode resumes and pauses it, so
     * events are handled only while a start time is being picked.
     */
    private final IEventHolder onEffectPlayerEvent = EventsController.onReceiveEvent(
            this,
            PreviewEffectController.EffectPlayerEvent.class,
            (event, activity) -> doWhen(event.getPlayerState())
                    .ifEquals(PreviewEffectController.EffectPlayerState.PLAY_READY_TO_START, () -> {
                        // When the effect player is ready, playback starts from the chosen start
                        // time by encoding it into the URI; with no start time set, nothing plays.
                        if (playingTimeMs != null) {
                            final Uri uri = PlayerController.makeStartTimeUri(event.getUri(), playingTimeMs);
                            PreviewEffectController.getInstance().play(uri);
                        }
                    })
                    .ifEquals(
                            PreviewEffectController.EffectPlayerState.PLAY_RESUMED,
                            PreviewEffectController.EffectPlayerState.PLAY_PAUSED,
                            PreviewEffectController.EffectPlayerState.PLAY_FINISHED
                    )
                    .then(state -> runInUIThreadThrottle(recyclerView, view -> {
                        view.invalidate();
                        view.requestLayout();

                        updateControlsInStartMode(
                                state == PreviewEffectController.EffectPlayerState.PLAY_RESUMED,
                                state == PreviewEffectController.EffectPlayerState.PLAY_FINISHED
                        );

                    }, Log.getTag(this, "PlayEvent"), 100L))
    );

    /**
     * Connects the waveform decoration to the preview: it reports the time under the center line
     * after drawing, and reads the played position to draw.
     */
    private final WaveformItemDecoration.IDrawTimeCallback drawTimeCallback = new WaveformItemDecoration.IDrawTimeCallback() {
        @Override
        public void onDrawTimeTicksFinished(long timeMs) {
            // The drawn time becomes the scrolled position only after setup, so early draws do not
            // overwrite it.
            if (timelineInitialized.get() && scrolledVideoStartMs != timeMs) {
                scrolledVideoStartMs = timeMs;
            }
        }

        @Override
        public long onDrawPlayedTime() {
            // The preview controller reports microseconds while the decoration works in
            // milliseconds.
            return ConvertUtils.usToMs(getPreviewController().getPreviewPositionUs());
        }
    };

    private final WaveformItemDecoration.IStartTimeCallback startTimeCallback = new WaveformItemDecoration.IStartTimeCallback() {
        @Override
        public void onStartTimeButtonClicked() {
            // Entering start-time mode acts only if the adapter accepts the mode change and the
            // mode was not already active, which a null playingTimeMs indicates.
            if (timelineThumbnailAdapter.updateMode(BaseTimelineThumbnailAdapter.Mode.START_TIME)) {
                if (playingTimeMs == null) {
                    // -1 marks the mode as active before any start time has been chosen.
                    playingTimeMs = -1L;
                    // Scrolls so the saved music start time sits at the center line, and keeps the
                    // shift so leaving the mode can scroll back.
                    final int shiftX = waveformItemDecoration.calcShiftXFromCurrentTime(recyclerView, timelineThumbnailAdapter.getStartTimeMs());

                    recyclerView.scrollBy(shiftX, 0);
                    startTimeSavedX = shiftX;
                    actionLayoutController.showActionLayout(true);

                    EventsController.resumeEvents(onEffectPlayerEvent);

                    // A scrollable duration of zero or less means the music start cannot be moved,
                    // so the user is told it is at its last position.
                    if (timelineThumbnailAdapter.getScrollableDurationMs() <= 0) {
                        ViewUtils.showToast(R.string.music_start_last_position, Toast.LENGTH_SHORT);
                    }
                }
            }
        }

        @Override
        public void onStartTimeChanged(long timeMs) {
            // Music stops at once on every change, while the new preview below is throttled to one
            // per second of dragging.
            PreviewEffectController.getInstance().pause();

            runInUIThreadThrottle(recyclerView, view -> {
                // The throttled step can run after the mode was left, so it checks the mode and
                // playingTimeMs again.
                if (timelineThumbnailAdapter.getMode() != BaseTimelineThumbnailAdapter.Mode.START_TIME) {
                    return;
                }
                if (playingTimeMs == null) {
                    return;
                }

                // Only a changed time restarts the preview; the ready-to-start event handler then
                // reads playingTimeMs to play from this time.
                if (playingTimeMs != timeMs) {
                    playingTimeMs = timeMs;
                    doIfExists(getCurrentAudioEffect(), audioEffect -> PreviewEffectController.getInstance().previewEffect(audioEffect));
                    doIfExists(waveformItemDecoration, waveformItemDecoration -> {
                        if (waveformItemDecoration.isAtLastPosition(view)) {
                            ViewUtils.showToast(R.string.music_start_last_position, Toast.LENGTH_SHORT);
                        }
                    });
                }
            }, Log.getTag(BaseTimelineActivity.this, "StartTimeSeek"), 1000L);
        }
    };

    /**
     * Returns null when there is no workspace or its audio effect is not an AudioEffect.
     */
    private AudioEffect getCurrentAudioEffect() {
        return getIfExists(getWorkSpace(), workSpace -> {
            return getIfCast(workSpace.getEffect(EffectType.AUDIO), AudioEffect.class);
        });
    }

    private void restoreTimelinePosition() {
        if (startTimeSavedX != -1) {
            recyclerView.scrollBy(-startTimeSavedX, 0);
            startTimeSavedX = -1;
        }
    }

    @Override
    public void onViewBlinked(int position, View vh, boolean isBlinked) {
        // Each blink toggles the toolbar title between the start-time title and the timeline
        // title.
        doIfCast(vh, TextView.class, textView -> textView.setText(isBlinked ? R.string.toolbar_start_time_title : R.string.timeline_title));
    }

    @Override
    public void onShow(int position) {
        // Do nothing for now
    }

    /**
     * Confirms the chosen music start: leaves the mode, then in the background resizes video
     * segments to the music's beats for the new start time.
     */
    @Override
    public void onSuccess(int position) {
        onStartTimeModeFinished();

        doIfExists(getWorkSpace(), timelineThumbnailAdapter, (workSpace, adapter) -> {
            // The start time is read before the mode switch resets the adapter.
            final long startTimeMs = adapter.getStartTimeMs();
            adapter.updateMode(BaseTimelineThumbnailAdapter.Mode.DEFAULT);

            runInBackgroundAndUI(() -> {
                // The start time is saved, the preview invalidated and the workspace written only
                // when resizing succeeds; the returned flag goes to runInBackgroundAndUI along
                // with the adapter reload.
                if (workSpace.resizeVideoSegmentsMeasuredBeats(startTimeMs)) {
                    this.startTimeMs = startTimeMs;
                    workSpace.setAudioEffectStartTimeMs(startTimeMs);
                    getPreviewController().invalidate();

                    WorkSpaceManager.safeWrite(workSpace);
                    return true;
                } else {
                    return false;
                }
            }, () -> adapter.updateData(workSpace.getMediaPlayInfo()));
        }, () -> this.startTimeMs = -1);
    }

    @Override
    public void onCancel(int position) {
        onStartTimeModeFinished();

        doIfExists(timelineThumbnailAdapter, adapter -> {
            // Discards the drag by putting the adapter back to the last saved start time.
            adapter.setStartTimeMs(startTimeMs);
            adapter.updateMode(BaseTimelineThumbnailAdapter.Mode.DEFAULT);
        });
    }

    /**
     * Shared exit from start-time mode; it works even if the mode was never entered, since every
     * step tolerates the default state.
     */
    public void onStartTimeModeFinished() {
        restoreTimelinePosition();

        playingTimeMs = null;

        // Events are paused before the music preview is reset, so the reset cannot trigger the
        // ready-to-start handler.
        EventsController.pauseEvents(onEffectPlayerEvent);
        PreviewEffectController.getInstance().reset();

        updateControlsInStartMode(false, false);
    }

    protected void showEditConfirmDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.dialog_confirm_exit_editor_title)
                .content(R.string.dialog_confirm_exit_editor_text)
                .positiveText(R.string.dialog_confirm_exit_editor_positive)
                .negativeText(R.string.dialog_confirm_exit_editor_negative)
                .positiveColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .negativeColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .onPositive((dialog, which) -> saveChangesAndClose())
                .onNegative((dialog, which) -> restoreInitStateAndClose())
                .autoDismiss(true)
                .cancelable(true)
                .show();
    }

    /**
     * False when there is no adapter.
     */
    protected boolean isStartTimeModified() {
        return getIfExists(timelineThumbnailAdapter,
                adapter -> !adapter.isStartTimeEquals(startTimeMs),
                false);
    }

    protected void showStartTimeConfirmDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.dialog_confirm_exit_start_time_title)
                .content(R.string.dialog_confirm_exit_start_time_text)
                .positiveText(R.string.dialog_confirm_exit_start_time_positive)
                .negativeText(R.string.dialog_confirm_exit_start_time_negative)
                .positiveColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .negativeColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .onPositive((dialog, which) -> actionLayoutController.apply())
                .onNegative((dialog, which) -> actionLayoutController.cancel())
                .autoDismiss(true)
                .cancelable(true)
                .show();
    }

    /**
     * The preview position is saved first, so the seek is already set when the screen closes.
     */
    protected void btnActionClicked() {
        savePreviewPosition();

        if (isTimelineModified()) {
            saveChangesAndClose();
        } else {
            close();
        }
    }

    /**
     * A negative scrolled position means nothing was centered yet, so the preview is left
     * untouched.
     */
    public void savePreviewPosition() {
        if (scrolledVideoStartMs >= 0) {
            getPreviewController().onPause();
            getPreviewController().setSeekPosMs(scrolledVideoStartMs);
        }
    }

    protected void saveChangesAndClose() {
        // Disabling the button keeps it from being pressed again while the save runs.
        ViewUtils.setEnabled(btnAction, false);
        applyChangesAndClose();
    }

    protected void applyChangesAsync() {
        applyChangesAsync(null);
    }

    protected void applyChangesAsync(Runnable runnable) {
        // With no segments, nothing is rearranged and the runnable is not run. Otherwise the
        // runnable runs on the background thread, after rearranging. That step works on a copy of
        // the adapter's list, which the UI thread may refill meanwhile.
        List<MediaSegment> segments = ArrayUtils.toArrayList(getIfExists(timelineThumbnailAdapter, BaseTimelineThumbnailAdapter::getAdapterData, ArrayUtils.emptyList()));
        if (!segments.isEmpty()) {
            doIfExistsInBackground(getWorkSpace(), workSpace -> {
                workSpace.rearrangeVideoSegments(segments);

                if (runnable != null) {
                    runnable.run();
                }
            });
        }
    }

    /**
     * With no segments the screen closes without setting a result; otherwise the close happens on
     * the background thread after writing, or directly if there is no workspace.
     */
    protected void applyChangesAndClose() {
        List<MediaSegment> segments = getIfExists(timelineThumbnailAdapter, BaseTimelineThumbnailAdapter::getAdapterData, ArrayUtils.emptyList());
        if (segments.isEmpty()) {
            close();
        } else {
            doIfExistsInBackground(getWorkSpace(), workSpace -> {
                if (workSpace.rearrangeVideoSegments(segments)) {
                    WorkSpaceManager.safeWrite(workSpace);
                }

                // RESULT_OK is set even when rearranging reports no change. In that case nothing
                // is written. The film editor reads a result only when it carries an intent.
                setResult(RESULT_OK, new Intent());
                close();
            }, this::close);
        }
    }

    /**
     * Restores the order the adapter started with, on the calling thread, before closing; with no
     * initial data the workspace is left as is.
     */
    protected void restoreInitStateAndClose() {
        List<MediaSegment> segments = getIfExists(timelineThumbnailAdapter, BaseTimelineThumbnailAdapter::getInitData, ArrayUtils.emptyList());
        if (!segments.isEmpty()) {
            doIfExists(getWorkSpace(), workSpace -> workSpace.rearrangeVideoSegments(segments));
        }

        close();
    }

    protected void playerContainerClicked() {
        togglePlay();
    }

    /**
     * Icon choice: playing shows pause, finished shows replay, any other state shows play; the
     * button is always made visible.
     */
    protected void updateControlsInStartMode(final boolean isPlaying, final boolean isFinished) {
        ViewUtils.setImageResource(actionButtonPlay,
                isPlaying ? R.drawable.exo_controls_pause :
                        isFinished ? R.drawable.exo_controls_replay : R.drawable.exo_controls_play);
        ViewUtils.setVisible(actionButtonPlay, true);
    }

    /**
     * Adapter data changes refresh the frame preview unless playback is running.
     */
    @Override
    public void onUpdated() {
        if (!getPreviewController().isActive()) {
            updatePreviewImage(false);
        }
    }

    /**
     * Both the segment and its bound holder are needed; a position with no laid-out holder is
     * ignored.
     */
    public void onItemClicked(int position) {
        MediaSegment segment = getIfExists(timelineThumbnailAdapter, adapter -> adapter.getItem(position));
        TimelineThumbnailHolder holder = getIfCast(recyclerView.findViewHolderForAdapterPosition(position), TimelineThumbnailHolder.class);
        if (holder != null && segment != null) {
            onItemClicked(holder, position, segment);
        }
    }

    public void onItemClicked(TimelineThumbnailHolder holder, int position, MediaSegment mediaSegment) {
        if (timelineThumbnailAdapter == null) {
            return;
        }

        editSegmentForItem(this, holder.getImageFileView(), position, mediaSegment);
    }

    protected void editSegmentForItem(Activity activity, ImageFileView imageFileView, int position, MediaSegment mediaSegment) {
        // To implement in next classes
    }

    protected boolean isTimelineModified() {
        if (timelineThumbnailAdapter != null) {
            return timelineThumbnailAdapter.isModified();
        } else {
            return false;
        }
    }

    /**
     * Finds the segment under the center line, works out the source frame time there, and updates
     * scrolledVideoStartMs, then shows that frame or progress at most every 500 ms.
     */
    protected void updatePreviewImage(boolean isZoomedView) {
        if (rvCenterX < 0) {
            // Center of the content area, e.g. width 1080 with 40 px padding on each side gives
            // (1080 - 40 - 40) / 2 = 500.
            rvCenterX = (recyclerView.getWidth() - recyclerView.getPaddingRight() - recyclerView.getPaddingLeft()) / 2;
            thumbnailPadding = ResourceUtils.getDimensionPixelSize(R.dimen.timeline_thumbnail_padding);
            thumbnailSize = ResourceUtils.getDimensionPixelSize(R.dimen.timeline_thumbnail_size);
        }

        if (timelineThumbnailAdapter == null || waveformItemDecoration == null) {
            return;
        }

        final RecyclerView.ViewHolder vh = HoldersHelper.getCenterViewHolder(recyclerView, rvCenterX, thumbnailPadding);
        if (vh == null) {
            return;
        }

        videoPosIdx = vh.getAdapterPosition();
        // A holder still being laid out has no adapter position yet.
        if (videoPosIdx < 0) {
            return;
        }

        final MediaSegment videoSegment = timelineThumbnailAdapter.getAdapterData().get(videoPosIdx);
        final boolean isEmpty = videoSegment.isEmpty();
        final MediaInfo mediaInfo = isEmpty ? blankMediaInfo.get() : videoSegment.getMediaInfo();
        if (mediaInfo == null) {
            return;
        }

        // calculate center point of current bar position on RecyclerView
        final long leftSumDuration = timelineThumbnailAdapter.getOffsetMsData().get(videoPosIdx);
        final long maxDuration = timelineThumbnailAdapter.getDurationMsData().get(videoPosIdx);

        // The center's position within the centered item, used as a share of the segment's
        // duration.
        final float centerXInItemPart = HoldersHelper.getViewHolderCenterPartX(vh, rvCenterX, thumbnailSize, timelineThumbnailAdapter.getItemCount(), recyclerView);
        final float centerPartInItem = centerXInItemPart;

        // Stays -1 for a non-empty segment whose media is not video.
        long startTimeStampMs = -1;
        final long videoStartTimeUs = videoSegment.getSourceStartUs();
        final long videoStartTimeMs = ConvertUtils.usToMs(videoStartTimeUs);
        if (isEmpty) {
            startTimeStampMs = 0L;
        } else {
            if (mediaInfo.isVideo()) {
                // Keep the frame time inside the segment, then convert it to microseconds
                startTimeStampMs = (long) (videoStartTimeMs + maxDuration * centerPartInItem);
                startTimeStampMs = Math.min(startTimeStampMs, videoStartTimeMs + maxDuration - 1);
                startTimeStampMs = startTimeStampMs * 1000L;
            }
        }

        // The decoration's center-line time wins; a negative result falls back to the offset plus
        // the share, e.g. 10000 + 4000 × 0.25 = 11000 ms.
        scrolledVideoStartMs = waveformItemDecoration.getCenterLineTimeMs(recyclerView);
        if (scrolledVideoStartMs < 0) {
            scrolledVideoStartMs = (long) (leftSumDuration + maxDuration * centerPartInItem);
        }

        final long uiUpdateTimeStampMs = startTimeStampMs;

        runInUIThreadThrottle(() -> {
            if (getPreviewController().isActive()) {
                updateScrollingProgress();
            } else {
                Log.d(TAG, "FramesPreview time=" + uiUpdateTimeStampMs);
                // The timestamp is in microseconds at this point, as converted above.
                updatePreviewImage(mediaInfo.getUri(), uiUpdateTimeStampMs, getWorkSpace().getVideoScaleType(), isZoomedView);
            }
        }, "TimelineActivity.updatePreviewImage", 500L);
    }

    @Override
    protected void startUpdateFrameListTimer() {
        // Runs on the UI thread so the old timer is cancelled before the new one is created,
        // leaving at most one timer.
        runInUIThread(() -> {
            stopUpdateFrameListTimer();

            updateFrameListTimer = new Timer();
            // First sync after 150 ms, then every 100 ms; the timer thread only calls
            // updateFrameListPosition, which posts its work to the UI thread.
            updateFrameListTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateFrameListPosition();
                }
            }, 150L, 100L);
        });
    }

    @Override
    protected void stopUpdateFrameListTimer() {
        // After stopping, one last sync puts the list at the final position.
        doIfExists(updateFrameListTimer, timer -> {
            timer.cancel();
            updateFrameListTimer = null;

            updateFrameListPosition();
        });
    }

    /**
     * Scrolls the list so the current preview time sits at the center line, smoothly while playing
     * and at once otherwise; at position 0 or less nothing scrolls.
     */
    protected void updateFrameListPosition() {
        runInUIThread(this, activity -> doIfExists(
                timelineThumbnailAdapter, waveformItemDecoration,
                (timelineThumbnailAdapter, waveformItemDecoration) -> {
                    boolean isActive = getPreviewController().isActive();
                    long currentPos = getPreviewPositionMs();
                    if (currentPos > 0) {
                        final int shiftX = waveformItemDecoration.calcShiftXFromCurrentTime(recyclerView, currentPos);
                        if (isActive) {
                            recyclerView.smoothScrollBy(shiftX, 0);
                        } else {
                            recyclerView.scrollBy(shiftX, 0);
                        }
                    }
                }
        ));
    }

    @Override
    public void onItemSelected(TimelineThumbnailHolder holder) {
        // The delete button slides in only for items that are not empty placeholders; it is false
        // without an adapter.
        boolean isNotEmptyItem = getIfExists(timelineThumbnailAdapter, adapter -> !adapter.isEmptyItem(holder), false);
        if (isNotEmptyItem) {
            AnimateUtils.translateAndShowHorz(btnDelete, true, 100);
        }
    }

    @Override
    public void onItemCleared(TimelineThumbnailHolder holder) {
        // Ending a drag hides the delete button and writes the new order to the workspace in the
        // background.
        runInUIThread(() -> AnimateUtils.translateAndShowHorz(btnDelete, false, 100));
        applyChangesAsync();
    }

    @Override
    public void onItemClearStarted(TimelineThumbnailHolder holder) {
        // The thumbnail image flies into the delete button with rounded corners; when the
        // animation starts, the real item is hidden and shows its add-segment placeholder.
        new FlyViewAnimationUtils()
                .attachActivity(BaseTimelineActivity.this)
                .setFlyingView(holder.itemView)
                .setBitmapTransformation(bitmap -> ImageUtils.getRoundedCornerBitmap(bitmap, ResourceUtils.getDimensionPixelSize(R.dimen.timeline_thumbnail_corner)))
                .setDestView(btnDelete)
                .setAnimationListener(new AnimateUtils.SimpleAnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        holder.itemView.setAlpha(0f);
                        holder.showAddSegment(true);
                    }
                })
                .startAnimation();
    }
}
