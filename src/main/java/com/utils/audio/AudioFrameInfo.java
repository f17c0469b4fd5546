/*
 * Holds one frame of 16-bit little-endian PCM samples, its presentation time, and a volume factor
 * applied when samples are converted to floats. getSampleValue and getSample map between shorts
 * and scaled floats, and all sample work goes through the cached ShortBuffer view from getSamples.
 * Signal statistics come from calcDSPInfo through a SuspendValue. normalize writes the volume into
 * the samples, and mixData adds another frame's samples into this one.
 */
package com.utils.audio;

import com.utils.ByteBufferInputStream;
import com.utils.ConvertUtils;
import com.utils.Log;
import com.utils.ToStringBuilder;
import com.utils.executor.SuspendValue;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class AudioFrameInfo {

  private final static String TAG = Log.getTag(AudioFrameInfo.class);
  private final static float MIN_SHORT_FLOAT = -32768.0f;
  private final static float MAX_SHORT_FLOAT = 32767.0f;

  private static class DSPInfo {
    private float power;
    private float rms;
    private float variance;
    private float peak;

    @Override
    public String toString() {
      return ToStringBuilder.of("")
              .add("power", power)
              .add("", rms)
              .add("peak", peak)
              .add("variance", variance)
              .toString();
    }
  }

  private final Long presentationTime;
  private final ByteBuffer data;
  private ShortBuffer samples;
  private final SuspendValue<DSPInfo> dspInfo = new SuspendValue<>(this::calcDSPInfo);
  private float volume = 1.0F;

  AudioFrameInfo(Long presentationTime, byte[] data) {
    this(presentationTime, ByteBuffer.wrap(data));
  }

  AudioFrameInfo(Long presentationTime, ByteBuffer data) {
    this.presentationTime = presentationTime;
    // Byte order is set here, before getSamples calls asShortBuffer, because the short view takes
    // the order in force at that moment.
    this.data = data.order(ByteOrder.LITTLE_ENDIAN);
  }

  public ByteBuffer getData() {
    return data;
  }

  public ByteBufferInputStream getInputStream() {
    // duplicate gives the stream its own position, so reading it leaves the position of data
    // alone.
    return new ByteBufferInputStream(data.duplicate());
  }

  public ShortBuffer getSamples() {
    if (samples == null) {
      samples = data.asShortBuffer();
    }
    return samples;
  }

  public Long getPresentationTime() {
    return presentationTime;
  }

  /**
   * For example, 16384 at volume 1 gives about 0.5, and at volume 2 about 1.0.
   */
  public float getSampleValue(short s) {
    return s / MAX_SHORT_FLOAT * volume;
  }

  public short getSample(float f) {
    // Inverse of getSampleValue, clamped to the short range: 1.5 at volume 1 would be 49150, so
    // 32767 is returned.
    float v = f / volume * MAX_SHORT_FLOAT;
    if (v > MAX_SHORT_FLOAT) {
      return (short) MAX_SHORT_FLOAT;
    }
    if (v < MIN_SHORT_FLOAT) {
      return (short) MIN_SHORT_FLOAT;
    }
    return (short) v;
  }

  private DSPInfo calcDSPInfo() {
    ShortBuffer buf = getSamples();
    ((Buffer) buf).rewind();
    int length = buf.limit();
    short[] array = new short[length];
    buf.get(array);
    float power = 0;
    float peak = 0;
    // peak starts at 0 and only grows on positive values, so negative excursions never count; an
    // empty buffer makes rms 0/0, which is NaN.
    for (int i = 0; i < length; i++) {
      float v = getSampleValue(array[i]);
      power += v * v;
      if (v > peak) {
        peak = v;
      }
    }
    DSPInfo info = new DSPInfo();
    info.power = power;
    info.rms = (float) Math.sqrt(power / length);
    info.peak = peak;
    info.variance = 0;
    return info;
  }

  public DSPInfo getDspInfo() {
    return dspInfo.get();
  }

  public float getFrameGain() {
    DSPInfo dspInfo = getDspInfo();
    // For example, peak 0.8 and rms 0.4 give 0.6.
    return (dspInfo.peak + dspInfo.rms) / 2;
  }

  public float getFramePower() {
    return getDspInfo().power;
  }

  public float getFrameRMS() {
    return getDspInfo().rms;
  }

  public void setVariance(float variance) {
    getDspInfo().variance = variance;
  }

  public float getVariance() {
    return getDspInfo().variance;
  }

  public void setVolume(float value) {
    // Non-positive values become 0.01 so getSample never divides by zero.
    volume = value > 0 ? value : 0.01f;
  }

  public AudioFrameInfo normalize() {
    // Samples are decoded with the old volume, volume is set to 1, and they are re-encoded, so
    // 10000 at volume 2 becomes 20000; results past 32767 are clamped.
    if (volume != 1.0f) {
      ShortBuffer buf = getSamples();
      ((Buffer) buf).rewind();
      int len = buf.remaining();
      short[] array = new short[len];
      float[] array2 = new float[len];
      buf.get(array);
      for (int i = 0; i < len; i++) {
        array2[i] = getSampleValue(array[i]);
      }
      volume = 1.0f;
      int i = 0;
      while (i < len) {
        array[i] = getSample(array2[i]);
        i++;
      }
      ((Buffer) buf).rewind();
      buf.put(array);
    }
    return this;
  }

  public float getVolume() {
    return volume;
  }

  public void mixData(AudioFrameInfo frame) {
    ShortBuffer masterBuf = frame.getSamples();
    ((Buffer) masterBuf).rewind();
    ShortBuffer slaveBuf = getSamples();
    ((Buffer) slaveBuf).rewind();
    int i = 0;
    // Only as many samples as the shorter frame holds are mixed. The relative get advances
    // slaveBuf while the absolute put writes back to the index just read, and getSample clamps the
    // sum.
    while (slaveBuf.hasRemaining() && masterBuf.hasRemaining()) {
      float fm = frame.getSampleValue(masterBuf.get());
      float fs = getSampleValue(slaveBuf.get());
      slaveBuf.put(i++, getSample(mixSamples(fs, fm)));
    }
  }

  @Override
  public String toString() {
    return ToStringBuilder.of(TAG)
      .add("", ConvertUtils.usToSec(presentationTime))
      .add("", dspInfo)
      .toString();
  }

  private static float mixSamples(float s1, float s2) {
    return (s1 + s2);
  }

}
