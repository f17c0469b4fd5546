/*
 * Drives a full-screen preview of the current work space: it builds the player view, asks a loader
 * to generate the playable preview, and then gives the work space and the view to the preview
 * controller to prepare and play. Preview-state events from the controller go to
 * onPreviewStateChanged, which switches between a playing layout (progress timer running, play
 * buttons hidden) and a stopped layout (thumbnail of the current frame, play and replay buttons).
 * A drawable stored in ObjectsHolder under key drives both the shared-element enter animation and
 * the image the activity fades back to on close. A logo animation is posted with a 500 ms delay
 * while generating or preparing, so an operation that ends sooner can cancel it before it appears.
 * Progress labels come from three sources: the controller position, download ProgressEvent
 * percentages and the scrolled start and end fields.
 */
package com.talrivel.video.activities.previewsegment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.transition.Transition;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talrivel.preview.EPlayerView;
import com.talrivel.preview.PreviewState;
import com.talrivel.video.R;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.core.MediaPlayInfo;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.loaders.ContentLoader;
import com.talrivel.video.loaders.ContentLoaderCallback;
import com.talrivel.video.loaders.ContentLoaderInfo;
import com.talrivel.video.loaders.ContentLoaderManager;
import com.talrivel.video.loaders.GeneratePreviewLoader;
import com.talrivel.video.preview.PreviewController;
import com.talrivel.video.progress.ProgressEvent;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.utils.ConnectUtils;
import com.talrivel.video.utils.GlideUtils;
import com.talrivel.video.utils.ImageUtils;
import com.talrivel.video.utils.ObjectsHolder;
import com.talrivel.video.utils.ThumbnailsCacheUtils;
import com.talrivel.video.views.PlayerBgView;
import com.talrivel.video.views.logo.ShadowAniLogoView;
import com.utils.ConvertUtils;
import com.utils.Log;
import com.utils.PackageUtils;
import com.utils.StringUtils;
import com.utils.UriUtils;
import com.utils.VideoScaleType;
import com.utils.ViewUtils;
import com.utils.animations.AnimateUtils;
import com.utils.animations.TransitionAdapter;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IEventHolder;
import com.utils.executor.SuspendValue;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class BaseSegmentPreviewActivity extends BasePreviewActivity {

    /**
     * Delay before the loading logo appears; a generation or preparation that ends sooner cancels
     * it through tryCancelDelayedAnimation, and the logo is not shown.
     */
    private static final long ANIMATION_SHOW_DELAY = 500;
    /**
     * Edge in pixels for segment preview images: image segments are scaled to 360 by 360 and video
     * frames are requested at this size, while loadThumbnail asks for 512.
     */
    private static final int THUMB_SIZE = 360;

    private final String TAG = Log.getTag(getClass());

    protected Toolbar toolbar;
    protected FrameLayout previewContainer;
    protected FrameLayout playerContainer;
    protected View layoutPlayer;
    protected PlayerBgView playerBgView;
    protected EPlayerView playerView;
    protected ShadowAniLogoView aniLogoShadow;

    protected ImageView actionButtonPlay;
    protected ImageView actionButtonReplay;
    protected View viewPlaying;
    protected ImageView thumbnail;


    /**
     * progressCurrent and progressMax are the time labels on either side of the progress bar;
     * progressLayout holds them.
     */
    protected TextView progressCurrent;
    protected TextView progressMax;
    protected ProgressBar progress;
    protected RelativeLayout progressLayout;

    /**
     * Key under which the caller stored the transition drawable in ObjectsHolder; makeTransition
     * removes it while reading it.
     */
    protected long key;
    protected TransitionAdapter transitionAdapter;
    protected Drawable transitionDrawable;

    /**
     * Start and end of a scrolled range in milliseconds; -1 means unset, and
     * updateScrollingProgress then leaves the matching label alone.
     */
    protected long scrolledVideoStartMs = -1;
    protected long scrolledVideoEndMs = -1;

    /**
     * Set while a delayed logo runnable is pending; compareAndSet on it keeps at most one posted,
     * and it decides whether cancelling or the runnable itself acts.
     */
    protected AtomicBoolean animationShowDelayed = new AtomicBoolean(false);
    protected Runnable animationRunnable = null;
    /**
     * Time in milliseconds when the logo runnable was posted, used only to log how long ago it was
     * posted when a cancel comes too late.
     */
    protected AtomicLong animationDelayedTime = new AtomicLong(0);

    //start preview only if started
    protected boolean startOnPreviewGenerated = !PackageUtils.isDebugVersion();

    //loader
    protected final ContentLoaderCallback<WorkSpace, MediaPlayInfo> generatePreviewCallback = new ContentLoaderCallback<WorkSpace, MediaPlayInfo>() {

        // Creating the loader refreshes the progress labels and schedules the delayed logo, so a
        // generation shorter than 500 ms shows no animation.
        @Override
        public ContentLoader<WorkSpace, MediaPlayInfo> onCreateLoader(ContentLoaderInfo<WorkSpace, MediaPlayInfo> loaderInfo) {
            updatePlayingProgress();
            showAnimationDelayed(ANIMATION_SHOW_DELAY);
            return new GeneratePreviewLoader(loaderInfo.getArgs());
        }

        // The pending logo is cancelled first; the preview then plays only when
        // startOnPreviewGenerated is set, which in debug builds stays false until togglePlay, so
        // there the stopped layout is shown instead.
        @Override
        public void onLoadFinished(ContentLoaderInfo<WorkSpace, MediaPlayInfo> loaderInfo, MediaPlayInfo mediaPlayInfo) {
            tryCancelDelayedAnimation("generation");
            if (!startOnPreviewGenerated) {
                onGeneratePreviewFail();
            } else {
                playPreview();
            }
        }

        // The failure path restores the stopped layout; the generic error toast appears only when
        // the device is connected and the error is not an IOException, so an IOException while
        // online still reports no connection.
        @Override
        public void onError(ContentLoaderInfo<WorkSpace, MediaPlayInfo> loaderInfo, Throwable e) {
            onGeneratePreviewFail();

            if (ConnectUtils.isConnected() && !(e instanceof IOException)) {
                ViewUtils.showToast(R.string.create_video_error);
            } else {
                ViewUtils.showToast(R.string.no_connection);
            }
        }
    };

    //events
    private final IEventHolder onPreviewStateChanged = EventsController.onReceiveEvent(this, PreviewController.OnPreviewStateChanged.class, (event, activity) -> {
        activity.onPreviewStateChanged(event.getPreviewState());
    });

    /**
     * Accepts only events whose uri and time match the pair recorded by loadThumbnail; a decoded
     * bitmap is shown directly, otherwise the cached file is loaded through Glide.
     */
    private final IEventHolder onThumbnailLoaded = EventsController.onReceiveEvent(this, ThumbnailsCacheUtils.OnThumbnailLoaded.class, (event, activity) -> {
        Bitmap bitmap = event.getBitmap();
        if (bitmap != null) {
            activity.setImage(bitmap);
        } else {
            activity.setImageUri(Uri.fromFile(event.thumbnailFile));
        }
    }).setOnAcceptEvent((event, activity) -> UriUtils.equals(event.uri, activity.thumbnailUri)
            && (event.timeUs == activity.thumbnailUs));

    /**
     * Lazily built timer that fires every 300 ms with no initial delay; its task runs on the timer
     * thread, which is why updatePlayingProgressAndButtons posts its work to the UI thread.
     * startUpdateTimer asks for the value and stopUpdateTimer resets it with Timer::cancel.
     */
    protected SuspendValue<Timer> updateTimer = new SuspendValue<>(() -> {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                updatePlayingProgressAndButtons();
            }
        }, 0, 300);
        return timer;
    });

    //thumbnails

    private Uri thumbnailUri;
    /**
     * Time paired with thumbnailUri for event matching; loadThumbnail does not compare it, so a
     * new time for the same uri does not reload.
     */
    private long thumbnailUs;

    /**
     * Last uri and aligned time requested through updatePreviewImage; the time starts at -1, so
     * the first request always loads.
     */
    private Uri lastLoadedUri;
    private long lastLoadedTimeUs = -1;

    /**
     * Second receiver for the same event type, filtered on the lastLoaded pair instead; a bitmap
     * replaces the thumbnail without animation, and a missing bitmap falls back to loading the
     * cached file.
     */
    private final IEventHolder onPreviewThumbnailLoaded = EventsController.onReceiveEvent(this, ThumbnailsCacheUtils.OnThumbnailLoaded.class, (event, activity) -> {
        Bitmap bitmap = event.getBitmap();
        if (bitmap != null) {
            activity.changeDrawable(activity.thumbnail, new BitmapDrawable(getResources(), bitmap), activity.thumbnail.getScaleType(), false, null);
        } else {
            activity.setImageUri(Uri.fromFile(event.thumbnailFile));
        }
    }).setOnAcceptEvent((event, activity) -> {
        return UriUtils.equals(event.uri, activity.lastLoadedUri)
                && (event.timeUs == activity.lastLoadedTimeUs);
    });

    /**
     * Set-up order: the toolbar is installed first so the action bar exists for the title, then
     * subclass views are bound, and the player is built only after the enter transition ends.
     */
    protected void onInitBaseVideoPreviewActivity() {
        setSupportActionBar(toolbar);

        Executor.doIfExists(getSupportActionBar(), actionBar -> {
            actionBar.setDisplayShowTitleEnabled(true);
            updateActionBarTitle(actionBar);
        });

        onInitViews();
        makeTransition(this::onInitPlayer);
    }

    /**
     * Runs the runnable once the shared-element enter transition ends, or at once when there is no
     * transition or no stored drawable. The drawable is mutated before display so later changes to
     * it do not spread to other users of the same drawable state, and the listener removes itself
     * so a reused transition does not run the runnable again.
     */
    protected void makeTransition(Runnable runnable) {
        Transition transition = getWindow().getSharedElementEnterTransition();

        Drawable initDrawable = (Drawable) ObjectsHolder.getAndRemove(key);
        transitionDrawable = initDrawable;

        if (transition != null && initDrawable != null) {
            //set start value
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setImageDrawable(transitionDrawable.mutate());

            ViewUtils.setVisible(thumbnail, true);

            transition.addListener(transitionAdapter = new TransitionAdapter() {
                @Override
                public void onTransitionEnd(Transition t) {
                    t.removeListener(transitionAdapter);

                    runnable.run();
                }
            });
        } else {
            runnable.run();
        }
    }

    /**
     * Hook for subclasses to bind their views; the base does nothing.
     */
    protected void onInitViews() {

    }

    /**
     * The download receiver is started with a null uri, so it accepts progress events for any uri.
     */
    protected void onInitPlayer() {
        initPlayerView();

        startDownloadReceiver(null);

        aniLogoShadow.onStart();
    }

    /**
     * initPlayerView creates the view only when it is missing, so here it mainly reattaches the
     * existing view after onStop detached it.
     */
    @Override
    public void onStart() {
        super.onStart();

        initPlayerView();
    }

    /**
     * The preview is paused before the view is detached from the controller, and the logo
     * animation is stopped together with the activity.
     */
    @Override
    public void onStop() {

        stopPreviewPlaying();

        Executor.doIfExists(getPlayerView(), playerView -> {
            getPreviewController().detachPlayerView(playerView);
        });

        aniLogoShadow.onStop();

        super.onStop();
    }

    /**
     * Preview state events are resumed here and paused in onPause; the labels are then refreshed
     * for the current state.
     */
    @Override
    public void onResume() {
        super.onResume();

        EventsController.resumeEvents(onPreviewStateChanged);

        updatePlayingProgress();
    }

    /**
     * Cancels the pending logo runnable and the progress timer before the player view is detached
     * and released.
     */
    @Override
    protected void onDestroy() {

        tryCancelDelayedAnimation("destroy");

        stopUpdateTimer();

        releasePlayerView();

        super.onDestroy();
    }

    //init/destroy

    protected void initPlayerView() {
        // The container ratio is refreshed on every attach so a changed work space aspect ratio is
        // picked up; the view itself is created once and fills the container (-1 is MATCH_PARENT
        // for both sides).
        reCalculatePlayerLayout();

        if (playerView == null) {
            playerView = new EPlayerView(this);
            playerContainer.addView(playerView, new ViewGroup.LayoutParams(-1, -1));
        }
        getPreviewController().attachPlayerView(playerView);
    }

    /**
     * Detaches before releasing; does nothing when no view was created.
     */
    protected void releasePlayerView() {
        Executor.doIfExists(getPlayerView(), playerView -> {
            getPreviewController().detachPlayerView(playerView);
            playerView.release();
        });
    }

    /**
     * Copies the work space aspect ratio into the ConstraintLayout dimensionRatio of the preview
     * container, setting the params only when the string differs; a container with other layout
     * params is left as is.
     */
    protected void reCalculatePlayerLayout() {
        Executor.doIfExists(getWorkSpace(), workSpace -> {

            String dimensionRatio = workSpace.getVideoAspectRatio().toDimensionRatio();

            Executor.doIfCast(previewContainer.getLayoutParams(), ConstraintLayout.LayoutParams.class, layoutParams -> {
                if (!StringUtils.equals(layoutParams.dimensionRatio, dimensionRatio)) {
                    layoutParams.dimensionRatio = dimensionRatio;
                    previewContainer.setLayoutParams(layoutParams);
                }
            });

            Executor.doIfExists(layoutPlayer, view -> {
                PlayerBgView.setDimensionType(view, dimensionRatio);
            });
        });
    }


    /**
     * Back only pauses the preview and does not call the superclass; leaving the screen goes
     * through close.
     */
    @Override
    public void onBackPressed() {

        stopPreviewPlaying();
    }

    /**
     * Posts to the UI thread, and the superclass back handling runs only after the closing
     * animation has finished.
     */
    protected void close() {
        Executor.runInUIThread(() -> {
            closeWithTransition(() -> super.onBackPressed());
        });
    }

    /**
     * With a transition drawable the screen is stripped down to the thumbnail: buttons and logo
     * hidden, player view removed from its container, and the thumbnail animated back to the
     * starting drawable before the runnable runs, so the return transition starts from the same
     * image. Without one the runnable runs at once.
     */
    protected void closeWithTransition(Runnable runnable) {
        if (transitionDrawable != null) {
            setActionButtonVisible(false);

            EPlayerView playerView = this.playerView;
            if (playerView != null) {
                playerContainer.removeView(playerView);
            }
            ViewUtils.setVisible(aniLogoShadow, false);
            hidePlayButton();

            changeDrawable(thumbnail, transitionDrawable, ImageView.ScaleType.CENTER_CROP, true, runnable);
        } else {
            runnable.run();
        }
    }

    protected void setActionButtonVisible(boolean visible) {

    }

    /**
     * Swaps the image along one of three paths. Without animation, or when the view is hidden,
     * empty or not visible through alpha, the drawable is set directly and, if animated, faded in
     * over 100 ms before the runnable; when the same drawable is already shown only the runnable
     * runs; otherwise AnimateUtils.blink over 400 ms swaps scale type and drawable and gets the
     * runnable as its last argument. The runnable may be null.
     */
    protected void changeDrawable(ImageView imageView, Drawable drawable, ImageView.ScaleType scaleType, boolean animated, Runnable runnable) {
        if (!animated || !ViewUtils.isVisible(imageView) || imageView.getDrawable() == null || !(imageView.getAlpha() > 0)) {
            imageView.setScaleType(scaleType);
            imageView.setImageDrawable(drawable);

            if (animated) {
                ViewUtils.fade(imageView).withDuration(100).withCallback(runnable).show();
            } else {
                if (runnable != null) {
                    runnable.run();
                }
            }
        } else if (imageView.getDrawable() == drawable) {
            if (runnable != null) {
                runnable.run();
            }
        } else {
            AnimateUtils.blink(imageView, 400, () -> {

                imageView.setScaleType(scaleType);
                imageView.setImageDrawable(drawable);

            }, runnable);
        }
    }

    /**
     * Waits for the logo to finish hiding, then pauses the controller and shows the stopped layout
     * for whatever state the controller now reports.
     */
    private void onGeneratePreviewFail() {
        aniLogoShadow.hideOnStop(() -> {

            updatePlayingProgress();
            stopPreviewPlaying();

            onPreviewStopped(getPreviewController().getPreviewState());
        });
    }

    //controls

    protected void restartPreview(boolean animated) {
        // Everything runs on the UI thread: controls are hidden at once, then two posts are queued
        // in order, the first releasing the controller when animated and refreshing the labels,
        // the second resuming a paused preview or, failing that, starting one 500 ms later.
        Executor.runInUIThread(this, activity -> {
            hidePlayButton();
            hideThumbnail();
            setActionButtonVisible(false);

            Executor.runInUIThreadAsync(() -> {
                if (animated) {
                    getPreviewController().release();
                }

                updatePlayingProgress();
                updateScrollingProgress();
            });

            Executor.runInUIThreadAsync(() -> {

                //если поставленно на паузу
                hideThumbnail();
                hidePlayButton();

                if (playPreviewIfPaused()) {
                    return;
                }

                Executor.runInUIThreadAsync(this::startPreview, 500);
            });
        });
    }

    /**
     * Returns true only when the work space has content and the controller is paused, after
     * calling playPreview; a dirty work space invalidates the controller first. A missing work
     * space or controller yields false.
     */
    protected boolean playPreviewIfPaused() {
        return Executor.getIfExists(getWorkSpace(), getPreviewController(), (workSpace, previewController) -> {
            if (workSpace.hasContent()) {
                if (workSpace.checkDirtyAndReset()) {
                    previewController.invalidate();
                }

                if (previewController.getPreviewState() == PreviewState.PAUSED) {
                    playPreview();
                    return true;
                }
            }
            return false;
        }, false);
    }

    /**
     * Same dirty check as playPreviewIfPaused; a paused controller is resumed, an active one is
     * left alone with a warning, and otherwise the preview is generated through the loader, whose
     * callback then plays it.
     */
    protected void startPreview() {
        Executor.doIfExists(getWorkSpace(), getPreviewController(), (workSpace, previewController) -> {
            if (workSpace.hasContent()) {
                if (workSpace.checkDirtyAndReset()) {
                    previewController.invalidate();
                }

                if (previewController.getPreviewState() == PreviewState.PAUSED) {
                    playPreview();
                } else {
                    if (previewController.isActive()) {
                        Log.w(TAG, "Skip startPreview. Already started.");
                    } else {
                        ContentLoaderManager.startLoader(getSupportLoaderManager(), GeneratePreviewLoader.LOADER_URI, workSpace, generatePreviewCallback);
                    }
                }
            }
        });
    }


    /**
     * IDLE, PAUSED, STOPPED and FINISHED stop the timer and show the stopped layout; PLAYING shows
     * playing controls and starts the timer; ERROR regenerates the preview; PREPARED cancels the
     * pending logo, waits for it to hide and then starts playback only if the logo was not stopped
     * by the lifecycle and the activity is still running. Other states, such as PREPARING, change
     * nothing here.
     */
    protected void onPreviewStateChanged(PreviewState previewState) {
        switch (previewState) {
            case IDLE:
            case PAUSED:
            case STOPPED:
            case FINISHED: {
                stopUpdateTimer();

                onPreviewStopped(previewState);
            }
            break;
            case PLAYING:
                onPreviewPlaying(previewState);

                startUpdateTimer();
                break;
            case ERROR:
                Log.e(TAG, "Prepare fail. Try regenerate preview.");
                ContentLoaderManager.startLoader(getSupportLoaderManager(), GeneratePreviewLoader.LOADER_URI, getWorkSpace(), generatePreviewCallback);
                break;
            case PREPARED: {
                tryCancelDelayedAnimation("preparing");

                aniLogoShadow.hideOnStop(() -> {
                    if (!aniLogoShadow.isStoppedViaLifecycle()) {
                        if (isRunning()) {
                            setActionButtonVisible(false);

                            Executor.runInUIThreadAsync(() -> {
                                getPreviewController().startIfReady();
                            });
                        }
                    }
                });
            }
            break;
        }
    }

    protected void onPreviewPlaying(PreviewState previewState) {
        updateControls(true);
    }

    /**
     * Rebuilds the stopped layout: the thumbnail is reloaded for the current position, then shown
     * with the play button, and the action buttons and progress labels are refreshed.
     */
    protected void onPreviewStopped(PreviewState previewState) {
        updateControls(false);

        updateThumbnail();

        showThumbnail();
        showPlayButton();

        setActionButtonVisible(true);

        updatePlayingProgress();
    }



    @Override
    public void onPause() {
        EventsController.pauseEvents(onPreviewStateChanged);

        super.onPause();
    }

    @Nullable
    protected EPlayerView getPlayerView() {
        return playerView;
    }

    //preview

    protected void playPreview() {
        // Buttons and thumbnail are hidden before preparing; without a work space or player view
        // nothing is prepared, but the download receiver is still removed.
        hidePlayButton();
        hideThumbnail();

        Executor.doWith(getPreviewController(), previewController -> {
            Executor.doIfExists(getWorkSpace(), getPlayerView(), (workSpace, playerView) -> {
                showAnimationDelayed(ANIMATION_SHOW_DELAY);
                previewController.prepare(workSpace, playerView);
            });

            stopDownloadReceiver();
        });
    }

    /**
     * Pauses through the controller and writes the scrolled range back to the labels;
     * releasePreviewPlaying does the same with a full release.
     */
    protected void stopPreviewPlaying() {
        getPreviewController().onPause();

        updateScrollingProgress();
    }

    protected void releasePreviewPlaying() {
        getPreviewController().release();

        updateScrollingProgress();
    }

    //updates

    protected void updateControls(boolean previewPlaying) {
        // Subclasses refresh their frame list by overriding the two timer hooks below, which do
        // nothing here.
        if (previewPlaying) {
            startUpdateFrameListTimer();
        } else {
            stopUpdateFrameListTimer();
        }
    }

    protected void startUpdateFrameListTimer() {
        //nop
    }

    protected void stopUpdateFrameListTimer() {
        //nop
    }

    /**
     * Chooses the thumbnail for the current position. Position over duration gives a ratio, e.g.
     * 3,000,000 of 10,000,000 µs is 0.3, used to find the segment. An image segment is decoded off
     * the UI thread, scaled to THUMB_SIZE and rotated; a video segment maps the position into its
     * source. With no duration, in IDLE, or with a segment of neither type, the default thumbnail
     * is loaded.
     */
    protected void updateThumbnail() {
        Executor.doIfExists(getPreviewController(), getWorkSpace(), (previewController, workSpace) -> {
            // A holder rather than a plain boolean because the lambdas below cannot assign a local
            // variable.
            AtomicBoolean hasPreviewImage = new AtomicBoolean(false);

            long previewDurationUs = previewController.getPreviewDurationUs();
            if (previewDurationUs > 0 && previewController.getPreviewState() != PreviewState.IDLE) {
                long previewPositionUs = previewController.getPreviewPositionUs();
                //get current playing position
                float ratio = (float) previewPositionUs / previewDurationUs;

                Executor.doIfExists(previewController.getMediaPlayInfo(), mediaPlayInfo -> {
                    Executor.doIfExists(mediaPlayInfo.findSegment(ratio), segment -> {

                        MediaInfo mediaInfo = segment.getMediaInfo();

                        switch (mediaInfo.getMediaType()) {
                            case IMAGE:
                                hasPreviewImage.set(true);
                                Executor.runInBackground(() -> {

                                    Bitmap bitmap = ImageUtils.loadBitmap(mediaInfo.getUri(), null);
                                    if (bitmap != null) {
                                        bitmap = ImageUtils.getScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, workSpace.getVideoScaleType());

                                        bitmap = ImageUtils.getRotatedBitmap(bitmap, new ImageUtils.RotationInfo(0, false, true));

                                        final Bitmap result = bitmap;
                                        Executor.runInUIThread(() -> thumbnail.setImageBitmap(result));
                                    } else {
                                        //load default
                                        loadDefThumbnail(segment);
                                    }
                                });
                                break;
                            case VIDEO:
                                hasPreviewImage.set(true);

                                // Offset of the position within the segment's beat, added to where
                                // the segment starts in its source; e.g. source start 2,000,000,
                                // beat start 2,500,000 and position 3,000,000 give frame 2,500,000
                                // µs.
                                long imageUs = segment.getSourceStartUs() + (previewPositionUs - segment.getMeasuredBeat().getStartUs());
                                updatePreviewImage(mediaInfo.getUri(), imageUs, workSpace.getVideoScaleType(), false);
                                break;
                        }
                    });
                });
            }

            if (!hasPreviewImage.get()) {
                loadDefThumbnail(null);
            }
        });
    }

    /**
     * A segment's own preview image is used first; otherwise the work space thumbnail uri, and
     * nothing loads when neither exists.
     */
    protected void loadDefThumbnail(@Nullable MediaSegment segment) {
        Uri thumbnailUri;
        if (segment != null && segment.getPreviewImage() != null) {
            thumbnailUri = Uri.fromFile(segment.getPreviewImage());
        } else {
            thumbnailUri = Executor.getIfExists(getWorkSpace(), workSpace -> workSpace.getThumbnailUri());
        }
        if (thumbnailUri != null) {
            loadThumbnail(thumbnailUri);
        }
    }

    /**
     * Posted to the UI thread so it can be called from any thread; Glide loads the file with disk
     * caching turned off.
     */
    public void setImageUri(Uri uri) {
        Executor.runInUIThread(() -> {
            GlideUtils.loadImage(thumbnail, uri, DiskCacheStrategy.NONE);
        });
    }

    public void setImage(Bitmap bitmap) {
        Executor.runInUIThread(() -> {
            thumbnail.setImageBitmap(bitmap);
        });
    }

    public void loadThumbnail(Uri uri) {
        loadThumbnail(uri, 0);
    }

    /**
     * Reloads only when the uri changes; the time is stored for event matching but not compared.
     * The receiver is resumed before the request is made.
     */
    public void loadThumbnail(Uri uri, long timeUs) {
        if (!UriUtils.equals(thumbnailUri, uri)) {
            thumbnailUri = uri;
            thumbnailUs = timeUs;

            EventsController.resumeEvents(onThumbnailLoaded);

            ThumbnailsCacheUtils.loadThumbnail(uri, timeUs, 512, getWorkSpace().getVideoScaleType());
        }
    }

    /**
     * Marks that playback was asked for, so a generation that finishes afterwards plays; then
     * pauses an active preview or restarts without releasing.
     */
    protected void togglePlay() {
        Executor.doIfExists(getPreviewController(), previewController -> {
            startOnPreviewGenerated = true;

            if (previewController.isActive()) {
                stopPreviewPlaying();
            } else {
                restartPreview(false);
            }
        });
    }

    protected void pausePreview() {
        Executor.doIfExists(getPreviewController(), previewController -> {
            if (previewController.isActive()) {
                stopPreviewPlaying();
            }
        });
    }

    protected void showThumbnail() {
        ViewUtils.setVisible(thumbnail, true);

        Log.d(TAG, "thumbnail show: true");
    }

    protected void hideThumbnail() {
        ViewUtils.setVisible(thumbnail, false);
        thumbnail.setImageDrawable(null);

        Log.d(TAG, "thumbnail show: false");
    }

    /**
     * Replay is shown only in PAUSED; viewPlaying is always the opposite of the play button.
     */
    protected void showPlayButton() {
        ViewUtils.setVisible(actionButtonPlay, true);
        ViewUtils.setVisible(actionButtonReplay, getPreviewController().getPreviewState() == PreviewState.PAUSED);

        ViewUtils.setVisible(viewPlaying, false);
    }

    protected void hidePlayButton() {
        ViewUtils.setVisible(actionButtonPlay, false);
        ViewUtils.setVisible(actionButtonReplay, false);

        ViewUtils.setVisible(viewPlaying, true);
    }

    /**
     * A null uri accepts every event; progress is shown as a percentage of 100 in the bar and as
     * "N%" text, with the max label hidden. stopDownloadReceiver removes all ProgressEvent
     * receivers of this activity.
     */
    protected void startDownloadReceiver(Uri uri) {
        EventsController.onReceiveEvent(this, ProgressEvent.class, (event, activity) -> {
            int progress = event.getPercentProgress();
            ViewUtils.setVisible(activity.progress, true);
            ViewUtils.setProgress(activity.progress, 100, progress, 0);
            ViewUtils.setVisible(activity.progressMax, false);
            ViewUtils.setText(activity.progressCurrent, progress + "%");
        }).setOnAcceptEvent((event, activity) -> (uri == null) || UriUtils.equals(event.getUri(), uri)).resume();
    }

    protected void stopDownloadReceiver() {
        EventsController.unregisterByClass(this, ProgressEvent.class);
    }

    protected void startUpdateTimer() {
        updateTimer.get();
    }

    protected void stopUpdateTimer() {
        updateTimer.reset(Timer::cancel);
    }

    protected long getPreviewDurationMs() {
        return ConvertUtils.usToMs(getPreviewController().getPreviewDurationUs());
    }

    /**
     * Zero when the work space or its play info is missing; otherwise the microsecond duration
     * converted to milliseconds.
     */
    protected long getMediaDurationMs() {
        Long mediaDuration = Executor.getIfExists(getWorkSpace(),
                workSpace -> Executor.getIfExists(workSpace.getMediaPlayInfo(),
                        mediaPlayInfo -> mediaPlayInfo.getDurationUs()));

        if (mediaDuration != null) {
            return ConvertUtils.usToMs(mediaDuration);
        }

        return 0;
    }

    protected long getPreviewPositionMs() {
        return ConvertUtils.usToMs(getPreviewController().getPreviewPositionUs());
    }

    /**
     * Runs through the UI-thread throttle with a 200 ms window, since both the 300 ms timer and
     * lifecycle calls trigger it. Idle, stopped and error states show the media duration with zero
     * progress, or blank labels when it is unknown; active states show controller position over
     * preview duration, and while preparing the position goes into the last setProgress argument
     * and the text reads preparing. FINISHED is not handled, so labels keep their last values.
     */
    protected void updatePlayingProgress() {
        Executor.runInUIThreadThrottle(() -> {
            PreviewState previewState = getPreviewController().getPreviewState();
            switch (previewState) {
                case IDLE:
                case STOPPED:
                case ERROR: {
                    long mediaDurationMs = getMediaDurationMs();
                    if (mediaDurationMs > 0) {
                        ViewUtils.setText(progressMax, ConvertUtils.formatDuration(mediaDurationMs));
                        ViewUtils.setVisible(progressMax, true);

                        ViewUtils.setProgress(progress, (int) mediaDurationMs, 0, 0);
                        ViewUtils.setVisible(progress, true);

                        ViewUtils.setText(progressCurrent, ConvertUtils.formatDuration(0));
                    } else {
                        ViewUtils.setVisibleNoGone(progress, false);

                        ViewUtils.setVisible(progressMax, false);
                        ViewUtils.setText(progressMax, "");

                        ViewUtils.setText(progressCurrent, "");
                    }
                }
                break;
                case PLAYING:
                case PAUSED:
                case PREPARING:
                case PREPARED: {
                    long duration = getPreviewDurationMs();
                    long pos = getPreviewPositionMs();

                    Log.i(TAG, "State: ", previewState, "; pos: ", pos, "; duration: ", duration);

                    boolean preparing = previewState == PreviewState.PREPARING;

                    ViewUtils.setVisible(progress, true);

                    if (preparing) {
                        ViewUtils.setProgress(progress, (int) duration, 0, (int) pos);
                        ViewUtils.setVisible(progressMax, false);
                        ViewUtils.setText(progressCurrent, R.string.process_video_preparing);
                    } else {
                        ViewUtils.setProgress(progress, (int) duration, (int) pos, 0);
                        ViewUtils.setText(progressCurrent, ConvertUtils.formatDuration(pos));
                        ViewUtils.setText(progressMax, ConvertUtils.formatDuration(duration));
                        ViewUtils.setVisible(progressMax, true);
                    }
                    break;
                }
            }
        }, Log.getTag(this, "updatePlayingProgress"), 200);
    }

    /**
     * Called from the timer thread; when the preview is not active the scrolled range is also
     * written to the labels.
     */
    protected void updatePlayingProgressAndButtons() {
        Executor.runInUIThreadAsync(() -> {
            updatePlayingProgress();
            if (!getPreviewController().isActive()) {
                updateScrollingProgress();
            }
        });
    }

    /**
     * Uses setVisibleNoGone for the bar, as the idle path of updatePlayingProgress does.
     */
    protected void showPreparingText() {
        ViewUtils.setVisibleNoGone(progress, false);

        ViewUtils.setVisible(progressMax, false);
        ViewUtils.setText(progressCurrent, R.string.process_video_preparing);
    }

    /**
     * Clears the text only when it is still the preparing message and both progress views are
     * hidden, so a shown time is never wiped.
     */
    protected void hidePreparingText() {
        if (!ViewUtils.isVisible(progress) && !ViewUtils.isVisible(progressMax)) {
            if (ViewUtils.hasText(progressCurrent, R.string.process_video_preparing)) {
                ViewUtils.setText(progressCurrent, "");
            }
        }
    }

    /**
     * -1 in either field leaves that label untouched; e.g. start 1500 and end -1 update only the
     * current label.
     */
    protected void updateScrollingProgress() {
        long current = scrolledVideoStartMs;
        if (current > -1) {
            ViewUtils.setText(progressCurrent, ConvertUtils.formatDuration(current));
        }

        long progressMs = scrolledVideoEndMs;
        if (progressMs > -1) {
            ViewUtils.setText(progressMax, ConvertUtils.formatDuration(progressMs));
        }
    }

    protected void updateActionBarTitle(ActionBar actionBar) {
    }


    /**
     * Records the pair whenever it differs from the last one and reports true, so the same aligned
     * frame requested twice in a row loads once.
     */
    private boolean needUpdatePreviewImage(Uri uri, long timeUs) {
        if ((!UriUtils.equals(lastLoadedUri, uri)) || (lastLoadedTimeUs != timeUs)) {
            lastLoadedUri = uri;
            lastLoadedTimeUs = timeUs;

            return true;
        }
        return false;
    }


    /**
     * The time is first aligned with ThumbnailsCacheUtils.getThumbnailTime, so positions that
     * align to the same time make a single request.
     */
    protected void updatePreviewImage(Uri uri, long timeUs, VideoScaleType videoScaleType, boolean fullSize) {
        long alignedTime = ThumbnailsCacheUtils.getThumbnailTime(timeUs);
        if (needUpdatePreviewImage(uri, alignedTime)) {
            EventsController.resumeEvents(onPreviewThumbnailLoaded);

            ThumbnailsCacheUtils.loadThumbnail(uri, alignedTime, THUMB_SIZE, true, videoScaleType);
        }
    }

    /**
     * Posts the logo runnable only if none is pending. When it fires it checks the flag again,
     * shows the preparing text and the logo, and clears the flag, so a later cancel finds nothing
     * to remove and only logs the elapsed time.
     */
    protected void showAnimationDelayed(long delay) {
        if (animationShowDelayed.compareAndSet(false, true)) {

            animationRunnable = () -> {
                if (animationShowDelayed.get()) {
                    hidePlayButton();
                    hideThumbnail();

                    showPreparingText();

                    aniLogoShadow.show();

                    animationShowDelayed.set(false);
                }
            };
            Executor.getMainHandler().postDelayed(animationRunnable, delay);

            animationDelayedTime.set(System.currentTimeMillis());
        }
    }

    /**
     * Removes the pending runnable when the flag could be cleared; otherwise the logo already ran
     * or was never posted, and the log gives milliseconds since posting, e.g. posted 1200 ms
     * earlier gives "(1200ms)", or 0 when no time was stored.
     */
    protected void tryCancelDelayedAnimation(String reason) {
        boolean canceled = animationShowDelayed.compareAndSet(true, false);

        long time = 0;
        if (canceled) {
            if (animationRunnable != null) {
                Executor.getMainHandler().removeCallbacks(animationRunnable);
                animationRunnable = null;
            }
        } else {
            time = animationDelayedTime.get() > 0 ? System.currentTimeMillis() - animationDelayedTime.get() : 0;
            animationDelayedTime.set(0);
        }

        Log.d(TAG, "Cancel animation: " + (canceled ? "cancelled" : ("cannot cancel"))
                + " on "
                + reason
                + (!canceled ? " (" + time + "ms)" : ""));
    }
}
