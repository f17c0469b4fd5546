package com.talrivel.preview;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.utils.ConvertUtils;
import com.utils.EffectInterpolator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes to 16-bit PCM and writes it to an AudioTrack, scaled by the volume curve at the
 * buffer's position in its clip (seconds). The blocking write paces the audio.
 */
public class AudioDecoderInfo extends DecoderInfo {

  private AudioTrack audioTrack;
  private EffectInterpolator volumeInterpolator;
  private byte[] pcm = new byte[0];

  AudioDecoderInfo(MediaCodec codec, MediaFormat mediaFormat) {
    super(codec, mediaFormat);
  }

  public boolean init(AudioTrack audioTrack, MediaCodecCallback callback, EffectInterpolator volumeInterpolator) {
    this.audioTrack = audioTrack;
    this.volumeInterpolator = volumeInterpolator;
    return configure(callback, null);
  }

  @Override
  void render(MoviePlayer player, int index, MediaCodec.BufferInfo info, long ptsUs, long clipPositionUs) {
    // Read once: release() may clear it from another thread.
    AudioTrack audioTrack = this.audioTrack;
    ByteBuffer buffer = codec.getOutputBuffer(index);
    int size = info.size;
    if (buffer != null && size > 0) {
      if (pcm.length < size) {
        pcm = new byte[size];
      }
      buffer.position(info.offset);
      buffer.get(pcm, 0, size);
      float volume = volumeInterpolator.getInterpolation(ConvertUtils.usToSec(clipPositionUs));
      if (volume != 1f) {
        scale(pcm, size, volume);
      }
    }
    codec.releaseOutputBuffer(index, false);
    if (size > 0 && audioTrack != null) {
      if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
        audioTrack.play();
      }
      audioTrack.write(pcm, 0, size);
    }
  }

  /**
   * Scales little-endian 16-bit samples in place, clipping at the 16-bit range.
   */
  private static void scale(byte[] pcm, int size, float volume) {
    ByteBuffer samples = ByteBuffer.wrap(pcm, 0, size).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i + 1 < size; i += 2) {
      int value = Math.round(samples.getShort(i) * volume);
      samples.putShort(i, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value)));
    }
  }

  /**
   * The track stops after the data written so far has played, then is released with the codec.
   */
  @Override
  public synchronized void release() {
    super.release();
    if (audioTrack != null) {
      if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
        audioTrack.stop();
      }
      audioTrack.release();
      audioTrack = null;
    }
  }
}
