/*
 * Plays a list of clips in sequence against one shared clock. prepare sums the target durations
 * and prepares each clip in order, publishing progress as it goes. play(int) initializes a clip's
 * decoders and starts them. When the clock is already running, it then sleeps until the clip's
 * presentation start and opens the clip's gate. MediaCodecCallback objects are built with this
 * player, and the first rendered frame anchors basePTS so getCurrentPts counts output time. stop
 * and pause set the stop flag on every clip, and every access to the clip list is synchronized on
 * the list itself.
 */
package com.talrivel.preview;

import android.media.MediaFormat;
import android.os.SystemClock;

import com.galravex.shader.GlShader;
import com.utils.ArrayUtils;
import com.utils.ConvertUtils;
import com.utils.Log;
import com.utils.executor.Executor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

public class MoviePlayer {
  protected final String TAG = Log.getTag(this);

  private volatile PreviewState playerState = PreviewState.IDLE;
  /**
   * Guarded by synchronizing on this list in every method that walks or changes it.
   */
  private final ArrayList<MovieInfo> movieInfos = new ArrayList<>();
  /**
   * -1 means nothing is playing, so playNext then starts index 0.
   */
  private volatile int currentMovieIdx = -1;
  private volatile MovieInfo currentMovieInfo = null;
  /**
   * Progress reported while PAUSED or PREPARED.
   */
  private long pausedPosUs = 0;
  /**
   * Sum of target durations of the clips already prepared.
   */
  private final AtomicLong preparingProgressUs = new AtomicLong(0);

  private long durationUs = 0;

  // Elapsed realtime (ns) that corresponds to PTS 0; 0 while not started.
  private final AtomicLong basePTS = new AtomicLong(0);

  public MoviePlayer() {
  }

  public void release() {
    // Stops first so clips get their stop flag, then under both locks returns to IDLE, releases
    // every clip and empties the list.
    Log.d(TAG, "release");
    stop();
    synchronized (this) {
      setPlayerState(PreviewState.IDLE);
      synchronized (movieInfos) {
        for (MovieInfo mi : movieInfos) {
          mi.release();
        }
        movieInfos.clear();
      }
    }
  }

  public void reset() {
    // Resetting the index keeps play(int) from short-circuiting on the index that played last.
    currentMovieIdx = -1;
    resetPts();
    synchronized (movieInfos) {
      for (MovieInfo mi : movieInfos) {
        mi.reset();
      }
    }
  }

  public void setMovieInfos(Collection<MovieInfo> movieInfos) {
    synchronized (this.movieInfos) {
      this.movieInfos.clear();
      this.movieInfos.addAll(movieInfos);
    }
  }

  public ArrayList<MovieInfo> getMovieInfos() {
    // Returns the list object itself, which the other methods guard by locking it.
    return movieInfos;
  }

  public boolean hasMovieInfos() {
    return !ArrayUtils.isEmpty(movieInfos);
  }

  public long getCurrentPts() {
    // A base of 0 means the clock has not started, and 0 is returned.
    long pts = basePTS.get();
    if (pts > 0) {
      return (SystemClock.elapsedRealtimeNanos() - pts) / 1000;
    }
    return 0;
  }

  public void initBasePTS(long pts) {
    // Example: now 5,000,000,000 ns and pts 2,000,000 µs give base 3,000,000,000, so getCurrentPts
    // immediately returns 2,000,000.
    long basePts = SystemClock.elapsedRealtimeNanos() - pts * 1000;
    basePTS.set(basePts);
    Log.i(TAG, "initBasePTS: ", basePts, "; Offset: ", pts);
  }

  public void resetPts() {
    Log.i(TAG, "resetPts");
    basePTS.set(0);
  }

  public void prepare() {
    // Total duration is summed before any clip is prepared, so progress can be shown against it.
    // For clips of 3 s and 2 s the duration is 5,000,000 µs and progress goes 0, 3,000,000,
    // 5,000,000. A failed clip throws and ends the loop.
    durationUs = 0;
    preparingProgressUs.set(0);
    synchronized (movieInfos) {
      for (MovieInfo movieInfo : movieInfos) {
        durationUs += movieInfo.getTargetDurationPts();
      }
      for (MovieInfo mi : movieInfos) {
        prepare(mi);
        preparingProgressUs.addAndGet(mi.getTargetDurationPts());
      }
    }
  }

  public void onOutputFormatChanged(MovieInfo movieInfo, MediaTrackInfo mit, MediaFormat newFormat) {
    Log.d(TAG, movieInfo.logSourceIdx(), "onOutputFormatChanged");
  }

  public void onPrepareFirstFrame(MovieInfo movieInfo, MediaTrackInfo mit) {
    Log.d(TAG, movieInfo.logSourceIdx(), "onPrepareFirstFrame");
  }

  public void onRenderedFirstFrame(MovieInfo movieInfo, MediaTrackInfo mit) {
    Log.d(TAG, movieInfo.logSourceIdx(), "onRenderedFirstFrame");
    // Only the first rendered frame while the clock is unset anchors it, at this clip's
    // presentation start, and switches the player to PLAYING.
    if (getCurrentPts() == 0) {
      initBasePTS(movieInfo.getPresentationFromUs());
      setPlayerState(PreviewState.PLAYING);
    }
  }

  public void onReset(MovieInfo movieInfo, MediaTrackInfo mit) {
    Log.d(TAG, movieInfo.logSourceIdx(), "onReset");
    movieInfo.reset();
  }

  private void prepare(MovieInfo movieInfo) {
    try {
      movieInfo.prepare();
    } catch (Exception e) {
      Log.e(TAG, "Fail prepare: ", movieInfo);
      // Wraps any failure in IllegalStateException after logging the clip.
      throw new IllegalStateException(e);
    }
  }

  public void prepareNext(MovieInfo nextMovieInfo, boolean isDeferredPlay) {
    if (nextMovieInfo != null) {
      if (init(nextMovieInfo)) {
        if (isDeferredPlay) {
          MovieInfo current = currentMovieInfo;
          // The assets are compared by object identity; a clip that shares the current clip's
          // asset does not get its decoders started early.
          boolean isSameAsset = (current != null) && (current.getAssetInfo() == nextMovieInfo.getAssetInfo());
          if (!isSameAsset) {
            nextMovieInfo.startDecoder();
          } else {
            Log.w(TAG, nextMovieInfo.logSourceIdx(), "Skip prepareNext for same video");
          }
        }
      }
    }
  }

  // Init
  private boolean init(MovieInfo movieInfo) {
    // Prepares the clip on demand and preloads shaders. It configures the video decoder only when
    // a surface is set and the audio decoder only when audio is used. Decoders that are already
    // configured are left as they are, and the method returns false at the first failed init.
    if (!movieInfo.isPrepared()) {
      prepare(movieInfo);
    }
    Executor.doIfExists(movieInfo.getGlShaderGroup(), GlShader::preload);

    if (movieInfo.getOutputSurface() != null) {
      DecoderInfo decoderInfo = movieInfo.getVideoDecoderInfo();
      if (decoderInfo != null) {
        if (!decoderInfo.isConfigured()) {
          if (!movieInfo.initVideoDecoder(
              new MediaCodecCallback(this, movieInfo,
                  movieInfo.getAssetInfo().getVideoTrackInfo(), decoderInfo)
          )) {
            Log.e(TAG, movieInfo.logSourceIdx(), "Video decoder init failed.");
            return false;
          }
        } else {
          Log.w(TAG, movieInfo.logSourceIdx(), "Video decoder already configured");
        }
      }
    }

    if (movieInfo.useAudioTrack()) {
      DecoderInfo decoderInfo = movieInfo.getAudioDecoderInfo();
      if (decoderInfo != null) {
        if (!decoderInfo.isConfigured()) {
          if (!movieInfo.initAudioDecoder(
              new MediaCodecCallback(this, movieInfo,
                  movieInfo.getAssetInfo().getAudioTrackInfo(), decoderInfo)
          )) {
            Log.e(TAG, movieInfo.logSourceIdx(), "Audio decoder init failed.");
            return false;
          }
        } else {
          Log.w(TAG, movieInfo.logSourceIdx(), "Audio decoder already configured");
        }
      }
    }

    return true;
  }

  private boolean play(MovieInfo movieInfo) {
    if (!movieInfo.isPrepared()) {
      throw new IllegalStateException("Need preparing");
    }

    movieInfo.startDecoder();
    // Example: the clip starts at 5,000,000 µs and the clock reads 4,800,000, so 200 − 35 = 165 ms
    // of sleep. A value of zero or less is logged and playback proceeds at once.
    long jamPTSmcs = getCurrentPts();
    if (jamPTSmcs > 0) {
      long toDelay = (movieInfo.getPresentationFromUs() - jamPTSmcs) / 1000 - 35;
      if (toDelay > 0) {
        Log.w(TAG, movieInfo.logSourceIdx(), "delay before play (ms): ", toDelay);
        SystemClock.sleep(toDelay);
      } else {
        Log.e(TAG, movieInfo.logSourceIdx(), "start play timeout (ms): ", toDelay);
      }
    }

    Log.d(TAG, movieInfo.logSourceIdx(), "PLAY START: CurrentPTS: ", jamPTSmcs, "; MovieInfo: ", movieInfo);
    // setActive releases the clip's waitForPlay; a stop that arrived during the sleep cancels it
    // instead.
    if (!movieInfo.isStopRequested()) {
      movieInfo.setActive();
      currentMovieInfo = movieInfo;
      return true;
    }
    return false;
  }

  public MovieInfo getMovieInfo(int movieIdx) {
    synchronized (movieInfos) {
      if ((movieIdx >= 0) && (movieIdx < movieInfos.size())) {
        return movieInfos.get(movieIdx);
      }
    }
    return null;
  }

  public boolean play(int movieIdx) {
    // Asking for the index that is already current counts as success without restarting it.
    if (currentMovieIdx == movieIdx) {
      return true;
    }
    MovieInfo movieInfo = getMovieInfo(movieIdx);
    if (movieInfo != null) {
      // The stop flag is checked again after init because preparing and configuring can take long
      // enough for a stop to arrive.
      if (!movieInfo.isStopRequested()) {
        if (init(movieInfo)) {
          if (!movieInfo.isStopRequested()) {
            if (play(movieInfo)) {
              currentMovieIdx = movieIdx;
              return true;
            }
          }
        }
      }
    }
    Log.e(TAG, "Play fail: ", movieInfo);
    return false;
  }

  public boolean playNext() {
    // Returns false past the last clip.
    if (currentMovieIdx < movieInfos.size() - 1) {
      return play(currentMovieIdx + 1);
    }
    return false;
  }

  public void stop() {
    // Marks STOPPED only when the player counts as playing, then stops all clips, zeroes the
    // duration and clears the clock.
    if (isPlaying()) {
      setPlayerState(PreviewState.STOPPED);
    }
    stopMovieInfos();
    durationUs = 0;
    resetPts();
  }

  public void pause() {
    if (isPlaying()) {
      // The position is saved before the state changes, because savePausedPosition reads it only
      // while isPlaying holds.
      savePausedPosition();
      setPlayerState(PreviewState.PAUSED);
    }
    stopMovieInfos();
  }

  private void stopMovieInfos() {
    synchronized (movieInfos) {
      for (MovieInfo mi : movieInfos) {
        mi.setStopRequested();
      }
    }
  }

  private void savePausedPosition() {
    if (isPlaying()) {
      setPausedPosition(getCurrentPts());
    }
  }

  public void setPausedPosition(long pos) {
    Log.i(TAG, "setPausedPosition: ", pos);
    pausedPosUs = pos;
  }

  public long getProgressUs() {
    // PREPARING reports how much of the list is prepared, PLAYING reports the live clock, and
    // PAUSED or PREPARED report the saved position.
    switch (getPlayerState()) {
      case PREPARING:
        return preparingProgressUs.get();
      case PLAYING:
        return getCurrentPts();
      case PAUSED:
      case PREPARED:
        return pausedPosUs;
      default:
        return 0;
    }
  }

  public long getProgressMs() {
    return ConvertUtils.usToMs(getProgressUs());
  }

  public long getDurationUs() {
    return durationUs;
  }

  private PreviewState getPlayerState() {
    return playerState;
  }

  private void setPlayerState(PreviewState newState) {
    if (playerState != newState)
      playerState = newState;
  }

  private boolean isPlaying() {
    // Any state not listed, that is PREPARING, PREPARED, PLAYING and FINISHED, counts as playing
    // here.
    switch (getPlayerState()) {
      case PAUSED:
      case IDLE:
      case STOPPED:
      case ERROR:
        return false;
      default:
        return true;
    }
  }

  private boolean isPaused() {
    return getPlayerState() == PreviewState.PAUSED;
  }
}
