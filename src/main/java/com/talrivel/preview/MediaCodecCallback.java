package com.talrivel.preview;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.utils.Log;

import java.nio.ByteBuffer;

/**
 * Feeds one decoder from its track's extractor and hands the decoded buffers on.
 * Input starts at the sync sample before the clip's starting point and ends at its last source
 * sample. Output before the clip's presentation start or after its end is dropped. The first
 * shown buffer waits until the player activates the clip; at the end of stream the player resets
 * the clip. Once a stop is requested nothing more is queued or shown.
 */
public class MediaCodecCallback extends MediaCodec.Callback {
  private static final String TAG = Log.getTag(MediaCodecCallback.class);

  private final MoviePlayer player;
  private final MovieInfo movieInfo;
  private final MediaTrackInfo trackInfo;
  private final DecoderInfo decoderInfo;

  private boolean inputStarted = false;
  private boolean inputDone = false;
  private boolean firstFrame = true;
  private boolean outputDone = false;

  public MediaCodecCallback(MoviePlayer player, MovieInfo movieInfo, MediaTrackInfo trackInfo, DecoderInfo decoderInfo) {
    this.player = player;
    this.movieInfo = movieInfo;
    this.trackInfo = trackInfo;
    this.decoderInfo = decoderInfo;
  }

  @Override
  public void onInputBufferAvailable(MediaCodec codec, int index) {
    if (inputDone || movieInfo.isStopRequested()) {
      return;
    }
    try {
      MediaExtractor extractor = trackInfo.getMediaExtractor();
      if (!inputStarted) {
        inputStarted = true;
        extractor.seekTo(movieInfo.getStartingUs(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
      }
      ByteBuffer buffer = codec.getInputBuffer(index);
      buffer.clear();
      int size = extractor.readSampleData(buffer, 0);
      long sampleUs = extractor.getSampleTime();
      if (size < 0 || sampleUs >= movieInfo.getEndSampleUs()) {
        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        inputDone = true;
      } else {
        codec.queueInputBuffer(index, 0, size, sampleUs, 0);
        extractor.advance();
      }
    } catch (IllegalStateException e) {
      // The codec was released or reset by the player meanwhile.
      Log.w(TAG, movieInfo.logSourceIdx(), "Input stopped: ", e);
    }
  }

  @Override
  public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
    try {
      boolean endOfStream = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
      long ptsUs = movieInfo.getPresentationTimeUs(info.presentationTimeUs);
      boolean show = !outputDone && info.size > 0
          && ptsUs >= movieInfo.getPresentationFromUs()
          && ptsUs < movieInfo.getPresentationToUs();

      if (show && firstFrame) {
        firstFrame = false;
        player.onPrepareFirstFrame(movieInfo, trackInfo);
        movieInfo.waitForPlay();
        if (!movieInfo.isStopRequested()) {
          decoderInfo.render(player, index, info, ptsUs, ptsUs - movieInfo.getStartPts());
          player.onRenderedFirstFrame(movieInfo, trackInfo);
        } else {
          codec.releaseOutputBuffer(index, false);
        }
      } else if (show && !movieInfo.isStopRequested()) {
        decoderInfo.render(player, index, info, ptsUs, ptsUs - movieInfo.getStartPts());
      } else {
        codec.releaseOutputBuffer(index, false);
      }

      if ((endOfStream || ptsUs >= movieInfo.getPresentationToUs()) && !outputDone) {
        outputDone = true;
        onEnd();
      }
    } catch (IllegalStateException e) {
      Log.w(TAG, movieInfo.logSourceIdx(), "Output stopped: ", e);
    }
  }

  /**
   * The clip is reset by the track that shows it: its video, or its audio when it plays without
   * a surface. A clip stopped on request is left to the player.
   */
  private void onEnd() {
    if (movieInfo.isStopRequested()) {
      return;
    }
    if (decoderInfo instanceof VideoDecoderInfo || movieInfo.getOutputSurface() == null) {
      player.onReset(movieInfo, trackInfo);
    }
  }

  @Override
  public void onError(MediaCodec codec, MediaCodec.CodecException e) {
    Log.e(TAG, movieInfo.logSourceIdx(), "Decoder error: ", e);
    if (!outputDone) {
      outputDone = true;
      onEnd();
    }
  }

  @Override
  public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
    player.onOutputFormatChanged(movieInfo, trackInfo, format);
  }
}
