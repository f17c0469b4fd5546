package com.utils.audio.resample;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Converts interleaved 16-bit little-endian PCM from one channel count and sampling rate to
 * another while it streams from an InputStream to an OutputStream. Channels are mixed first:
 * fewer destination channels average the source channels that fold onto them (stereo to mono is
 * (L + R) / 2), more destination channels repeat the source channels (mono to stereo copies the
 * one channel to both). The rate is then converted by interpolating between source frames: the
 * fast profile interpolates linearly between the two nearest frames, the other profile uses a
 * Blackman-windowed sinc that also low-passes below the lower of the two Nyquist rates.
 * Set the profile, rates and channels, then call initialize() before resample().
 */
public class Resamler {

    /** Source frames read per step. */
    private static final int CHUNK_FRAMES = 4096;
    /** Zero crossings of the sinc kernel on each side, for the non-fast profile. */
    private static final int SINC_ZERO_CROSSINGS = 16;

    private boolean fastProfile;
    private int srcChannels;
    private int srcSamplingRate;
    private int dstChannels;
    private int dstSamplingRate;

    /** Kernel taps on each side of the interpolated position, in source frames. */
    private int halfWidth;
    /** Kernel cut-off as a fraction of the source Nyquist rate (1 when upsampling). */
    private double cutoff;

    public void setFastProfile(boolean fastProfile) {
        this.fastProfile = fastProfile;
    }

    public void setSrcChannels(int srcChannels) {
        this.srcChannels = srcChannels;
    }

    public void setSrcSamplingRate(int srcSamplingRate) {
        this.srcSamplingRate = srcSamplingRate;
    }

    public int getDstSamplingRate() {
        return dstSamplingRate;
    }

    public void setDstSamplingRate(int dstSamplingRate) {
        this.dstSamplingRate = dstSamplingRate;
    }

    public int getDstChannels() {
        return dstChannels;
    }

    public void setDstChannels(int dstChannels) {
        this.dstChannels = dstChannels;
    }

    /**
     * Derives the interpolation kernel from the profile and the two rates.
     */
    public void initialize() {
        cutoff = Math.min(1.0, (double) dstSamplingRate / srcSamplingRate);
        halfWidth = fastProfile ? 1 : (int) Math.ceil(SINC_ZERO_CROSSINGS / cutoff);
    }

    /**
     * Reads at most maxSrcBytes of source PCM (or up to the end of src) and writes the converted
     * PCM to dst. The output keeps the input's duration: n source frames give
     * round(n * dstRate / srcRate) destination frames. A trailing partial frame is dropped.
     */
    public void resample(InputStream src, OutputStream dst, int maxSrcBytes) throws IOException {
        final int srcFrameBytes = srcChannels * 2;
        final byte[] in = new byte[CHUNK_FRAMES * srcFrameBytes];
        final byte[] out = new byte[CHUNK_FRAMES * dstChannels * 2];
        final float[] srcFrame = new float[srcChannels];
        final double[] taps = new double[2 * halfWidth];
        // Mixed source frames [bufStart, bufStart + bufFrames), in the destination channel layout.
        float[] buf = new float[(CHUNK_FRAMES + 2 * halfWidth + 2) * dstChannels];
        long bufStart = 0;
        int bufFrames = 0;
        long outIndex = 0;
        int outPos = 0;
        int remaining = maxSrcBytes;
        int pending = 0;
        boolean eof = false;

        while (!eof) {
            int toRead = Math.min(in.length - pending, remaining);
            int n = toRead > 0 ? src.read(in, pending, toRead) : -1;
            if (n < 0) {
                eof = true;
            } else {
                remaining -= n;
                pending += n;
            }
            int frames = pending / srcFrameBytes;
            if (frames > 0) {
                // Drop the frames that no later output frame reaches, keeping at least the last.
                long firstNeeded = outIndex * srcSamplingRate / dstSamplingRate - halfWidth + 1;
                int drop = (int) Math.max(0, Math.min(firstNeeded - bufStart, bufFrames - 1));
                if (drop > 0) {
                    System.arraycopy(buf, drop * dstChannels, buf, 0, (bufFrames - drop) * dstChannels);
                    bufStart += drop;
                    bufFrames -= drop;
                }
                if ((bufFrames + frames) * dstChannels > buf.length) {
                    float[] grown = new float[(bufFrames + frames) * dstChannels * 2];
                    System.arraycopy(buf, 0, grown, 0, bufFrames * dstChannels);
                    buf = grown;
                }
                for (int f = 0; f < frames; f++) {
                    int p = f * srcFrameBytes;
                    for (int c = 0; c < srcChannels; c++, p += 2) {
                        srcFrame[c] = (short) ((in[p] & 0xff) | (in[p + 1] << 8));
                    }
                    mixChannels(srcFrame, buf, (bufFrames + f) * dstChannels);
                }
                bufFrames += frames;
                int rest = pending - frames * srcFrameBytes;
                System.arraycopy(in, frames * srcFrameBytes, in, 0, rest);
                pending = rest;
            }

            long available = bufStart + bufFrames;
            long outEnd = eof
                    ? (available * dstSamplingRate + srcSamplingRate / 2) / srcSamplingRate
                    : Long.MAX_VALUE;
            while (outIndex < outEnd) {
                long num = outIndex * srcSamplingRate;
                long ip = num / dstSamplingRate;
                if (!eof && ip + halfWidth >= available) {
                    // The kernel's right side has not been read yet.
                    break;
                }
                double pos = ip + (double) (num % dstSamplingRate) / dstSamplingRate;
                double weights = 0;
                for (int t = 0; t < taps.length; t++) {
                    weights += taps[t] = kernel(pos - (ip - halfWidth + 1 + t));
                }
                for (int c = 0; c < dstChannels; c++) {
                    double sum = 0;
                    for (int t = 0; t < taps.length; t++) {
                        if (taps[t] != 0) {
                            // Positions before the first or after the last frame repeat that frame.
                            long idx = Math.max(0, Math.min(ip - halfWidth + 1 + t, available - 1)) - bufStart;
                            sum += taps[t] * buf[(int) idx * dstChannels + c];
                        }
                    }
                    int v = (int) Math.round(weights != 0 ? sum / weights : 0);
                    v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
                    out[outPos++] = (byte) v;
                    out[outPos++] = (byte) (v >> 8);
                }
                if (outPos == out.length) {
                    dst.write(out, 0, outPos);
                    outPos = 0;
                }
                outIndex++;
            }
        }
        if (outPos > 0) {
            dst.write(out, 0, outPos);
        }
    }

    /**
     * Writes one source frame into dst at offset in the destination channel layout.
     */
    private void mixChannels(float[] srcFrame, float[] dst, int offset) {
        if (dstChannels >= srcChannels) {
            for (int c = 0; c < dstChannels; c++) {
                dst[offset + c] = srcFrame[c % srcChannels];
            }
        } else {
            for (int c = 0; c < dstChannels; c++) {
                float sum = 0;
                int count = 0;
                for (int s = c; s < srcChannels; s += dstChannels) {
                    sum += srcFrame[s];
                    count++;
                }
                dst[offset + c] = sum / count;
            }
        }
    }

    /**
     * Weight of a source frame at distance d (in source frames) from the interpolated position.
     */
    private double kernel(double d) {
        double a = Math.abs(d);
        if (fastProfile) {
            return a < 1 ? 1 - a : 0;
        }
        if (a >= halfWidth) {
            return 0;
        }
        double x = Math.PI * cutoff * d;
        double sinc = a == 0 ? 1 : Math.sin(x) / x;
        double t = Math.PI * (d / halfWidth + 1);
        double window = 0.42 - 0.5 * Math.cos(t) + 0.08 * Math.cos(2 * t);
        return sinc * window;
    }
}
