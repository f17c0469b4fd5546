/*
 * Plays one audio preview for an effect at a time. previewAudioEffect schedules a reset of the
 * previous preview and resolves the audio's local uri. It then lazily creates the player and
 * progress timer and loads the resource inline, forwarding matching download progress as events.
 * State is shared across background and UI-thread tasks in playingUri and currentState.
 * updateState changes state and broadcasts an EffectPlayerEvent only when its uri equals
 * playingUri, so events for a replaced preview are dropped. play, pause and togglePlay do nothing
 * until a preview has created the player.
 */
package com.talrivel.video.preview;

import android.net.Uri;

import com.talrivel.video.controllers.PlayerController;
import com.talrivel.video.controllers.PlayerProgressTimer;
import com.talrivel.video.data.models.effects.AudioEffect;
import com.talrivel.video.data.models.effects.IEffect;
import com.talrivel.video.loaders.ResourceLoader;
import com.talrivel.video.loaders.ResourceType;
import com.talrivel.video.progress.ProgressEvent;
import com.talrivel.video.project.exeptions.HttpErrorException;
import com.utils.Log;
import com.utils.UriUtils;
import com.utils.ViewUtils;
import com.utils.executor.EventsController;
import com.utils.executor.Executor;
import com.utils.executor.IBroadcastEvent;
import com.utils.executor.SuspendValue;
import com.utils.receivers.ReceiversController;

public class PreviewEffectController {
    private static final String TAG = Log.getTag(PreviewEffectController.class);
    /**
     * Single shared instance, so every caller sees the same playingUri and currentState.
     */
    private static final PreviewEffectController sInstance = new PreviewEffectController();
    /**
     * Built on first get(); isPlayerControllerExists uses hasValue to check for it without calling
     * get().
     */
    private final SuspendValue<PlayerController> playerController =
            new SuspendValue<>(PlayerController::new);
    /**
     * The timer reaches the player through a supplier that returns null when no player exists,
     * instead of calling get(). Each tick may publish progress, and the finish callback marks the
     * current uri PLAY_FINISHED.
     */
    private final SuspendValue<PlayerProgressTimer> playerProgressTimer =
            new SuspendValue<>(() -> new PlayerProgressTimer(
                    () -> isPlayerControllerExists() ? getPlayerController() : null,
                    (total, progress, position) -> {
                        // Ticks are forwarded only in PREPARE_PROGRESS or PLAY_RESUMED, so a
                        // paused or finished player publishes no progress.
                        if (getCurrentState().isInProgress())
                            updatePlayingProgress(getPlayingUri(), total, progress, position);
                    },
                    () -> updateState(EffectPlayerState.PLAY_FINISHED, getPlayingUri())));
    private Uri playingUri;
    private EffectPlayerState currentState = EffectPlayerState.NONE;

    public static PreviewEffectController getInstance() {
        return sInstance;
    }

    private PlayerController getPlayerController() {
        return playerController.get();
    }

    private PlayerProgressTimer getPlayerProgressTimer() {
        return playerProgressTimer.get();
    }

    public Uri getPlayingUri() {
        return playingUri;
    }

    public EffectPlayerState getCurrentState() {
        return currentState;
    }

    public boolean isPlaying() {
        return getPlayerController().isPlaying();
    }

    public long getCurrentPositionMs() {
        return getPlayerController().getCurrentPosition();
    }

    public void previewEffect(IEffect effect) {
        if (effect instanceof AudioEffect)
            previewAudioEffect((AudioEffect) effect);
    }

    public boolean isPlayerControllerExists() {
        return playerController.hasValue();
    }

    private void createPlayerController(Uri uri) {
        // playingUri is set before anything else so the following updateState calls for this uri
        // pass the uri match.
        this.playingUri = uri;
        getPlayerController();
        getPlayerProgressTimer();
    }

    private void previewAudioEffect(AudioEffect effect) {
        // Runs on a background thread because loadResource is called inline, and the states after
        // it are sent only once it returns.
        Executor.runInBackground(() -> {
            reset();
            Uri uri = effect.getAudioUri();
            // The resolved loadedUri is the key for state and for filtering progress events, while
            // loadResource still receives the original effect uri.
            Uri loadedUri = ResourceLoader.getResourceUri(uri, ResourceType.AUDIO_RESOURCE);
            createPlayerController(loadedUri);
            try {
                updateState(EffectPlayerState.PREPARE_STARTED, loadedUri);
                // The receiver is registered with this as holder, and removeReceiverHolder(this)
                // drops it again on both success and failure.
                EventsController.onReceiveEvent(this, ProgressEvent.class, (event, controller) -> {
                    long total = event.getTotal();
                    long progress = event.getProgress();
                    // Events where progress exceeds total are ignored; for example, progress 120
                    // of total 100 sends nothing.
                    if (progress <= total)
                        controller.updateLoadingProgress(event.getUri(), progress, total);
                })
                        .setOnAcceptEvent(event -> UriUtils.equals(event.getUri(), loadedUri))
                        .resume();
                ResourceLoader.loadResource(uri, ResourceType.AUDIO_RESOURCE);
                ReceiversController.removeReceiverHolder(this);
                // Both states are broadcast in turn, so listeners see the finished preparation
                // before the ready-to-start state.
                updateState(EffectPlayerState.PREPARE_FINISHED, loadedUri);
                updateState(EffectPlayerState.PLAY_READY_TO_START, loadedUri);
            } catch (Throwable t) {
                Log.e(TAG, t);
                // Any failure returns the state to NONE, and an HttpErrorException also shows its
                // message as a toast.
                updateState(EffectPlayerState.NONE, loadedUri);
                if (t instanceof HttpErrorException)
                    ViewUtils.showToast(t.getMessage());
                ReceiversController.removeReceiverHolder(this);
            }
        });
    }

    public EffectPlayerState getStateFor(Uri uri) {
        // Gives NONE when no player exists or when uri is not the one currently playing.
        return Executor.getIfExists(playerController,
                s -> UriUtils.equals(uri, playingUri) ? currentState : EffectPlayerState.NONE,
                EffectPlayerState.NONE);
    }

    public void resetStateIfPrepareStarted(Uri uri) {
        // Clears only a PREPARE_STARTED state belonging to uri; unlike updateState it sends no
        // event.
        boolean isPrepareStarted = Executor.getIfExists(playerController,
                s -> UriUtils.equals(uri, playingUri) && currentState == EffectPlayerState.PREPARE_STARTED,
                false);
        if (isPrepareStarted)
            currentState = EffectPlayerState.NONE;
    }

    public void reset() {
        // Asynchronous: stops the player and timer and clears playingUri, but leaves currentState
        // as it was.
        Executor.runInBackground(() -> {
            playerController.reset(PlayerController::onStop);
            playerProgressTimer.reset(PlayerProgressTimer::stopUpdateTimer);
            playingUri = null;
        });
    }

    public void play(Uri uri) {
        // Runs on the UI thread. playingUri is rebound to uri before PLAY_RESUMED so that
        // updateState accepts it.
        Executor.runInUIThread(() -> {
            if (isPlayerControllerExists()) {
                this.playingUri = uri;
                getPlayerController().play(uri);
                getPlayerProgressTimer().startUpdateTimer();
                updateState(EffectPlayerState.PLAY_RESUMED, uri);
            }
        });
    }

    public void pause() {
        Executor.runInBackground(() -> {
            // Acts only while actually playing, and stops the timer before pausing so no progress
            // ticks follow.
            if (isPlayerControllerExists() && getPlayerController().isPlaying()) {
                getPlayerProgressTimer().stopUpdateTimer();
                getPlayerController().onPause();
                updateState(EffectPlayerState.PLAY_PAUSED, getPlayingUri());
            }
        });
    }

    public void togglePlay() {
        Executor.runInBackground(() -> {
            if (isPlayerControllerExists()) {
                if (getPlayerController().isPlaying()) {
                    getPlayerProgressTimer().stopUpdateTimer();
                    getPlayerController().onPause();
                    updateState(EffectPlayerState.PLAY_PAUSED, getPlayingUri());
                } else {
                    // At (or near) the end: restart from the beginning instead of resuming
                    if (getPlayerController().getCurrentPosition() >= getPlayerController().getDuration() - 100) {
                        // For example, with a duration of 30000 ms, a position of 29950 is at
                        // least 29900, so playback restarts from playingUri, while a position of
                        // 12000 resumes.
                        getPlayerController().onStop();
                        getPlayerController().play(getPlayingUri());
                    } else {
                        getPlayerController().onResume();
                    }
                    getPlayerProgressTimer().startUpdateTimer();
                    updateState(EffectPlayerState.PLAY_RESUMED, getPlayingUri());
                }
            }
        });
    }

    private void updateState(EffectPlayerState state, Uri uri) {
        // Updates for any uri other than playingUri are ignored, which keeps stale background work
        // from overwriting the current preview's state.
        if (UriUtils.equals(uri, getPlayingUri())) {
            currentState = state;
            EventsController.sendEvent(new EffectPlayerEvent(uri, state));
        }
    }

    private void updateLoadingProgress(Uri uri, long progress, long total) {
        EventsController.sendEvent(new EffectPlayerEvent(uri, EffectPlayerState.PREPARE_PROGRESS)
                .setProgress(progress, total));
    }

    private void updatePlayingProgress(Uri uri, long total, long progress, long remaining) {
        // Playback progress goes out as PLAY_RESUMED events carrying progress and total, and
        // currentState is left unchanged.
        EventsController.sendEvent(new EffectPlayerEvent(uri, EffectPlayerState.PLAY_RESUMED)
                .setProgress(progress, total));
    }

    public enum EffectPlayerState {
        NONE, PREPARE_STARTED, PREPARE_PROGRESS, PREPARE_FINISHED,
        PLAY_READY_TO_START, PLAY_RESUMED, PLAY_PAUSED, PLAY_FINISHED;

        /**
         * True only for PREPARE_PROGRESS and PLAY_RESUMED, the states during which progress is
         * reported.
         */
        public boolean isInProgress() {
            switch (this) {
                case PREPARE_PROGRESS:
                case PLAY_RESUMED:
                    return true;
            }
            return false;
        }
    }

    /**
     * progress and total stay 0 unless setProgress was called, as it is for the progress events.
     */
    public static class EffectPlayerEvent implements IBroadcastEvent {
        EffectPlayerState playerState;
        long progress;
        long total;
        Uri uri;

        EffectPlayerEvent(Uri uri, EffectPlayerState state) {
            this.uri = uri;
            this.playerState = state;
        }

        /**
         * Returns this so it can be chained onto the constructor.
         */
        EffectPlayerEvent setProgress(long progress, long total) {
            this.progress = progress;
            this.total = total;
            return this;
        }

        public Uri getUri() {
            return uri;
        }

        public EffectPlayerState getPlayerState() {
            return playerState;
        }

        public long getProgress() {
            return progress;
        }

        public long getTotal() {
            return total;
        }
    }


}
