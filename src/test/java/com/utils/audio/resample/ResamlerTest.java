package com.utils.audio.resample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import android.media.MediaFormat;

import com.utils.audio.SoundFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The resampler as SoundFile.getResampler sets it up for mixing one track into another: only
 * maxSrcBytes are read, the duration and a tone's pitch survive a rate change, channels are mixed
 * down by averaging and up by copying, and a new destination format takes effect.
 */
@RunWith(RobolectricTestRunner.class)
public class ResamlerTest {

    /** A SoundFile of the given format; mixing_v2 gets its resampler from the source file. */
    private static SoundFile soundFile(int rate, int channels) {
        SoundFile file = new SoundFile();
        file.setAudioFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels));
        return file;
    }

    /** Interleaved 16-bit LE PCM; channel c of frame i is gen(i, c). */
    private interface Gen {
        double at(int frame, int channel);
    }

    private static byte[] pcm(int frames, int channels, Gen gen) {
        byte[] b = new byte[frames * channels * 2];
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < channels; c++) {
                int v = (int) Math.round(gen.at(i, c));
                b[(i * channels + c) * 2] = (byte) v;
                b[(i * channels + c) * 2 + 1] = (byte) (v >> 8);
            }
        }
        return b;
    }

    private static short sample(byte[] b, int frame, int channels, int channel) {
        int p = (frame * channels + channel) * 2;
        return (short) ((b[p] & 0xff) | (b[p + 1] << 8));
    }

    private static byte[] run(Resamler r, byte[] src, int maxSrcBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        r.resample(new ByteArrayInputStream(src), out, maxSrcBytes);
        return out.toByteArray();
    }

    @Test
    public void rateChangeReadsOnlyMaxBytesAndKeepsDurationPitchAndLevel() throws IOException {
        // 2 s of a 440 Hz tone at 44.1 kHz stereo, of which only the first second may be read.
        SoundFile file = soundFile(44100, 2);
        Resamler resamler = file.getResampler(48000, 2);
        byte[] src = pcm(2 * 44100, 2, (i, c) -> 10000 * Math.sin(2 * Math.PI * 440 * i / 44100));
        byte[] out = run(resamler, src, 44100 * 2 * 2);

        assertEquals(48000 * 2 * 2, out.length);
        int crossings = 0;
        int first = -1;
        int last = -1;
        int peak = 0;
        for (int i = 1; i < 48000; i++) {
            short prev = sample(out, i - 1, 2, 0);
            short cur = sample(out, i, 2, 0);
            assertEquals(cur, sample(out, i, 2, 1));
            peak = Math.max(peak, Math.abs(cur));
            if (prev < 0 && cur >= 0) {
                if (first < 0) first = i;
                last = i;
                crossings++;
            }
        }
        double hz = (crossings - 1) * 48000.0 / (last - first);
        assertEquals(440.0, hz, 1.0);
        assertEquals(10000, peak, 100);

        // The same file mixed into a 22.05 kHz mono track: the resampler follows the new format.
        assertSame(resamler, file.getResampler(22050, 1));
        assertEquals(22050 * 2, run(resamler, src, 44100 * 2 * 2).length);
    }

    @Test
    public void stereoToMonoAveragesAndMonoToStereoCopies() throws IOException {
        byte[] stereo = pcm(1000, 2, (i, c) -> c == 0 ? 1000 : -3000);
        byte[] mono = run(soundFile(22050, 2).getResampler(22050, 1), stereo, stereo.length);
        assertEquals(1000 * 2, mono.length);
        for (int i = 0; i < 1000; i++) {
            assertEquals(-1000, sample(mono, i, 1, 0));
        }

        byte[] src = pcm(1000, 1, (i, c) -> 8000 * Math.sin(i / 7.0));
        byte[] up = run(soundFile(22050, 1).getResampler(22050, 2), src, src.length);
        assertEquals(1000 * 2 * 2, up.length);
        for (int i = 0; i < 1000; i++) {
            assertEquals(sample(src, i, 1, 0), sample(up, i, 2, 0));
            assertEquals(sample(src, i, 1, 0), sample(up, i, 2, 1));
        }
    }
}
