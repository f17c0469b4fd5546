/*
 * Runs the editing screen for a workspace's generated video. The screen has a seekable preview, a
 * bottom bar that switches between an audio-effects list and a settings list, and buttons to add
 * files, trim, regenerate and export. onInitViews wires the views and tip chains. onInitPlayer
 * then attaches the effect listener, fills the selected list and starts the preview through
 * updatePreviewState. Most actions read the shared WorkSpace from getWorkSpace, change it, persist
 * it with WorkSpaceManager.safeWrite and then restart or rebuild the preview. Results from the
 * file, effect, duration, format and quality screens arrive in onActivityResult, and content or
 * duration changes are confirmed in a dialog first.
 */
package com.talrivel.video.activities.previewsegment.created;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.transition.Transition;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.IdRes;
import androidx.appcompat.app.ActionBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.talrivel.preview.PreviewState;
import com.talrivel.video.R;
import com.talrivel.video.activities.duration.SetDurationActivity;
import com.talrivel.video.activities.filters.ListEffectsActivity;
import com.talrivel.video.activities.format.SetVideoFormatActivity;
import com.talrivel.video.activities.format.SetVideoQualityActivity;
import com.talrivel.video.activities.previewsegment.BaseSegmentPreviewActivity;
import com.talrivel.video.activities.previewsegment.timeline.TimelineActivity;
import com.talrivel.video.activities.previewvideo.result.UserSeekBarChangeListener;
import com.talrivel.video.activities.progress.NotificationProgressReceiver;
import com.talrivel.video.activities.progress.ProgressActivity;
import com.talrivel.video.activities.selected.SelectedFilesFragmentActivity;
import com.talrivel.video.activities.selected.SelectedFilesManager;
import com.talrivel.video.controllers.media.MediaSegmentsFactory;
import com.talrivel.video.controllers.notifications.CreateVideoNotification;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.core.processors.VideoSegmentProcessor;
import com.talrivel.video.data.loaders.AudioTemplatesLoader;
import com.talrivel.video.data.models.custom.SegmentType;
import com.talrivel.video.data.models.effects.AllAudioEffects;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.AudioEffects;
import com.talrivel.video.data.models.effects.AudioEffectsManager;
import com.talrivel.video.data.models.effects.EffectType;
import com.talrivel.video.data.models.effects.EffectsUtils;
import com.talrivel.video.data.models.effects.GroupEffect;
import com.talrivel.video.data.models.effects.IGroupEffect;
import com.talrivel.video.data.models.effects.IItemEffect;
import com.talrivel.video.data.models.effects.ItemEffect;
import com.talrivel.video.data.models.effects.NoMusicEffects;
import com.talrivel.video.data.models.effects.VideoDurationEffects;
import com.talrivel.video.data.models.effects.VideoFormatEffect;
import com.talrivel.video.data.models.effects.VideoFormatEffects;
import com.talrivel.video.data.models.effects.VideoQualityEffect;
import com.talrivel.video.data.models.effects.VideoQualityEffects;
import com.talrivel.video.data.models.effects.ViewEditEffectsManager;
import com.talrivel.video.loaders.AudioEffectsLoader;
import com.talrivel.video.loaders.ContentLoader;
import com.talrivel.video.loaders.ContentLoaderCallback;
import com.talrivel.video.loaders.ContentLoaderInfo;
import com.talrivel.video.loaders.ContentLoaderManager;
import com.talrivel.video.loaders.ResourceLoader;
import com.talrivel.video.permissions.PermissionDispatcher;
import com.talrivel.video.preview.PreviewController;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.project.WorkSpaceController;
import com.talrivel.video.project.WorkSpaceEventManager;
import com.talrivel.video.project.WorkSpaceManager;
import com.talrivel.video.transcoder.TranscodeController;
import com.talrivel.video.utils.ConnectUtils;
import com.talrivel.video.views.SwitcherLayout;
import com.talrivel.video.views.effects.EffectsListView;
import com.talrivel.video.views.effects.VerticalDivider;
import com.talrivel.video.views.tips.Tips;
import com.talrivel.video.views.tips.TipsController;
import com.talrivel.video.views.tips.TipsUtils;
import com.talrivel.video.views.tips.TipsView;
import com.utils.ArrayUtils;
import com.utils.ConvertUtils;
import com.utils.IdUtils;
import com.utils.Log;
import com.utils.TintUtils;
import com.utils.ViewUtils;
import com.utils.animations.AnimateUtils;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IEventHolder;
import com.utils.runnable.ObjRunnable;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.List;

@EActivity(R.layout.activity_create_film)
public class CreateFilmActivity extends BaseSegmentPreviewActivity {
    private static final String TAG = Log.getTag(CreateFilmActivity.class);

    /**
     * When true, the progress screen is opened at the end of onInitViews, and onResume leaves the
     * progress notification and its receiver in place.
     */
    @Extra protected boolean      showProgress;

    @ViewById     protected FloatingActionButton fab;

    @ViewById     protected View                 actionButtonAdd;
    @ViewById     protected View                 actionButtonTrim;
    @ViewById    protected View                  actionButtonJam;

    @ViewById(R.id.action_pic_in_camera) protected SwitcherLayout switcher;
    @ViewById(R.id.bottombar)            protected BottomAppBar   bottomBar;
    @ViewById(R.id.tips_view)            protected TipsView       tipsView;
    @ViewById(R.id.filtersListView)      protected EffectsListView filtersListView;
    @ViewById(R.id.effectsLayout)        protected RelativeLayout effectsLayout;
    @ViewById(R.id.action_jam_anim)      protected LottieAnimationView actionButtonJamAnim;

    /**
     * Id of the bottom-bar item whose list is shown. updateOptionList uses it to pick which list
     * to load, and updateOptionMenu uses it to pick which icon is tinted white.
     */
    protected int selectedMenuId = R.id.action_audio_settings;
    /**
     * The divider is added only while the audio list is shown, and it is removed again before the
     * settings list is bound.
     */
    private VerticalDivider decoration = new VerticalDivider();

    public static void start(Activity context, boolean showProgress) {
        CreateFilmActivity_.intent(context)
                .showProgress(showProgress)
                .start();
    }

    public static void start(Activity context, boolean showProgress, View v, int requestCode) {
        start(context, showProgress);
    }

    @Override
    protected void onInitViews() {
        decoration.setDivider(ViewUtils.getDrawable(R.drawable.vertical_divider));
        // Wires the seek bar only if the progress view is a SeekBar. The padding is cleared so the
        // bar spans the full width.
        Executor.doIfCast(progress, SeekBar.class, seekBar -> {
            seekBar.setPadding(0, 0, 0, 0);
            seekBar.setOnSeekBarChangeListener(new UserSeekBarChangeListener() {
                // Records whether the preview was playing when the drag began, so that playback
                // resumes on release only if it was already running.
                boolean isPlayingBeforeSeek = false;

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    isPlayingBeforeSeek = Executor.getIfExists(getPreviewController(), PreviewController::isActive, false);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (isPlayingBeforeSeek) {
                        isPlayingBeforeSeek = false;
                        // Playback resumes 200 ms after release. The flag is cleared first so the
                        // next drag starts from a clean state.
                        Executor.runInUIThread(() -> restartPreview(false), 200);
                    }
                }

                @Override
                public void onUserChanged(int progress) {
                    // The time label is updated on every change. The seek itself goes through a
                    // throttled call keyed by the "PlaySeek" tag with a 500 ms window. While the
                    // preview is paused, the thumbnail is redrawn so the still frame follows the
                    // thumb.
                    ViewUtils.setText(progressCurrent, ConvertUtils.formatDuration(progress));
                    Executor.runInUIThreadThrottle(() -> Executor.doWith(getPreviewController(), playerController -> {
                            playerController.setSeekPosMs(progress);
                            if (!playerController.isActive()) {
                                updateThumbnail();
                            }
                    }), Log.getTag(CreateFilmActivity.this, "PlaySeek"), 500);
                }
            });
        });

        // The selection is reset before the icons are tinted, so the audio item always starts
        // highlighted.
        selectedMenuId = R.id.action_audio_settings;
        updateOptionMenu(bottomBar.getMenu());
        switcher.bind(R.string.jam, R.string.manual);
        Executor.doIfExists(getWorkSpace(), workSpace -> {
            // A checked switcher means jam mode, which is the opposite of the workspace's manual
            // flag.
            switcher.setChecked(!workSpace.isManualMode());
            updateLayoutByMode();
        });
        switcher.setOnClickListener(v -> showChangeModeConfirmDialog());
        // Tapping the item that is already selected returns false and reloads nothing. A new item
        // retints the icons and rebinds the list.
        bottomBar.setOnMenuItemClickListener(menuItem -> {
            if (selectedMenuId != menuItem.getItemId()) {
                selectedMenuId = menuItem.getItemId();
                updateOptionMenu(bottomBar.getMenu());
                if (menuItem.getItemId() == R.id.action_settings) {
                    TipsUtils.clickedToSettings();
                }
                updateOptionList();
                return true;
            }
            return false;
        });

        Tips tips1 = TipsController.tips1_1();
        Tips tips2 = TipsController.tips1_2();
        Tips tips3 = TipsController.tips1_3();
        // The tip chain only reacts to PAUSED and FINISHED preview states, as set by the filter on
        // the accept event. A later tip is tried only when the earlier tryShowTips call returns
        // false. A pause offers tips1 on the selected effect, then tips3 on the jam button. A
        // finish also offers tips2 on the export button in between. Nothing is shown while no
        // effect view is selected.
        EventsController.
                onReceiveEvent(this, PreviewController.OnPreviewStateChanged.class, (e, context)-> {
                    if (context.filtersListView.getSelectedView() != null) {
                        if (e.getPreviewState() == PreviewState.PAUSED) {
                            if (!TipsController.tryShowTips(context.tipsView, context.filtersListView.getSelectedView(), tips1)) {
                                TipsController.tryShowTips(context.tipsView, context.actionButtonJam, tips3);
                            }
                        } else if (e.getPreviewState() == PreviewState.FINISHED) {
                            if (!TipsController.tryShowTips(context.tipsView, context.filtersListView.getSelectedView(), tips1)) {
                                if (!TipsController.tryShowTips(context.tipsView, context.fab, tips2)) {
                                    TipsController.tryShowTips(context.tipsView, context.actionButtonJam, tips3);
                                }
                            }
                        }
                    }
                }).
                setOnAcceptEvent(event -> event.getPreviewState() == PreviewState.PAUSED || event.getPreviewState() == PreviewState.FINISHED).
                resume();

        showTips();

        // When the screen opens with showProgress, the progress screen is opened on top of it
        // immediately.
        if (showProgress) {
            showProgressActivity();
        }
        // The jam animation plays unless the screen is waiting for a preview that is being
        // generated.
        if (!startOnPreviewGenerated) {
            actionButtonJamAnim.playAnimation();
        }
    }

    /**
     * The switcher is toggled before the workspace is updated, because the new manual flag is read
     * back from the switcher's state. The layout, the option list and the preview are then
     * refreshed for the new mode.
     */
    private void changeMode() {
        switcher.toggle();
        Executor.doIfExists(getWorkSpace(), workSpace -> {
            workSpace.setManualMode(!switcher.isChecked());
            WorkSpaceManager.safeWrite(workSpace);
            updateLayoutByMode();
            updateOptionList();
            restartPreview(true);
        });
    }

    private void updateLayoutByMode() {
        Executor.doIfExists(getWorkSpace(), workSpace -> {
            // The animation is cancelled first. In manual mode the jam button and its animation
            // are then hidden. In jam mode both stay visible, but the animation stays stopped
            // until it is played again.
            actionButtonJamAnim.cancelAnimation();
            ViewUtils.setVisible(actionButtonJam, !workSpace.isManualMode());
            ViewUtils.setVisible(actionButtonJamAnim, !workSpace.isManualMode());
        });
    }

    public void showTips() {
        // Tries the add tip, then the trim tip, then the settings tip, stopping at the first one
        // tryShowTips accepts. showTips is passed as the callback for the first two, so that call
        // can walk the chain again. The settings tip is skipped when its menu view cannot be
        // found.
        if (!TipsController.tryShowTips(tipsView, actionButtonAdd, TipsController.tips1_4(), this::showTips)) {
            if (!TipsController.tryShowTips(tipsView, actionButtonTrim, TipsController.tips1_5(), this::showTips)) {
                View view = findMenuItem(R.id.action_settings);
                if (view != null) {
                    TipsController.tryShowTips(tipsView, view, TipsController.tips1_6());
                }
            }
        }
    }

    private void updateOptionList() {
        if (selectedMenuId == R.id.action_audio_settings) {
            // The audio list is filled asynchronously by the content loader through
            // audioEffectsLoaderCallback.
            filtersListView.addDecoration(decoration);
            loadAudioEffects();
        } else if (selectedMenuId == R.id.action_settings) {
            filtersListView.removeDecoration(decoration);
            // Settings groups are built from the workspace on a background thread. openEffects
            // then posts the binding back to the UI thread.
            Executor.doIfExists(getWorkSpace(), workSpace -> {
                Executor.runInBackground(() -> {
                    GroupEffect viewEditEffects = ViewEditEffectsManager.createViewEditFilters(workSpace);
                    openEffects(viewEditEffects);
                });
            });
        }

    }

    /**
     * Tints every bottom-bar icon: white for the item matching selectedMenuId, and navy_light for
     * the rest.
     */
    private void updateOptionMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == selectedMenuId) {
                TintUtils.tintMenuItemIcon(ViewUtils.getColor(R.color.white), item);
            } else {
                TintUtils.tintMenuItemIcon(ViewUtils.getColor(R.color.navy_light), item);
            }
        }
    }

    /**
     * Assumes the bottom bar's first child is the ViewGroup that holds the menu item views, and
     * searches its direct children for the id. Returns null when the bar has no children or no
     * child has that id.
     */
    private View findMenuItem(@IdRes int menuId) {
        if (bottomBar.getChildCount() > 0) {
            ViewGroup group = (ViewGroup) bottomBar.getChildAt(0);
            for (int i = 0; i < group.getChildCount(); i++) {
                View view = group.getChildAt(i);
                if (view != null && view.getId() == menuId) {
                    return view;
                }
            }
        }
        return null;
    }

    @Override
    protected void updateActionBarTitle(ActionBar actionBar) {
        // Clears the title only when a workspace exists. Otherwise the action bar is left
        // unchanged.
        Executor.doIfExists(getWorkSpace(), workSpace -> {
            actionBar.setTitle("");
        });
    }

    @Override
    protected void onInitPlayer() {
        initPlayerView();

        // If the workspace already has an audio effect, a download receiver is started for its
        // audio URI before the preview begins.
        Executor.doIfExists(getCurrentAudioEffect(), audioEffect -> {
            startDownloadReceiver(audioEffect.getAudioUri());
        });

        // The listener is set before the list is bound, so taps on the first bound items already
        // reach actionEffectListener. Audio-template events are resumed only at this point, so
        // reloading the list waits until the player is ready.
        filtersListView.setActionEffectListener(actionEffectListener);
        updateOptionList();
        EventsController.resumeEvents(onAudioTemplatesLoaded);
        updatePreviewState();
    }

    @Override
    protected void onDestroy() {
        // Marks the create-film tips as shown the first time this screen is closed.
        if (!TipsUtils.wasShowCreateFilm()) {
            TipsUtils.showCreateFilm();
        }
        // The list view and the preview controller are released before the superclass tears the
        // activity down.
        Executor.doIfExists(filtersListView, EffectsListView::release);
        getPreviewController().release();
        super.onDestroy();
    }

    @Click(R.id.action_button_add)
    protected void actionButtonAddClicked() {
        TipsUtils.clickedToAddContent();
        // The preview is paused first. The nested post waits 500 ms before requesting storage
        // permission and opening file selection with the workspace's current video files.
        Executor.runInUIThreadAsync(() -> {
            pausePreview();
            Executor.runInUIThreadAsync(() -> {
                Executor.doIfExists(getWorkSpace(), workspace -> {
                    PermissionDispatcher.getInstance().requestStoragePermissions(CreateFilmActivity.this, new PermissionDispatcher.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            SelectedFilesFragmentActivity.start(CreateFilmActivity.this, workspace.getVideoSegmentFiles(true));
                        }
                    });
                });
            }, 500L);
        });
    }

    @Click(R.id.action_button_trim)
    protected void actionButtonTrimClicked() {
        TipsUtils.clickedToTrim();
        Executor.runInUIThreadAsync(() -> {
            // If the preview is playing, a one-shot listener for PAUSED is registered before
            // pausePreview is called, so the timeline opens only after playback has really paused
            // and the event is not missed. If the preview is idle, the timeline opens at once.
            Executor.doWith(getPreviewController(), playerController -> {
                if (playerController.isActive()) {
                    EventsController.onReceiveEvent(CreateFilmActivity.this, PreviewController.OnPreviewStateChanged.class, (e, context) -> {
                        context.openTimelineActivity();
                    }).
                            setOnAcceptEvent(event -> event.getPreviewState() == PreviewState.PAUSED).
                            receiveOnce().
                            resume();
                    pausePreview();
                } else {
                    openTimelineActivity();
                }
            });
        });
    }

    /**
     * The buttons fade out first, and the timeline activity starts from the fade's end listener
     * with the thumbnail as the shared element. The exit-transition listener is attached right
     * away, and it restores the buttons later.
     */
    private void openTimelineActivity() {
        Executor.runInUIThreadAsync(() -> {
            Executor.doIfExists(getWorkSpace(), workSpace -> {
                hideElementsBeforeTransition(() -> TimelineActivity.start(CreateFilmActivity.this, workSpace.isManualMode(), thumbnail, R.string.timeline_transition));
                waitAndShowElementsAfterTransition();
            });
        });
    }

    @Click(R.id.fab)
    protected void fabClicked() {
        // Export proceeds only when the workspace has media play info. Playback is stopped, the
        // style and save events are sent, and then the progress screen opens.
        TipsUtils.clickedToCreateFilm();
        Executor.runInUIThreadAsync(() -> {
            Executor.doIfExists(getWorkSpace(), workSpace -> {
                Executor.doIfExists(workSpace.getMediaPlayInfo(), mediaPlayInfo -> {
                    stopPreviewPlaying();
                    WorkSpaceEventManager.sendSelectedStyle();
                    WorkSpaceEventManager.onFlowSave();
                    showProgressActivity();
                });
            });
        });
    }

    @Click(R.id.playerContainer)
    protected void playerContainerClicked() {
        Executor.runInUIThreadAsync(this::togglePlay);
    }

    @Click(R.id.action_button_jam)
    protected void actionButtonJamClicked() {
        TipsUtils.clickedToJam();
        showRegenerateConfirmDialog();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Outside the progress flow, the notification progress receiver is unregistered and the
        // create-video notification is hidden, since the user is back on the editor.
        if (!showProgress) {
            NotificationProgressReceiver.unregister();
            CreateVideoNotification.getInstance().hide();
        }
        WorkSpaceEventManager.onFlowOpenPreview();
    }

    @Override
    public void onStop() {
        aniLogoShadow.hide();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // For a workspace still marked hidden, meaning an unsaved draft, the user is asked whether
        // to keep it. Any other workspace closes at once.
        if (Executor.getIfExists(getWorkSpace(), WorkSpace::isHidden, false)) {
            showDraftConfirmDialog();
        } else {
            close();
        }
    }

    @Override
    public void finish() {
        // Resets the shared workspace controller whenever this screen finishes, whatever path led
        // to it.
        WorkSpaceController.reset();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are handled only when they are RESULT_OK and carry data. Cancelled results and
        // results without data are ignored.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case IdUtils.REQUEST_CODE_SELECT_FILES:
                    showChangeVideosConfirmDialog(data);
                    break;
                case IdUtils.REQUEST_CODE_SELECT_EFFECT:
                    // The list view applies the chosen effect. The play button and thumbnail are
                    // hidden because a new preview is about to play.
                    Executor.doIfExists(filtersListView, effectsListView -> effectsListView.handleSelection(resultCode, data));
                    hidePlayButton();
                    hideThumbnail();
                    break;
                case IdUtils.REQUEST_CODE_SET_DURATION:
                    showChangeDurationConfirmDialog(data);
                    break;
                // A new format lays the preview frame out for it and rebuilds the video through
                // regenerateVideo(false). A new quality in the next case only restarts the preview.
                case IdUtils.REQUEST_CODE_SET_FORMAT:
                    Executor.doIfExists(getWorkSpace(), workSpace -> {
                        workSpace.addEffect((VideoFormatEffect) data.getSerializableExtra("EXTRA_RESULT"));
                        WorkSpaceManager.safeWrite(workSpace);
                        reCalculatePlayerLayout();
                        updateOptionList();
                        regenerateVideo(false);
                    });
                    break;
                case IdUtils.REQUEST_CODE_SET_QUALITY:
                    Executor.doIfExists(getWorkSpace(), workSpace -> {
                        workSpace.addEffect((VideoQualityEffect) data.getSerializableExtra("EXTRA_RESULT"));
                        WorkSpaceManager.safeWrite(workSpace);
                        updateOptionList();
                        restartPreview(true);
                    });
                    break;
                case 7:
                    Executor.doIfExists(getWorkSpace(), workSpace -> {
                        restartPreview(true);
                    });
                    break;
            }
        }
    }

    /**
     * Nothing happens when the selection is empty. Otherwise the workspace is updated, then the
     * callback either regenerates everything (new video format, reset and rebuild) or just
     * restarts the current preview. The callback's Boolean is not read, so both outcomes of the
     * check lead to the same step.
     */
    private void handleResultFromSelectedFiles(@NotNull Intent data, boolean showRegenerateDialog) {
        Collection<Uri> selectedFiles = SelectedFilesManager.getParamSelectedFiles(data);
        Executor.runInUIThreadAsync(() -> {
            if (!ArrayUtils.isEmpty(selectedFiles)) {
                checkVideosDeletedRestoredOnly(selectedFiles, showRegenerateDialog, aBoolean -> {
                    startOnPreviewGenerated = true;
                    if (showRegenerateDialog) {
                        regenerateVideoEffect();
                        regenerateVideo(true);
                    } else {
                        restartPreview(false);
                    }
                });
            }
        });
    }

    /**
     * Compares the picked files with the workspace. Example with existing files A, B, C: picking A
     * and C finds nothing restored and marks B's segment EMPTY. When regenerate is set, empty
     * segments and unpicked contents are then dropped; otherwise the segments are rearranged.
     * Picking A, B, C, D treats D as restored and appends it to the contents. Each branch saves
     * and calls result with true on a background thread. When there are no segments, or no
     * workspace or play info, result gets false right away on the calling thread.
     */
    private void checkVideosDeletedRestoredOnly(Collection<Uri> selectedFiles, boolean regenerate, ObjRunnable<Boolean> result) {
        Boolean hasDeletedOrRestored = Executor.getIfExists(getWorkSpace(), workSpace -> Executor.getIfExists(workSpace.getMediaPlayInfo(), mediaPlayInfo -> {
            List<MediaSegment> videoSegments = mediaPlayInfo.getVideoSegments();
            // Filtering happens before the emptiness check, so only segments that survive
            // filterSegments count as existing video.
            MediaSegmentsFactory.filterSegments(videoSegments);
            if (!videoSegments.isEmpty()) {
                List<Uri> existsVideoSegmentFiles = workSpace.getVideoSegmentFiles(false);
                List<Uri> restoredFiles = ArrayUtils.filteredArray(selectedFiles, it -> !existsVideoSegmentFiles.contains(it));
                // The deleted case is handled only when no new file was picked. When files were
                // added, segments for files that were left out are not marked empty in this pass.
                if (restoredFiles.size() == 0) {
                    ArrayUtils.forEach(videoSegments, it -> {
                        if (!selectedFiles.contains(it.getMediaInfo().getUri())) {
                            it.setSegmentType(SegmentType.EMPTY);
                        }
                    });
                    Executor.runInBackground(() -> {
                        if (regenerate) {
                            ArrayUtils.filterArray(videoSegments, it -> !it.isEmpty());
                            ArrayUtils.filterArray(workSpace.getContents(), selectedFiles::contains);
                        } else {
                            workSpace.rearrangeVideoSegments(videoSegments);
                        }
                        WorkSpaceManager.safeWrite(workSpace);
                        result.run(true);
                    });
                } else {
                    Executor.runInBackground(() -> {
                        workSpace.getContents().addAll(restoredFiles);
                        WorkSpaceManager.safeWrite(workSpace);
                        result.run(true);
                    });
                }
                return true;
            }
            return false;
        }, false), false);
        if (!hasDeletedOrRestored) {
            result.run(false);
        }
    }

    private AudioEffect getCurrentAudioEffect() {
        // Returns null when there is no workspace or no audio effect is stored on it.
        return Executor.getIfExists(getWorkSpace(), workSpace -> (AudioEffect) workSpace.getEffect(EffectType.AUDIO));
    }

    private void updatePreviewState() {
        // Runs on a background thread. A workspace without music gets a random audio effect, with
        // the flag set to true while the device has no connection. The effect is saved and the
        // audio list is told to reload. Once an effect exists, a running transcode sends the user
        // to the progress screen. Otherwise the notification is hidden and the thumbnail and
        // preview are started on the UI thread.
        Executor.runInBackground(() -> {
            Executor.doIfExists(getWorkSpace(), workSpace -> {
                AudioEffect audioEffect = getCurrentAudioEffect();
                if (audioEffect == null) {
                    audioEffect = AudioEffectsManager.getRandomAudioEffect(!ConnectUtils.isConnected());
                    if (audioEffect != null) {
                        workSpace.addEffect(audioEffect);
                        WorkSpaceManager.safeWrite(workSpace);
                        updateAudioEffects();
                    }
                }

                if (audioEffect != null) {
                    if (TranscodeController.getInstance().isActive()) {
                        showProgressActivity();
                    } else {
                        CreateVideoNotification.getInstance().hide();
                        Executor.runInUIThread(() -> {
                            showThumbnail();
                            setActionButtonVisible(false);
                            startPreview();
                        });
                    }
                }
            });
        });
    }

    // confirm dialogs

    private void showChangeModeConfirmDialog() {
        // The title names the mode being switched to: a manual workspace gets the jam-mode title.
        // The mode only changes if the positive button is pressed.
        new MaterialDialog.Builder(this)
                .title(getWorkSpace().isManualMode() ? R.string.dialog_jam_mode_confirm_title : R.string.dialog_manual_mode_confirm_title)
                .content(R.string.dialog_mode_confirm_text)
                .positiveText(R.string.txt_switch)
                .negativeText(R.string.txt_cancel)
                .positiveColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .negativeColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .onPositive((dialog, which) -> changeMode())
                .autoDismiss(true)
                .cancelable(true)
                .show();
    }

    /**
     * Recomputes the video format for the current contents. It is stored, saved and used to
     * relayout the player only when EffectsUtils returns a different object than the one already
     * stored.
     */
    private void regenerateVideoEffect() {
        Executor.doIfExists(getWorkSpace(), workSpace -> {
            VideoFormatEffect currentEffect = workSpace.getVideoFormatEffect();
            VideoFormatEffect newEffect = EffectsUtils.regenerateVideoEffect(workSpace);
            if (currentEffect != newEffect) {
                workSpace.addEffect(newEffect);
                WorkSpaceManager.safeWrite(workSpace);
                Executor.runInUIThread(() -> reCalculatePlayerLayout());
            }

        });
    }

    /**
     * Positive clears the hidden flag so the workspace is kept as a draft. Negative deletes it
     * asynchronously. Both then close the screen, and cancelling the dialog keeps the user on the
     * editor.
     */
    private void showDraftConfirmDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.dialog_confirm_exit_jam_title)
                .content(R.string.dialog_confirm_exit_jam_text)
                .positiveText(R.string.dialog_confirm_exit_jam_positive)
                .negativeText(R.string.dialog_confirm_exit_jam_negative)
                .positiveColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .negativeColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .onPositive((dialog, which) -> {
                    saveDraft();
                    close();
                })
                .onNegative((dialog, which) -> {
                    removeDraft();
                    close();
                })
                .autoDismiss(true)
                .cancelable(true)
                .show();
    }

    /**
     * Positive rebuilds the video from the new selection. Negative keeps the generated video and
     * only reconciles its segments with the selection.
     */
    private void showChangeVideosConfirmDialog(@NotNull Intent data) {
        new MaterialDialog.Builder(this)
                .title(R.string.dialog_confirm_change_videos_title)
                .content(R.string.dialog_confirm_change_videos_text)
                .positiveText(R.string.dialog_confirm_regenerate_positive)
                .negativeText(R.string.dialog_confirm_regenerate_negative)
                .positiveColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .negativeColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .onPositive((dialog, which) -> {
                    handleResultFromSelectedFiles(data, true);
                })
                .onNegative((dialog, which) -> {
                    handleResultFromSelectedFiles(data, false);
                })
                .autoDismiss(true)
                .cancelable(true)
                .show();
    }

    private void showChangeDurationConfirmDialog(@NotNull Intent data) {
        new MaterialDialog.Builder(this)
                .title(R.string.dialog_confirm_change_duration_title)
                .content(R.string.dialog_confirm_change_duration_text)
                .positiveText(R.string.dialog_confirm_regenerate_positive)
                .negativeText(R.string.dialog_confirm_regenerate_negative)
                .positiveColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .negativeColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .onPositive((dialog, which) -> {
                    changeDuration(data, true);
                })
                .onNegative((dialog, which) -> {
                    changeDuration(data, false);
                })
                .autoDismiss(true)
                .cancelable(true)
                .show();
    }

    /**
     * A missing extra falls back to the current target, so nothing changes. Example, going from
     * 30000 to 60000 ms: with hasChanges set, the play info is dropped so the next preview is
     * generated from scratch. Otherwise the existing segments are resized to 60000 ms and the
     * screen waits for the generated preview. In both cases the user target is saved and the
     * settings list and preview are refreshed.
     */
    private void changeDuration(@NotNull Intent data, boolean hasChanges) {
        Executor.doIfExists(getWorkSpace(), workSpace -> {
            long newTargetDuration = data.getLongExtra("EXTRA_RESULT", workSpace.getTargetDurationMs());
            if (newTargetDuration != workSpace.getTargetDurationMs()) {
                if (hasChanges) {
                    workSpace.setMediaPlayInfo(null);
                } else {
                    Executor.doIfExists(workSpace.getMediaPlayInfo(), mpi -> {
                        startOnPreviewGenerated = true;
                        VideoSegmentProcessor.resizeVideoSegmentsByDuration(mpi, newTargetDuration);
                    });
                }
                workSpace.setUserTargetDurationMs(newTargetDuration);
                WorkSpaceManager.safeWrite(workSpace);
                updateOptionList();
                restartPreview(true);
            }
        });
    }

    private void showRegenerateConfirmDialog() {
        new MaterialDialog.Builder(this)
                .content(R.string.dialog_confirm_regenerate_video_text)
                .positiveText(R.string.dialog_confirm_regenerate_positive)
                .negativeText(R.string.dialog_confirm_regenerate_negative)
                .positiveColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .negativeColor(ViewUtils.getThemeColor(this, R.attr.dialogButtonColor))
                .onPositive((dialog, which) -> {
                    regenerateVideo(false);
                })
                .autoDismiss(true)
                .cancelable(true)
                .show();
    }


    /**
     * Resets the workspace's generated state. After a content change the target duration is set to
     * 0 as well. The list refresh and preview restart still run when there is no workspace.
     */
    private void regenerateVideo(boolean onContentChanged) {
        Executor.doIfExists(getWorkSpace(), workSpace -> {
            workSpace.reset();
            if (onContentChanged) {
                workSpace.setTargetDurationMs(0);
            }
            WorkSpaceManager.safeWrite(workSpace);
        });
        updateEffects();
        restartPreview(true);
    }

    private void removeDraft() {
        Executor.doIfExists(getWorkSpace(), workSpace -> WorkSpaceManager.removeAsyncAndNotify(workSpace, null));
    }

    private void saveDraft() {
        Executor.doIfExists(getWorkSpace(), workSpace -> {
            workSpace.setHidden(false);
            WorkSpaceManager.safeWrite(workSpace);
        });
    }

    /**
     * Clears the list before binding, so items from the previous group are not kept. Must be
     * called on the UI thread; openEffects posts it there.
     */
    protected void openEffectsSync(EffectsListView listView, GroupEffect groupEffect) {
        listView.reset();
        listView.bind(groupEffect);
    }

    public void openEffects(final GroupEffect groupEffect) {
        Executor.runInUIThread(filtersListView, listView -> openEffectsSync(listView, groupEffect));
    }


    /**
     * Handles taps coming from the effects list. Applying an effect saves it in the background,
     * sets the target duration to 0 and resets the audio start time, so the next preview is
     * rebuilt around it. Opening a group sends the user to the matching screen.
     */
    private final EffectsListView.ActionEffectListener actionEffectListener = new EffectsListView.ActionEffectListener() {
        @Override
        public void onApplyEffect(IItemEffect effect) {
            Executor.runInBackground(() -> {
                Executor.doIfExists(getWorkSpace(), workSpace -> {
                    workSpace.addEffect(effect.getEffect());
                    workSpace.setTargetDurationMs(0);
                    workSpace.resetAudioEffectStartTime();
                    WorkSpaceManager.safeWrite(workSpace);
                });

                Executor.runInUIThread(() -> {
                    // Finds the audio effect behind the tapped item, either the item itself or the
                    // effect wrapped by an ItemEffect. Only when one is found is the download
                    // receiver restarted for its resource URI. The preview is restarted in every
                    // case.
                    Executor.doIfExists(Executor.getWhen(effect, AudioEffect.class).
                            ifCast(AudioEffect.class, audioItemEffect -> audioItemEffect).
                            ifCast(ItemEffect.class, itemEffect -> Executor.getIfCast(itemEffect.getEffect(), AudioEffect.class)).
                            get(), it -> {
                        stopDownloadReceiver();
                        startDownloadReceiver(ResourceLoader.getAudioResourceUri(it.getAudioUri()));
                    });
                    restartPreview(true);
                });
            });
        }

        @Override
        public void onOpenGroup(IGroupEffect effect) {
            // Dispatches on the group's type. Tapping "no music" selects the group's first item in
            // place. The genre, format, duration and quality groups open their own screens, which
            // return through onActivityResult. Playback is stopped first only while aniLogoShadow
            // reports hidden.
            Executor.doWhen(effect).
                    ifCast(NoMusicEffects.class, noMusicEffects -> {
                        Executor.doIfExists(getWorkSpace(), workSpace -> {
                            filtersListView.setSelectEffect((IItemEffect) effect.getEffect(0));
                        });
                    }).
                    ifCast(AudioEffects.class, audioEffects -> {
                        TipsUtils.clickedToGenre();
                        ListEffectsActivity.showEffects(CreateFilmActivity.this, audioEffects);
                    }).
                    ifCast(VideoFormatEffects.class, () -> {
                        Executor.runInUIThreadAsync(() -> {
                            if (aniLogoShadow.isHidden()) {
                                stopPreviewPlaying();
                            }
                            SetVideoFormatActivity.openSetVideoFormat(CreateFilmActivity.this);
                        });
                    }).
                    ifCast(VideoDurationEffects.class, () -> {
                        Executor.runInUIThreadAsync(() -> {
                            if (aniLogoShadow.isHidden()) {
                                stopPreviewPlaying();
                            }
                            SetDurationActivity.openSetDuration(CreateFilmActivity.this);
                        });
                    }).
                    ifCast(VideoQualityEffects.class, () -> {
                        if (aniLogoShadow.isHidden()) {
                            stopPreviewPlaying();
                        }
                        SetVideoQualityActivity.openSetVideoQuality(CreateFilmActivity.this);
                    });
        }
    };

    // audio effects
    private final IEventHolder onAudioTemplatesLoaded = EventsController.onReceiveEvent(this,
            AudioTemplatesLoader.OnAudioTemplatesLoaded.class, (e, context) -> {
                context.loadAudioEffects();
            });

    /**
     * Binds the loaded audio effects and scrolls to the workspace's current effect. Results are
     * ignored when the data is null or the list view is gone.
     */
    private final ContentLoaderCallback<WorkSpace, AllAudioEffects> audioEffectsLoaderCallback = new ContentLoaderCallback<WorkSpace, AllAudioEffects>() {
        @Override
        public ContentLoader<WorkSpace, AllAudioEffects> onCreateLoader(ContentLoaderInfo<WorkSpace, AllAudioEffects> loaderInfo) {
            return new AudioEffectsLoader(loaderInfo.getArgs());
        }

        @Override
        public void onLoadFinished(ContentLoaderInfo<WorkSpace, AllAudioEffects> loaderInfo, AllAudioEffects data) {
            if (data != null && filtersListView != null) {
                openEffectsSync(filtersListView, data);
                AudioEffect audioEffect = getCurrentAudioEffect();
                if (audioEffect != null) {
                    filtersListView.selectAndCenter(audioEffect);
                }
            }
        }

        @Override
        public void onError(ContentLoaderInfo<WorkSpace, AllAudioEffects> loaderInfo, Throwable throwable) {
        }
    };

    private void loadAudioEffects() {
        // The current workspace is passed as the loader's argument, and the loader turns it into
        // an AudioEffectsLoader.
        ContentLoaderManager.startLoader(getSupportLoaderManager(), AudioEffectsLoader.LOADER_URI, getWorkSpace(), audioEffectsLoaderCallback);
    }

    private void updateAudioEffects() {
        // Tells the loader registered under the same URI that its content changed, so the audio
        // list can be rebuilt with the newly chosen effect.
        ContentLoaderManager.notifyContentChanged(AudioEffectsLoader.LOADER_URI);
    }

    public void updateEffects() {
        // Posts an update to the effects list on the UI thread, so it can be called from
        // background work.
        Executor.runInUIThread(filtersListView, EffectsListView::update);
    }

    /*
     *  progress methods
     */

    private void showProgressActivity() {
        ProgressActivity.open(this);
    }

    /*
     *  animation methods
     */

    private void hideElementsBeforeTransition(Runnable listener) {
        // Fades the four action buttons out over 200 ms and runs the listener when the fade ends.
        AnimateUtils.fadeViews(false, 200,
                listener,
                actionButtonAdd, actionButtonTrim,  actionButtonJam, actionButtonPlay);
    }

    private void waitAndShowElementsAfterTransition() {
        // After the shared-element exit transition ends, the buttons are faded back in. Above API
        // 28 this waits for the next stop through waitForStoppedOnce. On older versions it waits
        // for the same transition to end once more. Each listener removes itself so it fires only
        // once.
        Transition transition = getWindow().getSharedElementExitTransition();
        transition.addListener(new AnimateUtils.TransitionAdapter() {
            @Override
            public void onTransitionEnd(Transition transition1) {
                transition.removeListener(this);
                if (Build.VERSION.SDK_INT > 28) {
                    waitForStoppedOnce(CreateFilmActivity.this::showElementsAfterTransition);
                } else {
                    transition.addListener(new AnimateUtils.TransitionAdapter() {
                        @Override
                        public void onTransitionEnd(Transition endedTransition) {
                            transition.removeListener(this);
                            CreateFilmActivity.this.showElementsAfterTransition();
                        }
                    });
                }
            }
        });
    }

    private void showElementsAfterTransition() {
        // Fades the four action buttons back in over 100 ms, with no end listener.
        AnimateUtils.fadeViews(true, 100,
                null,
                actionButtonAdd, actionButtonTrim, actionButtonJam, actionButtonPlay);
    }

    protected void actionButtonFullscreenClicked() {
    }

    @Override
    protected void onPreviewPlaying(PreviewState previewState) {
        // The jam animation is stopped while the preview plays and started again in
        // onPreviewStopped.
        actionButtonJamAnim.cancelAnimation();
        super.onPreviewPlaying(previewState);
    }

    @Override
    protected void onPreviewStopped(PreviewState previewState) {
        // A preview that played to the end, rather than being paused, is reported as fully
        // previewed.
        if (previewState == PreviewState.FINISHED) {
            WorkSpaceEventManager.onFlowFullPreviewed();
        }
        actionButtonJamAnim.playAnimation();
        super.onPreviewStopped(previewState);
    }
}
