/*
 * Wraps one ExoPlayer per controller, built on the handler that `getMediaHandler` returns, and
 * routes every player call through that handler's looper. Calls that return a value block the
 * calling thread until the looper has answered. `prepare` and `prepareClip` build a progressive
 * media source, clipped either by a start-time query parameter or by an explicit range. A state
 * listener passes each READY transition to the registered prepare listeners. An attached
 * PlayerView's aspect-ratio changes are passed on to the aspect listeners. `onStop` releases the
 * player, and the next call that needs one builds a fresh instance.
 */
package com.talrivel.video.controllers;

import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.utils.ArrayUtils;
import com.utils.ConvertUtils;
import com.utils.Log;
import com.utils.PackageUtils;
import com.utils.UriUtils;
import com.utils.executor.Executor;
import com.utils.executor.SuspendValue;
import com.utils.runnable.ValueCallable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Controller for an ExoPlayer instance running on the media handler's looper.
 */
public class PlayerController {
    private static final String TAG = Log.getTag(PlayerController.class);

    /**
     * Counts live ExoPlayer instances across all controllers: the player supplier increments it
     * and `releasePlayer` decrements it after `release()`, so `isActive` is true while any
     * controller still holds an unreleased player.
     */
    private static final AtomicInteger sInstanceCount = new AtomicInteger(0);

    private static final SuspendValue<DataSource.Factory> mediaDataSourceFactory =
        new SuspendValue<>(PlayerController::buildDataSourceFactory);
    private static final SuspendValue<ExtractorsFactory> extractorsFactory =
        new SuspendValue<>(DefaultExtractorsFactory::new);
    private static final SuspendValue<RenderersFactory> renderersFactory =
        new SuspendValue<>(() -> new DefaultRenderersFactory(PackageUtils.getAppContext()));
    /**
     * The "media" handler is bound to the main looper, so every media-thread hop in this class
     * runs on the UI thread.
     */
    private static final SuspendValue<Handler> mediaHandler =
        new SuspendValue<>(() -> new Handler(Looper.getMainLooper()));
    private static final Object syncControllersObj = new Object();

    /**
     * Query parameter shared by `makeStartTimeUri` (writer) and `buildClippingMediaSource(Uri)`
     * (reader); both ignore values of zero or below.
     */
    private static final String START_TIME_MS = "startMs";

    private PlayerView playerView;
    /**
     * The supplier builds the player, then sets seek parameters and adds the state listener
     * through `runInMediaThread`. On the main thread both steps run at once; from any other thread
     * they are queued and run after the player is returned.
     */
    private final SuspendValue<ExoPlayer> player = new SuspendValue<>(() -> {
        Log.i(TAG, "Create ExoPlayer instance");
        sInstanceCount.incrementAndGet();
        ExoPlayer player = createPlayer();
        // PREVIOUS_SYNC lets seeks land on the nearest sync frame at or before the target instead
        // of decoding forward to the exact position.
        runInMediaThread(() -> player.setSeekParameters(SeekParameters.PREVIOUS_SYNC));
        // The prepare listeners (prepareClip's callbacks) hear when the prepared source is ready.
        runInMediaThread(() -> player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // This fires on every transition into READY, not only the first one after a
                // prepare. Listeners added through `addPrepareController` therefore hear
                // re-readies as well, for example after a seek that rebuffers.
                if (playbackState == Player.STATE_READY) {
                    ArrayUtils.forEach(prepareControllers, listener -> listener.onPrepared(player));
                }
            }
        }));
        return player;
    });
    /**
     * Negative means the "sound on" volume has not been captured yet; `toggleMute` and `setMuted`
     * capture it on first use.
     */
    private float initVolume = -1;

    private final List<IPrepareListener> prepareControllers = new CopyOnWriteArrayList<>();
    private final List<IAspectRatioListener> aspectRatioListeners = new CopyOnWriteArrayList<>();

    /**
     * Only the aspect ratio is forwarded; the pixel ratio and rotation flag from the view are
     * dropped.
     */
    private final AspectRatioFrameLayout.AspectRatioListener aspectRatioListener = (aspectRatio, pixelWidthHeightRatio, rotated) ->
        ArrayUtils.forEach(aspectRatioListeners, (listener) ->
            Executor.doSafe(() -> listener.onAspectRatioChanged(aspectRatio)));

    {
        // Runs for every new controller, so a player exists and the instance count rises as soon
        // as the controller is constructed.
        initializePlayer();
    }

    static public Handler getMediaHandler() {
        return mediaHandler.get();
    }

    /**
     * Runs inline when already on the handler's looper, otherwise posts; a posted runnable has not
     * run yet when this returns.
     */
    public void runInMediaThread(Runnable runnable) {
        if (Looper.myLooper() == getMediaHandler().getLooper()) {
            runnable.run();
        } else {
            getMediaHandler().post(runnable);
        }
    }

    /**
     * Off the handler's looper, this posts the call and blocks until it finishes; a throwing call
     * is logged and `defaultValue` is returned. On the looper, the call runs inline and exceptions
     * reach the caller.
     */
    public <V> V getInMediaThread(ValueCallable<V> call, V defaultValue) {
        if (Looper.myLooper() == getMediaHandler().getLooper()) {
            return call.call();
        } else {
            final ConditionVariable done = new ConditionVariable();
            final AtomicReference<V> result = new AtomicReference<>(defaultValue);
            getMediaHandler().post(() -> {
                try {
                    result.set(call.call());
                } catch (Throwable t) {
                    Log.e(TAG, t);
                } finally {
                    done.open();
                }
            });
            done.block();
            return result.get();
        }
    }

    /**
     * The builder sets the media handler's looper as the player's application looper, so player
     * methods belong on that thread. That is why the accessors below go through `runInMediaThread`
     * and `getInMediaThread`.
     */
    public static ExoPlayer createPlayer() {
        return new ExoPlayer.Builder(PackageUtils.getAppContext(), renderersFactory.get())
            .setLooper(PlayerController.getMediaHandler().getLooper())
            .build();
    }

    public static boolean isActive() {
        return sInstanceCount.get() > 0;
    }

    /**
     * Passing the same view is a no-op. A different view first detaches the old one from the
     * player and the aspect listener, so two views never share them.
     */
    public void setPlayerView(PlayerView playerView) {
        if (this.playerView != playerView) {
            if (this.playerView != null) {
                this.playerView.setPlayer(null);
                this.playerView.setAspectRatioListener(null);
            }

            if (playerView != null) {
                playerView.requestFocus();
                // `getPlayer` builds a new player here if `onStop` released the previous one.
                playerView.setPlayer(getPlayer());
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                playerView.setAspectRatioListener(this.aspectRatioListener);
            }

            this.playerView = playerView;
        }
    }

    public PlayerView getPlayerView() {
        return playerView;
    }

    public ExoPlayer getPlayer() {
        return player.get();
    }

    public void play(Uri uri) {
        prepare(uri, true);
    }

    public void prepare(Uri uri, boolean autoPlay) {
        runInMediaThread(() -> {
            initializePlayer();
            Executor.doIfExists(getPlayer(), exoPlayer -> {
                MediaSource mediaSource = buildClippingMediaSource(uri);
                exoPlayer.setPlayWhenReady(autoPlay);
                // Uses ExoPlayer's `prepare(source, resetPosition, resetState)`: with `false,
                // false` the current position is kept.
                exoPlayer.prepare(mediaSource, false, false);
            });
        });
    }

    /**
     * `startPos` and `endPos` go straight into ClippingMediaSource, so they are in microseconds.
     * The callback runs once, on the next READY.
     */
    public void prepareClip(Uri uri, long startPos, long endPos, boolean autoPlay, IPrepareListener prepareCallback) {
        runInMediaThread(() -> {
            initializePlayer();
            Executor.doIfExists(getPlayer(), exoPlayer -> {
                if (prepareCallback != null) {
                    addPrepareController(new IPrepareListener() {
                        @Override
                        public void onPrepared(ExoPlayer player) {
                            // Removing the wrapper before calling out keeps it one-shot even if
                            // the callback itself causes another READY; the copy-on-write list
                            // tolerates removal during dispatch.
                            removePrepareController(this);
                            prepareCallback.onPrepared(player);
                        }
                    });
                }

                MediaSource mediaSource = buildClippingMediaSource(uri, startPos, endPos);
                exoPlayer.setPlayWhenReady(autoPlay);
                // `resetPosition` is true so playback begins at the clip start rather than at the
                // previous position.
                exoPlayer.prepare(mediaSource, true, false);
            });
        });
    }

    public void onResume() {
        runInMediaThread(() -> Executor.doIfExists(getPlayer(), exoPlayer -> exoPlayer.setPlayWhenReady(true)));
    }

    /**
     * Returns whether playback was set to play before pausing, or false when there is no player,
     * so callers can decide later whether to resume.
     */
    public boolean onPause() {
        return Executor.getIfExists(getPlayer(), exoPlayer -> getInMediaThread(() -> {
            boolean wasPlaying = exoPlayer.getPlayWhenReady();
            exoPlayer.setPlayWhenReady(false);
            return wasPlaying;
        }, false), false);
    }

    /**
     * Releases the player entirely rather than pausing it; the next `prepare`, `getPlayer` or
     * `setPlayerView` builds a new instance.
     */
    public void onStop() {
        releasePlayer();
    }

    public boolean isPlaying() {
        return getInMediaThread(() -> Executor.getIfExists(getPlayer(), Player::getPlayWhenReady, false), false);
    }

    public long getCurrentPosition() {
        return getInMediaThread(() -> Executor.getIfExists(getPlayer(), Player::getCurrentPosition, 0L), 0L);
    }

    public long getDuration() {
        return getInMediaThread(() -> Executor.getIfExists(getPlayer(), Player::getDuration, 0L), 0L);
    }

    public long getBufferedPosition() {
        return getInMediaThread(() -> Executor.getIfExists(getPlayer(), Player::getBufferedPosition, 0L), 0L);
    }

    public void seekTo(long pos) {
        runInMediaThread(() -> Executor.doIfExists(getPlayer(), exoPlayer -> exoPlayer.seekTo(pos)));
    }

    public boolean toggleMute() {
        return getInMediaThread(() -> Executor.getIfExists(getPlayer(), player -> {
            // The first call captures the current volume. A captured 0 becomes 1 so unmuting never
            // restores silence: volume 0.8 mutes to 0 and returns true, then the next toggle
            // restores 0.8 and returns false.
            if ((initVolume < 0) && ((initVolume = player.getVolume()) == 0)) {
                initVolume = 1;
            }

            boolean isSound = player.getVolume() > 0;
            if (isSound) {
                player.setVolume(0);
            } else {
                player.setVolume(initVolume);
            }

            return isSound;
        }, false), false);
    }

    public void setMuted(boolean isMuted) {
        runInMediaThread(() -> Executor.doIfExists(getPlayer(), player -> {
            if ((initVolume < 0) && ((initVolume = player.getVolume()) == 0)) {
                initVolume = 1;
            }

            boolean isSound = player.getVolume() > 0;
            // Muting while already silent does nothing; unmuting always sets the captured volume,
            // even if sound is already on.
            if (isMuted) {
                if (isSound) {
                    player.setVolume(0);
                }
            } else {
                player.setVolume(initVolume);
            }
        }));
    }

    public boolean isMuted() {
        return getInMediaThread(() -> Executor.getIfExists(getPlayer(), exoPlayer -> exoPlayer.getVolume() == 0, false), false);
    }

    private static MediaSource buildMediaSource(Uri uri) {
        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(
            mediaDataSourceFactory.get(), extractorsFactory.get());
        return factory.createMediaSource(new MediaItem.Builder().setUri(uri).build());
    }

    public static MediaSource buildClippingMediaSource(Uri uri) {
        // A missing or unparsable parameter gives -1 and plays the whole source. For example,
        // `startMs=1500` gives a clip from 1,500,000 µs to the end, because ClippingMediaSource
        // takes microseconds.
        long startMs = ConvertUtils.strToLong(uri.getQueryParameter(START_TIME_MS), -1L);
        return (startMs > 0) ?
            new ClippingMediaSource(buildMediaSource(uri), ConvertUtils.msToUs(startMs), C.TIME_END_OF_SOURCE) :
            buildMediaSource(uri);
    }

    public static MediaSource buildClippingMediaSource(Uri uri, long startPos, long endPos) {
        // The range is used only when it is non-negative and non-empty; for example, (0, 0) or
        // (-1, 500) falls back to the unclipped source.
        return ((startPos >= 0) && (endPos > startPos)) ?
            new ClippingMediaSource(buildMediaSource(uri), startPos, endPos) :
            buildMediaSource(uri);
    }

    public static Uri makeStartTimeUri(Uri uri, long startMs) {
        return (startMs > 0) ? UriUtils.addQueryUri(uri, START_TIME_MS, String.valueOf(startMs)) : uri;
    }

    private void initializePlayer() {
        player.get();
    }

    private void releasePlayer() {
        setPlayerView(null);
        // The view is detached before the player is reset, so the view never holds a released
        // player. The release itself and the count decrement run on the media looper.
        player.reset(exoPlayer -> runInMediaThread(() -> {
            exoPlayer.release();
            sInstanceCount.decrementAndGet();

            Log.i(TAG, "Release ExoPlayer instance");
        }));
    }

    private static DataSource.Factory buildDataSourceFactory() {
        return new DefaultDataSourceFactory(
            PackageUtils.getAppContext(), Util.getUserAgent(PackageUtils.getAppContext(), PackageUtils.getAppName()));
    }

    public void addPrepareController(IPrepareListener prepareController) {
        // The lock is static, so add and remove calls are serialized across all controllers, not
        // just this one.
        synchronized (syncControllersObj) {
            prepareControllers.add(prepareController);
        }
    }

    public void removePrepareController(IPrepareListener prepareController) {
        synchronized (syncControllersObj) {
            prepareControllers.remove(prepareController);
        }
    }

    public void addAspectRatioListener(IAspectRatioListener listener) {
        aspectRatioListeners.add(listener);
    }

    public void removeAspectRatioListener(IAspectRatioListener listener) {
        aspectRatioListeners.remove(listener);
    }

    public interface IPrepareListener {
        void onPrepared(ExoPlayer player);
    }

    public interface IAspectRatioListener {
        void onAspectRatioChanged(float aspectRatio);
    }
}
