package com.talrivel.preview;

import android.media.MediaFormat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays the video clips into the surfaces of an EPlayerView and tells its listeners when a clip
 * is about to show, has shown its first frame, was reset, or changed its frame size. It keeps the
 * clip shown last, which the view draws.
 */
public class VideoPlayer extends MoviePlayer {

  public interface VideoListener {
    void onPrepareFirstFrame(MovieInfo movieInfo);

    void onRenderedFirstFrame(MovieInfo movieInfo);

    void onReset(MovieInfo movieInfo);

    void onVideoSizeChanged(MovieInfo movieInfo, int width, int height, int rotate, float frameRate);
  }

  private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
  private final AtomicReference<MovieInfo> renderedMovieInfo = new AtomicReference<>(null);

  public VideoPlayer() {
  }

  public void addVideoListener(VideoListener listener) {
    videoListeners.add(listener);
  }

  /**
   * The clip whose first frame was shown last, until it is reset.
   */
  MovieInfo getRenderedMovieInfo() {
    return renderedMovieInfo.get();
  }

  @Override
  public void onPrepareFirstFrame(MovieInfo movieInfo, MediaTrackInfo mit) {
    super.onPrepareFirstFrame(movieInfo, mit);
    for (VideoListener listener : videoListeners) {
      listener.onPrepareFirstFrame(movieInfo);
    }
  }

  @Override
  public void onRenderedFirstFrame(MovieInfo movieInfo, MediaTrackInfo mit) {
    super.onRenderedFirstFrame(movieInfo, mit);
    renderedMovieInfo.set(movieInfo);
    for (VideoListener listener : videoListeners) {
      listener.onRenderedFirstFrame(movieInfo);
    }
  }

  @Override
  public void onReset(MovieInfo movieInfo, MediaTrackInfo mit) {
    super.onReset(movieInfo, mit);
    renderedMovieInfo.compareAndSet(movieInfo, null);
    for (VideoListener listener : videoListeners) {
      listener.onReset(movieInfo);
    }
  }

  /**
   * The size and rotation come from the track's format; the decoder's new format may carry a
   * padded size.
   */
  @Override
  public void onOutputFormatChanged(MovieInfo movieInfo, MediaTrackInfo mit, MediaFormat newFormat) {
    super.onOutputFormatChanged(movieInfo, mit, newFormat);
    MediaFormat format = mit.getMediaFormat();
    if (AssetInfo.getMimeType(format).startsWith("video/")) {
      int width = AssetInfo.getVideoWidth(format);
      int height = AssetInfo.getVideoHeight(format);
      int rotate = AssetInfo.getVideoRotation(format);
      float frameRate = 0f;
      if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
        // Extractors store the frame rate as an int or as a float.
        try {
          frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        } catch (ClassCastException e) {
          frameRate = format.getFloat(MediaFormat.KEY_FRAME_RATE);
        }
      }
      for (VideoListener listener : videoListeners) {
        listener.onVideoSizeChanged(movieInfo, width, height, rotate, frameRate);
      }
    }
  }
}
