package com.talrivel.preview;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;

/**
 * Decodes into the SurfaceTexture of a SurfaceWrapper. Each frame is released to the surface when
 * the player's clock reaches its time; a frame that comes too late is dropped.
 */
public class VideoDecoderInfo extends DecoderInfo {
  private static final long MAX_LATE_US = 50_000;

  VideoDecoderInfo(MediaCodec codec, MediaFormat mediaFormat) {
    super(codec, mediaFormat);
  }

  public boolean init(SurfaceWrapper out, MediaCodecCallback callback) {
    return configure(callback, out.getSurface());
  }

  @Override
  void render(MoviePlayer player, int index, MediaCodec.BufferInfo info, long ptsUs, long clipPositionUs) {
    long currentPts = player.getCurrentPts();
    // With the clock not yet started (first frame of the movie) the frame is shown at once.
    if (currentPts > 0) {
      long waitUs = ptsUs - currentPts;
      if (waitUs > 0) {
        SystemClock.sleep(waitUs / 1000);
      } else if (-waitUs > MAX_LATE_US) {
        codec.releaseOutputBuffer(index, false);
        return;
      }
    }
    codec.releaseOutputBuffer(index, true);
  }
}
