package com.talrivel.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.mpeg4.mp4.EsdsBox;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.boxes.AudioSampleEntry;
import org.jcodec.containers.mp4.boxes.SampleEntry;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.MP4MuxerTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's MediaMuxer for every test (robolectric.properties; the host's own writes the samples back to back with
 * no MP4 box): it writes an MP4 file through jcodec's muxer, with an AVC or AAC track for each format that addTrack
 * is given (its size or sample rate and channels, and its csd-0/csd-1) and each sample at its time. AVC samples in
 * Annex B take the MP4 form (a length before each NAL unit), as a device's muxer writes them; the others are
 * written as they come.
 */
@Implements(MediaMuxer.class)
public class MediaMuxerShadow {
    private static final int US = 1_000_000;

    private final List<MediaFormat> formats = new ArrayList<>();
    private final List<MP4MuxerTrack> tracks = new ArrayList<>();
    /** The last sample of each track, written once the next one gives its duration. */
    private final List<Packet> pending = new ArrayList<>();
    private SeekableByteChannel out;
    private MP4Muxer muxer;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        out = NIOUtils.writableChannel(new File(path));
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        formats.add(format);
        return formats.size() - 1;
    }

    @Implementation
    protected void start() throws IOException {
        muxer = MP4Muxer.createMP4MuxerToChannel(out);
        for (MediaFormat format : formats) {
            String mime = format.getString(MediaFormat.KEY_MIME);
            boolean video = mime.startsWith("video/");
            MP4MuxerTrack track = muxer.addTrack(new MP4MuxerTrack(muxer.getNextTrackId(),
                    video ? MP4TrackType.VIDEO : MP4TrackType.SOUND));
            track.addSampleEntry(video ? videoEntry(format) : audioEntry(format));
            tracks.add(track);
            pending.add(null);
        }
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) throws IOException {
        ByteBuffer sample = ByteBuffer.allocate(bufferInfo.size);
        sample.put(byteBuf.duplicate().position(bufferInfo.offset).limit(bufferInfo.offset + bufferInfo.size)).flip();
        if ("video/avc".equals(formats.get(trackIndex).getString(MediaFormat.KEY_MIME)) && startsWithStartCode(sample)) {
            sample = H264Utils.encodeMOVPacket(sample);
        }
        boolean key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        write(trackIndex, Packet.createPacket(sample, bufferInfo.presentationTimeUs, US, 0, 0,
                key ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
    }

    @Implementation
    protected void stop() throws IOException {
        for (int i = 0; i < tracks.size(); i++) {
            write(i, null);
        }
        muxer.finish();
        release();
    }

    @Implementation
    protected void release() throws IOException {
        NIOUtils.closeQuietly(out);
    }

    /**
     * Writes the track's pending sample, which lasts until the next one's time and at least 1 µs (jcodec's
     * editor, which puts a film's cover in, can't read samples of no length); the track's last sample (next is
     * null) lasts as long as the one before it.
     */
    private void write(int trackIndex, Packet next) throws IOException {
        Packet last = pending.set(trackIndex, next);
        if (last == null) {
            return;
        }
        last.setDuration(Math.max(1, next != null ? next.getPts() - last.getPts() : last.getDuration()));
        if (next != null) {
            next.setDuration(last.getDuration());
        }
        tracks.get(trackIndex).addFrame(last);
    }

    private static boolean startsWithStartCode(ByteBuffer sample) {
        return sample.remaining() > 4 && sample.getInt(0) == 1;
    }

    private static SampleEntry videoEntry(MediaFormat format) {
        SampleEntry entry = VideoSampleEntry.videoSampleEntry("avc1",
                new Size(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)), "host");
        if (format.containsKey("csd-0") && format.containsKey("csd-1")) {
            entry.add(H264Utils.createAvcCFromPS(H264Utils.splitFrame(format.getByteBuffer("csd-0").duplicate()),
                    H264Utils.splitFrame(format.getByteBuffer("csd-1").duplicate()), 4));
        }
        return entry;
    }

    private static SampleEntry audioEntry(MediaFormat format) {
        SampleEntry entry = AudioSampleEntry.compressedAudioSampleEntry("mp4a", 1, 2,
                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT), format.getInteger(MediaFormat.KEY_SAMPLE_RATE), 0, 0, 0);
        if (format.containsKey("csd-0")) {
            // 0x40: MPEG-4 audio.
            entry.add(EsdsBox.createEsdsBox(format.getByteBuffer("csd-0").duplicate(), 0x40, 0, 0, 0, 0));
        }
        return entry;
    }
}
