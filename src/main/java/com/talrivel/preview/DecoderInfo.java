package com.talrivel.preview;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.utils.Log;

/**
 * One MediaCodec decoder in asynchronous mode. Its callbacks run on a thread of its own, because
 * the callback blocks until its clip is played and paces the frames.
 */
public abstract class DecoderInfo implements ISourceIdxLog {
  private static final String TAG = Log.getTag(DecoderInfo.class);

  protected final MediaCodec codec;
  protected final MediaFormat mediaFormat;

  private HandlerThread callbackThread;
  private volatile boolean configured = false;
  private volatile boolean started = false;
  private int sourceIdx = 0;

  DecoderInfo(MediaCodec codec, MediaFormat mediaFormat) {
    this.codec = codec;
    this.mediaFormat = mediaFormat;
  }

  @Override
  public String getTag() {
    return TAG;
  }

  @Override
  public int getSourceIdx() {
    return sourceIdx;
  }

  public void setSourceIdx(int sourceIdx) {
    this.sourceIdx = sourceIdx;
  }

  public boolean isConfigured() {
    return configured;
  }

  /**
   * The callback must be set before the codec is configured.
   */
  protected synchronized boolean configure(MediaCodecCallback callback, Surface surface) {
    try {
      callbackThread = new HandlerThread("decoder-" + sourceIdx);
      callbackThread.start();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        codec.setCallback(callback, new Handler(callbackThread.getLooper()));
      } else {
        // Before API 23 the callbacks come on the looper of the thread that created the codec.
        codec.setCallback(callback);
      }
      codec.configure(mediaFormat, surface, null, 0);
      configured = true;
    } catch (RuntimeException e) {
      logW("Configure fail: ", e);
    }
    return configured;
  }

  /**
   * Starts a configured codec once; input buffers then start to arrive in the callback.
   */
  public synchronized void start() {
    if (configured && !started) {
      logD("start");
      codec.start();
      started = true;
    }
  }

  /**
   * Back to the unconfigured state; a new configure sets the callback again.
   */
  public synchronized void reset() {
    if (configured) {
      logD("reset");
      codec.reset();
      configured = false;
      started = false;
      quitCallbackThread();
    }
  }

  public synchronized void release() {
    logD("release");
    configured = false;
    started = false;
    codec.release();
    quitCallbackThread();
  }

  private void quitCallbackThread() {
    if (callbackThread != null) {
      callbackThread.quitSafely();
      callbackThread = null;
    }
  }

  /**
   * Hands one decoded buffer to its output and gives the buffer back to the codec.
   *
   * @param ptsUs          the buffer's time on the movie timeline
   * @param clipPositionUs the same time counted from the clip's start on the timeline
   */
  abstract void render(MoviePlayer player, int index, MediaCodec.BufferInfo info, long ptsUs, long clipPositionUs);

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + sourceIdx + "] " + AssetInfo.getMimeType(mediaFormat);
  }
}
