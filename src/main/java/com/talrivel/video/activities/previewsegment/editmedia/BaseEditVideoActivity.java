/*
 * Abstract base for a screen that edits the playback speed and volume of one media segment in the
 * current workspace, previews the clip, and hands the chosen values back to the caller.
 * onInitViews finds the segment and the other segments that use the same media, then builds the
 * options list, the seekbars and two action layouts. onInitPlayerFinished applies the stored speed
 * and volume to the player, prepares the clip and schedules the tips. Seekbar values are committed
 * to the segment in onSuccess and rolled back in onCancel. Subclasses supply the frame list,
 * adapter and decoration, which a timer keeps in step with the playback position.
 */
package com.talrivel.video.activities.previewsegment.editmedia;

import android.content.Intent;
import android.util.Range;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.talrivel.video.R;
import com.talrivel.video.activities.previewvideo.BaseVideoPreviewActivity;
import com.talrivel.video.controllers.PlayerController;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.core.SpecialSegmentsInfo;
import com.talrivel.video.data.models.templates.SpeedMarker;
import com.talrivel.video.db.entyties.MediaFile;
import com.talrivel.video.project.WorkSpaceController;
import com.talrivel.video.views.BubbleSeekBar;
import com.talrivel.video.views.FabImageView;
import com.talrivel.video.views.actionlayout.ActionLayoutController;
import com.talrivel.video.views.actionlayout.ActionLayoutItem;
import com.talrivel.video.views.actionlayout.IActionLayoutHolder;
import com.talrivel.video.views.adapters.BaseSegmentAdapter;
import com.talrivel.video.views.optionslist.OptionsListView;
import com.talrivel.video.views.optionslist.ParamType;
import com.talrivel.video.views.optionslist.ParamsFactory;
import com.talrivel.video.views.timeline.IDecoration;
import com.talrivel.video.views.tips.Tips;
import com.talrivel.video.views.tips.TipsController;
import com.talrivel.video.views.tips.TipsUtils;
import com.talrivel.video.views.tips.TipsView;
import com.utils.ArrayUtils;
import com.utils.ConvertUtils;
import com.utils.Log;
import com.utils.ViewUtils;
import com.utils.animations.AnimateUtils;
import com.utils.executor.Executor;
import com.utils.runnable.ObjRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseEditVideoActivity extends BaseVideoPreviewActivity
        implements OptionsListView.IOptionsCallback,
        IActionLayoutHolder {

    protected View optionsListLayout;
    protected OptionsListView optionsListView;
    protected FabImageView btnAction;
    protected BubbleSeekBar speedSeekbar;
    protected BubbleSeekBar volumeSeekbar;
    protected TipsView tipsView;
    protected View btnDone;
    protected ActionLayoutController actionLayoutController;
    protected RecyclerView recyclerView;

    protected float speedRate = 1f;
    protected float volumeRate = 0f;
    protected long itemKey;
    /**
     * Index of the edited segment, not counting the starting special segments; -1 until set.
     * onInitViews adds the starting count to it, and saveChangesAndClose returns it as
     * EXTRA_RESULT.
     */
    protected int segmentPos = -1;
    protected float frameRatio = 1f;
    /**
     * Source ranges in milliseconds of every other segment whose media URI matches the edited one.
     */
    protected List<Range<Long>> usedPartsMs;
    private Timer updateFrameListTimer;
    protected MediaSegment mediaSegment;
    /**
     * Start offset that isMediaModified compares with scrolledVideoStartMs to detect a scroll.
     */
    protected long initStartMs = 0;
    protected MediaFile mediaFile;

    @Override
    protected void onInitViews() {
        AnimateUtils.speedUpTransition(this);
        // Preset so that leaving by any path other than saveChangesAndClose reports a cancel.
        setResult(RESULT_CANCELED);

        List<MediaSegment> videoSegments = new ArrayList<>();
        {
            // The lambda below can only capture effectively final locals, so the offset is held in
            // an AtomicInteger. For example, segmentPos 2 with one starting special segment gives
            // index 3 in the full list.
            final AtomicInteger intCounter = new AtomicInteger(segmentPos);
            mediaSegment = Executor.getIfExists(WorkSpaceController.getCurrentWorkSpace(),
                    workSpace -> Executor.getIfExists(workSpace.getMediaPlayInfo(),
                    mediaPlayInfo -> {
                        List<MediaSegment> segments = mediaPlayInfo.getVideoSegments();
                        SpecialSegmentsInfo specialSegmentsInfo = SpecialSegmentsInfo.wrap(segments);
                        int startingSegmentsCount = specialSegmentsInfo.getStartingSegmentsCount();
                        int addition = intCounter.addAndGet(startingSegmentsCount);
                        MediaSegment video = ArrayUtils.getItemByIdx(segments, addition, null);
                        mediaFile = video.getMediaInfo().getMediaFile();
                        // Keeps segments that are not the edited instance (compared by reference)
                        // but play the same URI.
                        videoSegments.addAll(ArrayUtils.filteredArray(segments, segment -> (video != segment) && Objects.equals(mediaFile.getUri(), segment.getMediaInfo().getUri())));
                        return video;
                    }));
        }

        // Each matching segment becomes a millisecond range, so a source of 2,000,000 to 5,000,000
        // us becomes 2000 to 5000 ms.
        usedPartsMs = ArrayUtils.convert(videoSegments,
                item -> new Range<>(ConvertUtils.usToMs(item.getSourceStartUs()), ConvertUtils.usToMs(item.getSourceEndUs()))
        );

        optionsListView = ViewUtils.findViewByClass(this, OptionsListView.class);
        optionsListView.setOptionsCallback(this);
        optionsListView.showData(ParamsFactory.getParamsForSegment(mediaSegment));
        initSeekbars();


        // Registers one action layout per parameter tag. Each hides the options list and action
        // button, shows its own seekbar and blinks the toolbar title, which onViewBlinked swaps
        // between the parameter title and the editor title.
        actionLayoutController = ActionLayoutController.wrap(this)
                .addItem(ParamType.SPEED.getTag(),
                        ActionLayoutItem.newInstance()
                                .hide(optionsListLayout)
                                .hide(btnAction)
                                .show(speedSeekbar)
                                .blink(toolbar.getTextView())
                                .create())
                .addItem(ParamType.VOLUME.getTag(),
                        ActionLayoutItem.newInstance()
                                .hide(optionsListLayout)
                                .hide(btnAction)
                                .show(volumeSeekbar)
                                .blink(toolbar.getTextView())
                                .create())
        ;
    }

    @Override
    protected float getInitialPlayerAspectRatio() {
        return frameRatio;
    }

    @Override
    protected void onInitPlayerFinished(PlayerController playerController) {
        //init current speed and volume from params
        speedRate = Executor.getIfExists(mediaSegment, segment -> segment.getSpeedEffect().getSpeedRate(), 1f);
        applySpeed(speedRate);
        optionsListView.updateParamValue(ParamType.SPEED, speedRate);
        volumeRate = Executor.getIfExists(mediaSegment, segment -> segment.getVolumeEffect().getVolume(), 0f);
        applyVolume(volumeRate);
        optionsListView.updateParamValue(ParamType.VOLUME, volumeRate);
        hidePlayButton();
        // Loads only the segment's source range, from start to end in microseconds, into the
        // player.
        withSegment(mediaSegmentRealm -> playerController.prepareClip(
                mediaSegmentRealm.getMediaInfo().getUri(), mediaSegmentRealm.getSourceStartUs(), mediaSegmentRealm.getSourceEndUs(), false, null));
        // The first play and the replay button wait 500 ms after the clip has been prepared.
        Executor.runInUIThreadAsync(() -> {
            restartPreview();
            showPlayAsReplay(true);
        }, 500);
        initList();


        // Waits for a layout pass in which the list has a visible child, schedules the tips one
        // second later, then removes itself so that the tips are scheduled only once.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final View firstVisibleView = TipsUtils.getFirstVisibleView(recyclerView);
                if (firstVisibleView != null) {
                    Executor.runInUIThreadAsync(BaseEditVideoActivity.this.recyclerView, rv -> BaseEditVideoActivity.this.showTips(), 1_000);
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Tries three tips in turn: one on the first visible frame, then one on each of the first two
     * option rows. A tip is tried only when the one before it was not shown, and the first two
     * pass this method back as their callback.
     */
    protected void showTips() {
        final View anchorAdd = TipsUtils.getFirstVisibleView(recyclerView);
        Tips tips1 = TipsController.tips3_1();
        if (!TipsController.tryShowTips(tipsView, anchorAdd, tips1, this::showTips, false)) {
            Tips tips2 = TipsController.tips3_2();
            // This local shadows the optionsListView field and is looked up as a plain
            // RecyclerView by id.
            RecyclerView optionsListView = findViewById(R.id.options_list);
            View itemAt0 = optionsListView.getChildAt(0);
            if (!TipsController.tryShowTips(tipsView, itemAt0, tips2, this::showTips)) {
                Tips tips3 = TipsController.tips3_3();
                View itemAt1 = optionsListView.getChildAt(1);
                TipsController.tryShowTips(tipsView, itemAt1, tips3);
            }
        }
    }

    @Override
    protected long restartPreview() {
        showPlayButton(false);
        setActionButtonVisible(false);
        // Hides the play button and action button, then restarts playback from position 0 and
        // returns the wrapper's result.
        return exoWrapper.play(0);
    }

    protected void initSeekbars() {
        //init and setListener
        speedRate = Executor.getIfExists(mediaSegment, segment -> segment.getSpeedEffect().getSpeedRate(), 1f);
        SeekBarsController.initSpeedSeekBar(speedSeekbar, speedRate, this::applySpeed);

        volumeRate = Executor.getIfExists(mediaSegment, segment -> segment.getVolumeEffect().getVolume(), 0f);
        SeekBarsController.initVolumeSeekBar(volumeSeekbar, volumeRate, this::applyVolume);
    }

    /**
     * If an action layout is open, the lambda handles its item. An unmodified speed or volume
     * returns true, while a modified one opens a confirmation dialog and breaks out to return
     * false. The whole-media check and the default back action run only when doIfShown reports
     * false.
     */
    @Override
    public void onBackPressed() {
        if (actionLayoutController.doIfShown(true, (item) -> {
            switch (ParamType.wrap(item)) {
                case SPEED:
                    if (isSpeedModified()) {
                        showEditSpeedConfirmDialog();
                        break;
                    }
                    return true;
                case VOLUME:
                    if (isVolumeModified()) {
                        showEditVolumeConfirmDialog();
                        break;
                    }
                    return true;
            }
            return false;
        }))
            Log.d(TAG, "Active layout was shown");
        else if (isMediaModified()) {
            showEditMediaConfirmDialog();
        } else
            super.onBackPressed();
    }

    /**
     * Positive saves and closes with RESULT_OK. Negative closes and keeps the preset
     * RESULT_CANCELED.
     */
    protected void showEditMediaConfirmDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.dialog_confirm_exit_editor_title)
                .content(R.string.dialog_confirm_exit_editor_video_text)
                .positiveText(R.string.dialog_confirm_exit_editor_positive)
                .negativeText(R.string.dialog_confirm_exit_editor_negative)
                .positiveColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .negativeColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .onPositive((dialog, which) -> saveChangesAndClose())
                .onNegative((dialog, which) -> closeWithTransition())
                .autoDismiss(true)
                .cancelable(true)
                .show();
    }

    /**
     * Positive applies the open speed layout and negative cancels it, which commits or rolls back
     * the seekbar value through the layout controller.
     */
    protected void showEditSpeedConfirmDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.dialog_confirm_exit_edit_speed_title)
                .content(R.string.dialog_confirm_exit_edit_speed_text)
                .positiveText(R.string.dialog_confirm_exit_edit_speed_positive)
                .negativeText(R.string.dialog_confirm_exit_edit_speed_negative)
                .positiveColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .negativeColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .onPositive((dialog, which) -> actionLayoutController.apply())
                .onNegative((dialog, which) -> actionLayoutController.cancel())
                .autoDismiss(true)
                .cancelable(true)
                .show();

    }

    protected void showEditVolumeConfirmDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.dialog_confirm_exit_edit_volume_title)
                .content(R.string.dialog_confirm_exit_edit_volume_text)
                .positiveText(R.string.dialog_confirm_exit_edit_volume_positive)
                .negativeText(R.string.dialog_confirm_exit_edit_volume_negative)
                .positiveColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .negativeColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .onPositive((dialog, which) -> actionLayoutController.apply())
                .onNegative((dialog, which) -> actionLayoutController.cancel())
                .autoDismiss(true)
                .cancelable(true)
                .show();
    }

    protected void btnActionClicked() {
        saveChangesAndClose();
    }

    /**
     * Disables the action button before closing, so a second tap cannot set the result again. The
     * caller receives the index, the scrolled start, and the speed and volume.
     */
    protected void saveChangesAndClose() {
        ViewUtils.setEnabled(btnAction, false);
        setResult(RESULT_OK, new Intent()
                .putExtra("EXTRA_RESULT", segmentPos)
                .putExtra("EXTRA_POSITION", scrolledVideoStartMs)
                .putExtra("EXTRA_SPEED", speedRate)
                .putExtra("EXTRA_VOLUME", volumeRate)
        );
        closeWithTransition();
    }

    /**
     * Reports false whenever there is no adapter. Otherwise media counts as modified when
     * speedRate differs from the segment's stored rate, or when the scrolled start has moved more
     * than a tenth of a frame: with 1000 ms frames, a 150 ms move counts and a 90 ms move does
     * not.
     */
    protected boolean isMediaModified() {
        float curRate = Executor.getIfExists(mediaSegment, segment -> segment.getSpeedEffect().getSpeedRate(), 1f);
        if (getAdapter() == null)
            return false;
        return (curRate != speedRate ||
                (Math.abs(scrolledVideoStartMs - initStartMs) > (getAdapter().getFrameDuration() / 10)));
    }

    /**
     * Compares the marker position for the committed speedRate with the seekbar's current
     * position.
     */
    protected boolean isSpeedModified() {
        return SpeedMarker.findBySpeed(speedRate).getPos() != speedSeekbar.getProgress();
    }

    protected boolean isVolumeModified() {
        // The seekbar works in hundredths, so progress 75 matches a volume of 0.75.
        return volumeRate != ((float) volumeSeekbar.getProgress() / 100);
    }


    @Override
    public void onParamClicked(ParamType paramType) {
        actionLayoutController.showActionLayout(paramType.getTag(), true);
    }

    @Override
    public void onShow(int item) {

    }

    @Override
    public void onViewBlinked(int item, View toolbarTextView, boolean blinked) {
        Executor.doIfCast(toolbarTextView, TextView.class, textView ->
                textView.setText(blinked ? ParamType.wrap(item).getTitleRes() : R.string.edit_video_title));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Commits the seekbar value of the closed layout to the field, to the segment and to the
     * options list row. A speed marker position is mapped back to its speed, and volume progress
     * is divided by 100.
     */
    @Override
    public void onSuccess(int item) {
        switch (ParamType.wrap(item)) {
            case SPEED: {
                speedRate = SpeedMarker.findByPos(speedSeekbar.getProgress()).getSpeed();
                withSegment(mediaSegmentRealm -> mediaSegmentRealm.getSpeedEffect().setSpeedRate(speedRate));
                optionsListView.updateParamValue(ParamType.SPEED, speedRate);
            }
            break;
            case VOLUME: {
                volumeRate = ((float) volumeSeekbar.getProgress()) / 100;
                withSegment(mediaSegmentRealm -> mediaSegmentRealm.getVolumeEffect().setVolume(volumeRate));
                optionsListView.updateParamValue(ParamType.VOLUME, volumeRate);
            }
            break;
        }
    }

    /**
     * Restores both seekbars and the player to the committed speed and volume, whichever item was
     * cancelled. Volume is rounded to whole progress, so 0.456 becomes 46.
     */
    @Override
    public void onCancel(int item) {
        speedSeekbar.selectMarker(SpeedMarker.findBySpeed(speedRate));
        applySpeed(speedRate);
        float volumeProgress = (float) Math.round(volumeRate * 100);
        volumeSeekbar.setProgress(volumeProgress);
        volumeSeekbar.setSelectedMarkerIfInRange(volumeProgress);
        applyVolume(volumeRate);
    }

    /**
     * Updates the adapter's frame timing from the decoration's start, then sets player speed. The
     * current pitch is kept when the player has parameters, and speed alone is used when it has
     * none.
     */
    protected void applySpeed(float speed) {
        Executor.doIfExists(getAdapter(), editorAdapter -> {
            // getIfCast is applied to a fresh getAdapter() call, not to the editorAdapter
            // argument.
            BaseSegmentAdapter adapter = Executor.getIfCast(getAdapter(), BaseSegmentAdapter.class);
            adapter.updateSpeedRate(speed, getDecoration().getStartMs());
        });
        withPlayer(exoPlayer -> {
            PlaybackParameters playbackParams = exoPlayer.getPlaybackParameters();
            if (playbackParams == null)
                exoPlayer.setPlaybackParameters(new PlaybackParameters(speed));
            else
                exoPlayer.setPlaybackParameters(new PlaybackParameters(speed, playbackParams.pitch));
        });
    }

    protected void applyVolume(float volume) {
        withPlayer(exoPlayer -> exoPlayer.setVolume(volume));
    }

    @Override
    protected void startUpdateFrameListTimer() {
        Executor.runInUIThread(() -> {
            stopUpdateFrameListTimer();
            updateFrameListTimer = new Timer();
            updateFrameListTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Passing -1 makes updateMarkPosition read the player's live position.
                    updateMarkPosition(-1);
                }
            }, 0, 100);
        });
    }

    @Override
    protected void stopUpdateFrameListTimer() {
        // Clears the field after cancelling, then makes one last marker update so the mark rests
        // at the stop position.
        Executor.doIfExists(updateFrameListTimer, timer -> {
            timer.cancel();
            updateFrameListTimer = null;
            updateMarkPosition(-1);
        });
    }

    /**
     * A negative position means the player's current position is used. The update runs on the UI
     * thread because it is also called from the timer thread, and decorations are redrawn only
     * when updateTime returns true.
     */
    protected void updateMarkPosition(long position) {
        Executor.doIfExists(playerController, player -> {
            Executor.runInUIThread(() -> {
                if (getDecoration().updateTime(position < 0 ? (player.getCurrentPosition()) : position))
                    recyclerView.invalidateItemDecorations();
            });
        });
    }

    protected abstract void initList();

    protected abstract BaseSegmentAdapter getAdapter();

    protected abstract IDecoration getDecoration();

    protected void withSegment(ObjRunnable<MediaSegment> runnable) {
        Executor.doIfExists(mediaSegment, runnable);
    }

    protected void withPlayer(ObjRunnable<ExoPlayer> runnable) {
        // Runs only when the player view holds an ExoPlayer; otherwise nothing happens.
        Executor.doIfCast(playerView.getPlayer(), ExoPlayer.class, runnable);
    }

    /**
     * The playing state is read from exoWrapper, not from the ExoPlayer that is passed in.
     */
    protected void doIfPlaying(ObjRunnable<ExoPlayer> runnable) {
        withPlayer(exoPlayer -> {
            if (exoWrapper.isPlaying()) runnable.run(exoPlayer);
        });
    }

    protected void doIfNotPlaying(ObjRunnable<ExoPlayer> runnable) {
        withPlayer(exoPlayer -> {
            if (!exoWrapper.isPlaying()) runnable.run(exoPlayer);
        });
    }
}
