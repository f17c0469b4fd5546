/*
 * Runs the preview playback of a media project through one shared instance that holds the audio
 * and video players, the timer that switches sources on each beat, and a weakly held player view.
 * prepare builds the source timer, prepares photo segments through TranscodeController, and fills
 * both players with per-segment MovieInfo lists on background threads. Each of those three parts
 * sets its prepared flag and calls doOnPrepared, which moves the state from PREPARING to PREPARED
 * once all three are set. The timer then calls onStart, which starts playback and audio,
 * onNextBeat, which hands each video switch to a single-thread executor, and onFinished, which
 * tears everything down. Every state change is broadcast as an OnPreviewStateChanged event.
 */
package com.talrivel.video.preview;

import android.net.Uri;
import android.os.SystemClock;

import com.talrivel.preview.AudioPlayer;
import com.talrivel.preview.EPlayerView;
import com.talrivel.preview.MovieInfo;
import com.talrivel.preview.MoviePlayer;
import com.talrivel.preview.PreviewState;
import com.talrivel.preview.VideoPlayer;
import com.talrivel.video.core.BeatInfo;
import com.talrivel.video.core.ChangeSourceTimer;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.core.MediaPlayInfo;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.core.R;
import com.talrivel.video.project.WorkSpace;
import com.talrivel.video.transcoder.TranscodeController;
import com.utils.ConvertUtils;
import com.utils.Log;
import com.utils.UriUtils;
import com.utils.VideoScaleType;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IBroadcastEvent;
import com.utils.executor.SuspendValue;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static com.talrivel.preview.PreviewState.ERROR;
import static com.talrivel.preview.PreviewState.FINISHED;
import static com.talrivel.preview.PreviewState.IDLE;
import static com.talrivel.preview.PreviewState.PAUSED;
import static com.talrivel.preview.PreviewState.PLAYING;
import static com.talrivel.preview.PreviewState.PREPARED;
import static com.talrivel.preview.PreviewState.PREPARING;
import static com.utils.executor.Executor.doIfExists;
import static com.utils.executor.Executor.doIfExpect;
import static com.utils.executor.Executor.doIfReset;
import static com.utils.executor.Executor.doSyncTask;
import static com.utils.executor.Executor.doWith;
import static com.utils.executor.Executor.getIfExists;
import static com.utils.executor.Executor.runInBackground;
import static com.utils.executor.Executor.runInBackgroundAsync;
import static com.utils.executor.Executor.runInUIThread;
import static com.utils.executor.Executor.runInUIThreadAsync;
import static com.utils.executor.Executor.runInUIThreadThrottle;
import static com.utils.executor.Executor.trace;

public class PreviewController {
    private static final String TAG = Log.getTag(PreviewController.class);

    /**
     * A pool of one thread runs submitted tasks one at a time in submission order, so segment
     * switches from successive beats never overlap.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newFixedThreadPool(1, r -> new Thread(r, "nextVideoExecutor"));
    /**
     * Created eagerly when the class loads, so every caller shares the same players, timer and
     * state.
     */
    private static final PreviewController sInstance = new PreviewController();
    public static PreviewController getInstance() {
        return sInstance;
    }

    private final SuspendValue<AudioPlayer> audioPlayer = new SuspendValue<>(AudioPlayer::new);
    /**
     * Each VideoPlayer this factory creates has the shared listener attached, which is what keeps
     * activeMovieInfo in step with rendered segments.
     */
    private final SuspendValue<VideoPlayer> videoPlayer = new SuspendValue<>(() -> {
        VideoPlayer player = new VideoPlayer();
        player.addVideoListener(getVideoListener());
        return player;
    });

    /**
     * isPrepared needs all three flags; release clears all three, so a new prepare must set each
     * one again before PREPARED can be reached.
     */
    private final AtomicBoolean audioPrepared = new AtomicBoolean(false);
    private final AtomicBoolean videoPrepared = new AtomicBoolean(false);
    private final AtomicBoolean photoPrepared = new AtomicBoolean(false);

    /**
     * Handed to doSyncTask around each prepare(MediaPlayInfo) body.
     */
    private final AtomicBoolean mediaPlayInfoPreparing = new AtomicBoolean(false);
    /**
     * Set by invalidate and consumed by compareAndSet in prepare, so only the next prepare after
     * an invalidate rebuilds the timer and the movie-info lists.
     */
    private final AtomicBoolean needReinitialize = new AtomicBoolean(false);

    private ChangeSourceTimer changeSourceTimer = null;
    private MediaPlayInfo mediaPlayInfo;

    private PreviewState previewState = IDLE;
    private WeakReference<EPlayerView> playerViewRef;

    private PreviewController() {}

    public void onStart() {
    }

    public PreviewState getPreviewState() {
        return previewState;
    }

    /**
     * Repeating the current state does nothing, so listeners get one event per real transition.
     */
    public void setPreviewState(PreviewState previewState) {
        if (this.previewState != previewState) {
            Log.i(TAG, "Set preview state: ", previewState);
            this.previewState = previewState;
            EventsController.sendEvent(new OnPreviewStateChanged(previewState));
        }
    }

    private void onAttachPlayerView(EPlayerView playerView) {
        playerViewRef = new WeakReference<>(playerView);
    }

    private void onDetachPlayerView() {
        playerViewRef = null;
    }

    private VideoPlayer getVideoPlayer() {
        return videoPlayer.get();
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer.get();
    }

    /**
     * The view is held weakly and may be gone, so callers pass the result through doIfExists.
     */
    private EPlayerView getPlayerView() {
        return Executor.getIfExists(playerViewRef, Reference::get);
    }

    public MediaPlayInfo getMediaPlayInfo() {
        return mediaPlayInfo;
    }

    public void invalidate() {
        needReinitialize.set(true);
    }

    /**
     * On failure the state becomes ERROR and prepare skips all sub-preparation, so the state stays
     * ERROR.
     */
    public boolean checkMediaPlayInfo() {
        if (mediaPlayInfo == null || !mediaPlayInfo.checkSegments()) {
            Log.e(TAG, "mediaPlayInfo is not valid");
            setPreviewState(ERROR);
            return false;
        }
        return true;
    }

    /**
     * The player is reset before prepare every time, but its movie infos are rebuilt only on
     * reinitialize or when it has none, so a re-prepare after a seek keeps the existing list.
     */
    private void prepareAudioPlayer(boolean reinitialize) {
        Executor.runInBackground(() -> {
            AudioPlayer audioPlayer = getAudioPlayer();
            audioPlayer.reset();
            if (reinitialize || !audioPlayer.hasMovieInfos()) {
                List<MovieInfo> movieInfos = createMovieInfos(mediaPlayInfo.getAudioSegments());
                audioPlayer.setMovieInfos(movieInfos);
            }
            audioPlayer.prepare();

            audioPrepared.set(true);
            doOnPrepared();
        });
    }

    /**
     * Any earlier timer is released before it is replaced.
     */
    private void prepareSourceTimer(boolean reinitialize) {
        if (reinitialize || changeSourceTimer == null) {
            Log.d(TAG, "Init source timer");

            Executor.doIfExists(changeSourceTimer, ChangeSourceTimer::release);
            List<BeatInfo> beatInfos = mediaPlayInfo.getBeats();
            for (BeatInfo beatInfo : beatInfos) {
                Log.d(TAG, beatInfo);
            }
            changeSourceTimer = new ChangeSourceTimer(beatInfos);
            changeSourceTimer.setCallbacks(this::onStart, this::onNextBeat, this::onFinished);
        }
    }

    /**
     * Image segments get the blank raw resource as their source, so each segment still has a track
     * at its index. Any Throwable is logged and the list built so far is returned; if the third of
     * five segments fails, only the first two come back.
     */
    private List<MovieInfo> createMovieInfos(List<MediaSegment> segments) {
        List<MovieInfo> movieInfos = new ArrayList<>(segments.size());
        try {
            for (MediaSegment segment : segments) {
                MediaInfo mediaInfo = segment.getMediaInfo();

                Uri uri = mediaInfo.isImage()
                        ? UriUtils.fromResource(R.raw.blank)
                        : mediaInfo.getUri();

                long fromUs = segment.getSourceStartUs();
                long durationUs = segment.getSourceDurationUs();
                // Arguments: source URI, start and duration in the source, start of the segment's
                // measured beat, and the segment's duration.
                final MovieInfo movieInfo = new MovieInfo(
                        uri,
                        fromUs,
                        durationUs,
                        segment.getMeasuredBeat().getStartUs(),
                        segment.getDurationUs()
                );
                movieInfo.setSourceIdx(segment.getSourceIdx());
                movieInfo.setGlShaderGroup(segment.getShaderGroup());
                movieInfo.setSpeedInterpolator(segment.getSpeedEffect().getInterpolator());

                // The volume interpolator is applied only when the speed effect is the default
                // one.
                if (segment.getSpeedEffect().isDefault()) {
                    movieInfo.setVolumeInterpolator(segment.getVolumeEffect().getInterpolator());
                }
                Log.d(TAG, "Add movieInfo: ", movieInfo);
                movieInfos.add(movieInfo);
            }
        } catch (Throwable t) { Log.e(TAG, t); }
        return movieInfos;
    }

    /**
     * Works like prepareAudioPlayer but uses the video segments.
     */
    private void prepareVideoPlayer(boolean reinitialize) {
        Executor.runInBackground(() -> {
            VideoPlayer videoPlayer = getVideoPlayer();
            videoPlayer.reset();
            if (reinitialize || !videoPlayer.hasMovieInfos()) {
                List<MovieInfo> movieInfos = createMovieInfos(mediaPlayInfo.getVideoSegments());
                videoPlayer.setMovieInfos(movieInfos);
            }
            videoPlayer.prepare();

            videoPrepared.set(true);
            doOnPrepared();
        });
    }

    /**
     * Does nothing once photos are prepared. With no player view attached nothing runs and
     * photoPrepared stays false, so the state cannot reach PREPARED.
     */
    private void preparePhotoSegments() {
        if (!photoPrepared.get()) {
            Executor.doIfExists(getPlayerView(), playerView -> {
                VideoScaleType scaleType = playerView.getScaleType();
                Executor.doWith(
                        TranscodeController.getInstance(),
                        transcodeController -> {
                            transcodeController.reset();
                            transcodeController.prepareImages(mediaPlayInfo, 720, 0, scaleType);
                        }
                );
                photoPrepared.set(true);
                doOnPrepared();
            });
        }
    }

    /**
     * Ignored while already PREPARING. The scale type is set on the view before it is attached. If
     * the workspace has no MediaPlayInfo, nothing further runs and the state stays PREPARING.
     */
    public void prepare(WorkSpace workSpace, EPlayerView playerView) {
        runInUIThreadAsync(() -> {
            if (getPreviewState() == PREPARING) {
                Log.w(TAG, "In preparing state");
                return;
            }

            setPreviewState(PREPARING);
            doIfExists(getPlayerView(), this::detachPlayerView);

            VideoScaleType scaleType = workSpace.getVideoScaleType();
            playerView.setScaleType(scaleType);

            attachPlayerView(playerView);
            doIfExists(workSpace.getMediaPlayInfo(), this::prepare);
        });
    }

    /**
     * Photo preparation runs on this thread before audio and video are dispatched to their own
     * background tasks.
     */
    public void prepare(MediaPlayInfo mediaPlayInfo) {
        runInBackground(() -> doSyncTask(mediaPlayInfoPreparing, () -> {
            setPreviewState(PREPARING);
            this.mediaPlayInfo = mediaPlayInfo;
            if (checkMediaPlayInfo()) {
                boolean reinitialize = needReinitialize.compareAndSet(true, false);

                prepareSourceTimer(reinitialize);
                preparePhotoSegments();
                prepareAudioPlayer(reinitialize);
                prepareVideoPlayer(reinitialize);
            }
        }));
    }

    /**
     * Returns 0 when there is no video player.
     */
    public long getPreviewDurationUs() {
        return getIfExists(getVideoPlayer(), MoviePlayer::getDurationUs, 0L);
    }

    public long getPreviewPositionUs() {
        return getIfExists(getVideoPlayer(), MoviePlayer::getProgressUs, 0L);
    }

    /**
     * Acts only from PLAYING. Stopping the timer halts further beat callbacks, and only players
     * whose prepared flag is set are paused.
     */
    public void onPause() {
        runInUIThread(() -> {
            if (getPreviewState() == PLAYING) {
                doIfExists(getPlayerView(), EPlayerView::onPause);
                doIfExists(changeSourceTimer, ChangeSourceTimer::stop);
                doIfExpect(audioPrepared, () -> getAudioPlayer().pause());
                doIfExpect(videoPrepared, () -> getVideoPlayer().pause());
                setPreviewState(PAUSED);
            }
        });
    }

    /**
     * Throttled with a 500 ms window under its own tag. Playback is paused first so the positions
     * are written in PAUSED state; 1500 ms becomes 1,500,000 µs. If it was playing, both players
     * are prepared again with reinitialize false, which resets them and keeps their movie-info
     * lists.
     */
    public void setSeekPosMs(long seekPosMs) {
        runInUIThreadThrottle(() -> {
            final boolean continuePlaying = getPreviewState() == PLAYING;
            if (continuePlaying) {
                onPause();
            }
            if (getPreviewState() == PAUSED) {
                doIfExpect(videoPrepared, () -> {
                    getVideoPlayer().setPausedPosition(ConvertUtils.msToUs(seekPosMs));
                });
                doIfExpect(audioPrepared, () -> {
                    getAudioPlayer().setPausedPosition(ConvertUtils.msToUs(seekPosMs));
                });
            }
            if (continuePlaying) {
                runInBackground(() -> {
                    prepareAudioPlayer(false);
                    prepareVideoPlayer(false);
                });
            }
        }, Log.getTag(TAG, "setSeekPosMs"), 500L);
    }

    /**
     * activeMovieInfo holds the segment whose first frame was rendered most recently and is polled
     * by waitSegmentStarted.
     */
    private final SuspendValue<VideoListener> videoListener = new SuspendValue<>(VideoListener::new);
    private final AtomicReference<MovieInfo> activeMovieInfo = new AtomicReference<>(null);

    private VideoPlayer.VideoListener getVideoListener() {
        return videoListener.get();
    }

    private class VideoListener implements VideoPlayer.VideoListener {
        @Override
        public void onPrepareFirstFrame(MovieInfo movieInfo) { }

        @Override
        public void onRenderedFirstFrame(MovieInfo movieInfo) {
            activeMovieInfo.set(movieInfo);
        }

        @Override
        public void onReset(MovieInfo movieInfo) {
            // Cleared only if the reset segment is still the active one, so resetting an older
            // segment cannot wipe out a newer one.
            activeMovieInfo.compareAndSet(movieInfo, null);
        }

        @Override
        public void onVideoSizeChanged(MovieInfo movieInfo, int width, int height, int rotate, float frameRate) { }
    }

    /**
     * Does nothing when the view is already attached. Otherwise the old view is detached, the
     * video player is handed to the new view, and the view resumes if the preview is active.
     */
    public void attachPlayerView(EPlayerView playerView) {
        runInUIThread(() -> {
            if (getPlayerView() != playerView) {
                doIfExists(getPlayerView(), this::detachPlayerView);

                Log.i(TAG, "attachPlayerView");
                onAttachPlayerView(playerView);
                doIfExists(
                        getVideoPlayer(),
                        getPlayerView(),
                        (videoPlayer, ePlayerView) -> {
                            ePlayerView.setPlayer(videoPlayer);
                            if (isActive())
                                ePlayerView.onResume();
                        }
                );
            }
        });
    }

    /**
     * The given view is always paused and unbound, but the stored reference is cleared only when
     * it is the current view.
     */
    public void detachPlayerView(EPlayerView playerView) {
        runInUIThread(() -> {
            playerView.onPause();
            playerView.setPlayer(null);
            if (getPlayerView() == playerView) {
                Log.i(TAG, "detachPlayerView");
                onDetachPlayerView();
            }
        });
    }

    private boolean isPrepared() {
        return audioPrepared.get() && videoPrepared.get() && photoPrepared.get();
    }

    /**
     * Runs on the UI thread and acts only in PREPARING, so a prepared callback that arrives after
     * a pause or a release leaves the state alone.
     */
    public void doOnPrepared() {
        runInUIThreadAsync(() -> {
            if (getPreviewState() != PREPARING)
                return;
            if (isPrepared()) {
                setPreviewState(PREPARED);
            }
        });
    }

    public void startIfReady() {
        // Resumes from the video player's current progress, converted to milliseconds.
        startIfReady(ConvertUtils.usToMs(getPreviewPositionUs()));
    }

    /**
     * Does nothing unless all three parts are prepared and a timer exists.
     */
    public void startIfReady(long startPositionMs) {
        if (isPrepared()) {
            doIfExists(changeSourceTimer, timer -> {
                Log.d(TAG, "startIfReady");
                timer.start(startPositionMs);
            });
        }
    }

    /**
     * Returns 0 when there is no timer or no beat at that index.
     */
    public long getSeekPosMs(int beatIndex) {
        return getIfExists(
                changeSourceTimer,
                timer -> getIfExists(
                        timer.getBeatInfo(beatIndex),
                        BeatInfo::getBeatMs,
                        0L
                ),
                0L);
    }

    /**
     * Starts only from PREPARED or PAUSED. Audio source 0 is given the beat time plus the start
     * offset; beat 2000 ms and offset 150 ms give 2150 ms, which initSeekPos turns into 2,150,000
     * µs. The state is already PLAYING when onNextBeat runs, so the first beat's video segment is
     * started.
     */
    private void onStart(BeatInfo beatInfo) {
        switch (getPreviewState()) {
            case PREPARED:
            case PAUSED:
                Log.d(TAG, "STARTING");
                setPreviewState(PLAYING);
                runInBackgroundAsync(() -> doWith(
                        getAudioPlayer(),
                        audioPlayer -> {
                            long positionMs = beatInfo.getBeatMs() + beatInfo.getStartOffsetMs();
                            initSeekPos(audioPlayer, 0, positionMs);
                            audioPlayer.play(0);
                        }));
                onNextBeat(beatInfo);
                break;
        }
    }

    /**
     * Beats without a video segment are ignored, and no switching happens while paused, finished
     * or idle.
     */
    private void onNextBeat(BeatInfo beatInfo) {
        if (isActive()) {
            doIfExists(
                    beatInfo.getVideoSegment(),
                    videoSegment -> nextVideoSource(beatInfo)
            );
        }
    }

    /**
     * release sets IDLE right after this, so listeners see FINISHED and then IDLE.
     */
    private void onFinished() {
        if (isActive()) {
            Log.d(TAG, "Finished");

            setPreviewState(FINISHED);
            release();
        }
    }

    /**
     * PREPARING and PREPARED count as active, so beat callbacks and view resumes go ahead before
     * playback begins.
     */
    public boolean isActive() {
        switch (previewState) {
            case PREPARED:
            case PREPARING:
            case PLAYING:
                return true;
            case IDLE:
            case FINISHED:
            case PAUSED:
            case ERROR:
            return false;
            default:
                return false;
        }
    }

    /**
     * Full teardown: the state returns to IDLE, the timer is dropped, each prepared flag is
     * cleared before its player is reset, and the view, play info, active segment and listener are
     * cleared.
     */
    public void release() {
        trace(TAG, "Release", () -> {
            setPreviewState(IDLE);
            doIfExists(changeSourceTimer, ChangeSourceTimer::release);
            changeSourceTimer = null;

            audioPrepared.set(false);
            audioPlayer.reset(AudioPlayer::release);

            videoPrepared.set(false);
            videoPlayer.reset(VideoPlayer::release);

            photoPrepared.set(false);

            doIfExists(getPlayerView(), EPlayerView::reset);
            playerViewRef = null;

            mediaPlayInfo = null;

            activeMovieInfo.set(null);

            videoListener.reset();
        });
    }

    /**
     * The switch runs on EXECUTOR, so the sleeps and polling below block that thread and not the
     * caller's. On success it waits until the rendered segment catches up, frees the previous
     * decoder and preloads the next one; on failure it frees both the skipped segment and the
     * previous one.
     */
    private void nextVideoSource(BeatInfo beatInfo) {
        doIfExists(beatInfo.getVideoSegment(), videoSegment -> {
            Log.d(TAG,
                    "NEXT [", videoSegment.getSourceIdx(), "]; ",
                    "CurrentPts: ", getVideoPlayer().getProgressUs(), "; ",
                    beatInfo
            );
            EXECUTOR.execute(() -> doIfExists(getPlayerView(), playerView -> {
                int currentSourceIdx = videoSegment.getSourceIdx();
                initSeekPos(getVideoPlayer(), currentSourceIdx, beatInfo.getStartOffsetMs());
                if (startNextSegment(currentSourceIdx, playerView)) {
                    waitSegmentStarted(currentSourceIdx);
                    releaseSegment(currentSourceIdx - 1);
                    preloadNextTrack(currentSourceIdx + 1);
                } else {
                    skipSegment(currentSourceIdx);
                    releaseSegment(currentSourceIdx - 1);
                }
            }));
        });
    }

    /**
     * Converts milliseconds to microseconds; 150 ms becomes 150,000 µs. Skipped when the source is
     * missing or a stop was requested.
     */
    private void initSeekPos(MoviePlayer player, int sourceIdx, long startOffsetMs) {
        trace(TAG, Log.msg("[", sourceIdx, "] ", "initSeekPos"), () -> {
            final MovieInfo movieInfo = player.getMovieInfo(sourceIdx);
            if (movieInfo != null && !movieInfo.isStopRequested()) {
                movieInfo.setStartingOffsetUs(startOffsetMs * 1_000);
            }
        });
    }

    /**
     * Polls every 10 ms while the active segment's index is below the target, and returns at once
     * when no segment is active.
     */
    private void waitSegmentStarted(int currentSourceIdx) {
        trace(TAG, Log.msg("[", currentSourceIdx, "] ", "waitSegmentStarted"), () -> {
            MovieInfo movieInfo = activeMovieInfo.get();
            while (movieInfo != null && movieInfo.getSourceIdx() < currentSourceIdx) {
                SystemClock.sleep(10);
                movieInfo = activeMovieInfo.get();
            }
        });
    }

    /**
     * When the player has progress and the segment starts more than 500 ms ahead, it sleeps until
     * 500 ms before the start. With a start of 5,000,000 µs and progress of 3,000,000 µs, it
     * sleeps 2000 − 500 = 1500 ms. It plays only if progress is still before the segment's end and
     * no stop was requested, returning the result of play; otherwise it returns false.
     */
    private boolean startNextSegment(int currentSourceIdx, EPlayerView playerView) {
        return trace(TAG, Log.msg("[", currentSourceIdx, "] ", "startNextSegment"), () -> {
            return getIfExists(getVideoPlayer(), player -> {
                final MovieInfo movieInfo = player.getMovieInfo(currentSourceIdx);
                if (movieInfo != null && !movieInfo.isStopRequested()) {
                    long fromPts = movieInfo.getPresentationFromUs();
                    long currentPts = player.getProgressUs();
                    if (currentPts > 0) {
                        long diffUs = fromPts - currentPts;
                        long diffMs = (diffUs / 1000) - 500;
                        if (diffMs > 0) {
                            Log.w(TAG, "[", currentSourceIdx, "] ", "sleep before startNextSegment (ms): ", diffMs);
                            SystemClock.sleep(diffMs);
                            currentPts = player.getProgressUs();
                        }
                    }

                    if (currentPts < movieInfo.getPresentationToUs() && !movieInfo.isStopRequested()) {
                        movieInfo.setOutputSurface(playerView.getOutputSurface(currentSourceIdx));
                        return player.play(currentSourceIdx);
                    } else {
                        Log.e(TAG, "[", currentSourceIdx, "] ", "Skip segment");
                    }
                }
                return false;
            }, false);
        });
    }

    /**
     * Does nothing when the player has no movie info at that index.
     */
    private void preloadNextTrack(int nextSourceIdx) {
        doIfExists(getVideoPlayer(), player -> {
            final MovieInfo movieInfo = player.getMovieInfo(nextSourceIdx);
            if (movieInfo != null) {
                movieInfo.preload();
            }
        });
    }

    /**
     * Binds the view's output surface for that index before passing the movie info to prepareNext.
     */
    private void prepareNextTrack(int nextSourceIdx) {
        doIfExists(getVideoPlayer(), player -> {
            final MovieInfo movieInfo = player.getMovieInfo(nextSourceIdx);
            if (movieInfo != null) {
                final EPlayerView playerView = getPlayerView();
                if (playerView != null) {
                    movieInfo.setOutputSurface(playerView.getOutputSurface(nextSourceIdx));
                    player.prepareNext(movieInfo, true);
                }
            }
        });
    }

    /**
     * Called with currentSourceIdx − 1, so for the first segment it looks up index −1.
     */
    private void releaseSegment(int currentSourceIdx) {
        Log.w(TAG, "[", currentSourceIdx, "] ", "Release segment");
        doIfExists(getVideoPlayer(), player -> {
            doIfExists(player.getMovieInfo(currentSourceIdx), MovieInfo::releaseDecoder);
        });
    }

    /**
     * Same action as releaseSegment; only the log message differs.
     */
    private void skipSegment(int currentSourceIdx) {
        Log.w(TAG, "[", currentSourceIdx, "] ", "Skip segment");
        doIfExists(getVideoPlayer(), player -> {
            doIfExists(player.getMovieInfo(currentSourceIdx), MovieInfo::releaseDecoder);
        });
    }

    /**
     * Each player is stopped through doIfReset on its prepared flag; releasing the players and the
     * view then runs on the shared executor.
     */
    private void releasePlayer() {
        doIfReset(audioPrepared, () -> getAudioPlayer().stop());
        doIfReset(videoPrepared, () -> getVideoPlayer().stop());
        Executor.getExecutor().execute(() -> {
            audioPlayer.reset(AudioPlayer::release);
            videoPlayer.reset(VideoPlayer::release);

            doIfExists(getPlayerView(), EPlayerView::release);
            playerViewRef = null;
        });
    }

    /**
     * Broadcast by setPreviewState and carries the new state.
     */
    public static class OnPreviewStateChanged implements IBroadcastEvent {
        private final PreviewState previewState;

        OnPreviewStateChanged(PreviewState previewState) {
            this.previewState = previewState;
        }

        public PreviewState getPreviewState() {
            return previewState;
        }
    }
}
