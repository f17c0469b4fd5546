/*
 * Turns edited media into an MP4 on Android by one of two routes. In the first route, prepare
 * builds a video composer and an audio composer, and the caller then sets the target and thumbnail
 * files and adds sources and effects. start encodes video into a temporary file; its done callback
 * starts audio encoding into a second temporary file, and the audio done callback muxes both into
 * the target and embeds the thumbnail as cover art. In the second route, join copies
 * already-encoded samples of each segment straight into the target without re-encoding. Both
 * routes report their stage and progress through the TranscodeController singleton.
 */
package com.talrivel.video.transcoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import com.galravex.shader.GlShaderGroup;
import com.talrivel.preview.AssetInfo;
import com.talrivel.transcoder.IProgressListener;
import com.talrivel.transcoder.MediaComposer;
import com.talrivel.transcoder.android.AndroidMediaObjectFactory;
import com.talrivel.transcoder.android.VideoFormatAndroid;
import com.talrivel.transcoder.domain.FileSegment;
import com.talrivel.transcoder.domain.MediaFormatType;
import com.talrivel.transcoder.domain.MediaSource;
import com.talrivel.transcoder.domain.Segment;
import com.talrivel.transcoder.effects.GlShaderEffect;
import com.talrivel.video.core.MediaInfo;
import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.data.models.effects.SpeedInterpolator;
import com.talrivel.video.data.models.effects.VolumeInterpolator;
import com.talrivel.video.utils.ImageUtils;
import com.utils.ConvertUtils;
import com.utils.FileUtils;
import com.utils.IOUtils;
import com.utils.Log;
import com.utils.ObjectUtils;
import com.utils.PackageUtils;
import com.utils.Resolution;
import com.utils.VideoAspectRatio;
import com.utils.VideoResolution;
import com.utils.executor.Executor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.jcodec.containers.mp4.boxes.MetaValue;
import org.jcodec.movtool.MetadataEditor;

public class Transcoder {
    private static final String TAG = Log.getTag(Transcoder.class);

    /**
     * Passed to calcVideoBitRate both here in the estimate and in configureVideoEncoder, so the
     * estimate uses the same video bit rate the encoder is given.
     */
    private static final int DEF_MOTION_LEVEL = 4;
    /**
     * Together with videoResolution, this default holds until a setter runs, and getVideoSize
     * derives the encoder size and the shader output size from both.
     */
    private VideoAspectRatio videoAspectRatio = VideoAspectRatio.ASPECT_RATIO_1x1;
    private VideoResolution videoResolution = VideoResolution.HD_720p;

    private final AndroidMediaObjectFactory factory;
    /**
     * The two temporary paths are derived from the target in setTargetFile, and release clears all
     * four file fields.
     */
    private File tmpVideoFile;
    private File tmpAudioFile;
    private File targetFile;
    private File thumbnailFile;

    private MediaComposer videoComposer;
    private AudioComposer audioComposer;

    /**
     * Builds the same AVC 30 fps format as configureVideoEncoder and adds a fixed audio rate, so
     * the result is the byte size of both streams over durationSec seconds, without container
     * overhead.
     */
    public static long getEstimatedFileSize(VideoResolution videoResolution, VideoAspectRatio aspectRatio, long durationSec) {
        Resolution videoSize = videoResolution.getVideoSize(aspectRatio);
        VideoFormatAndroid format = new VideoFormatAndroid("video/avc", videoSize.width(), videoSize.height());
        format.setVideoFrameRate(30);
        long videoBps = format.calcVideoBitRate(DEF_MOTION_LEVEL);
        // 128 * 1024 = 131,072 bps, the same KEY_BIT_RATE that getAudioFormat gives the audio
        // encoder.
        long audioBps = 128 * 1024L;
        long sumBps = audioBps + videoBps;
        // Bits per second times seconds, divided by 8, gives bytes. For example, 2,131,072 bps for
        // 60 s gives 15,983,040 bytes.
        return sumBps * durationSec / 8;
    }

    private Resolution getVideoSize() {
        return videoResolution.getVideoSize(videoAspectRatio);
    }

    private static void setTranscodeStage(TranscodeController.TranscodeStage stage) {
        TranscodeController.getInstance().setTranscodeStage(stage);
    }

    public Transcoder(Context context) {
        factory = new AndroidMediaObjectFactory(context);
    }

    /**
     * Runs on a background thread after a 1000 ms delay, and audio encoding starts only if the
     * controller still reports an active run, so a cancelled run stops after video.
     */
    private void onVideoTranscodeComplete() {
        Executor.runInBackgroundAsync(() -> {
            if (TranscodeController.getInstance().isActive()) {
                Log.i(TAG, "Video transcode complete");
                transcodeAudio_v2();
            }
        }, 1000L);
    }

    /**
     * After 500 ms this merges, writes metadata and marks COMPLETE. Any Throwable on that path
     * deletes the partly written target and marks ERROR. Temporary files are removed afterwards
     * only on non-debug builds.
     */
    private void onAudioTranscodeComplete() {
        Executor.runInBackgroundAsync(() -> {
            if (TranscodeController.getInstance().isActive()) {
                try {
                    mergeAudioWithVideo2(tmpVideoFile, tmpAudioFile, targetFile);
                    setMetadata(targetFile);
                    setTranscodeStage(TranscodeController.TranscodeStage.COMPLETE);

                }catch (Throwable e){
                    FileUtils.deleteFile(targetFile);
                    setTranscodeStage(TranscodeController.TranscodeStage.ERROR);
                }finally {
                    if (!PackageUtils.isDebugVersion()) {
                        removeTmpFiles();
                    }
                }
            }
        }, 500L);
    }

    public void removeTmpFiles() {
        FileUtils.deleteFile(tmpVideoFile);
        FileUtils.deleteFile(tmpAudioFile);
    }

    public void setVideoResolution(VideoResolution videoResolution) {
        this.videoResolution = videoResolution;
    }

    public void setVideoAspectRatio(VideoAspectRatio videoAspectRatio) {
        this.videoAspectRatio = videoAspectRatio;
    }

    /**
     * release discards any previous composers and sets every file field to null, thumbnailFile
     * included, so setTargetFile and setThumbnailFile must be called after prepare and not before.
     */
    public void prepare() {
        setTranscodeStage(TranscodeController.TranscodeStage.PREPARE);
        release();
        videoComposer = new MediaComposer(factory, videoTranscodeProgressListener);
        //getAudioFormat() used for own AudioComposer class
        audioComposer = new AudioComposer(getAudioFormat(),audioTranscodeProgressListener);
    }

    private MediaFormat getAudioFormat(){
        // Yields 48 kHz stereo AAC-LC at 131,072 bps.
        int SAMPLE_RATE = 48000;

        MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", SAMPLE_RATE, 2);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1024);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        return audioFormat;
    }

    /**
     * Temporary files sit next to the target: for a target dir/out.mp4 they are dir/tmpv_out.mp4
     * and dir/tmpa_out.mp4. An IOException from a composer is only logged, so the run goes on
     * without a valid target.
     */
    public void setTargetFile(File file) {
        Executor.doIfExists(videoComposer, audioComposer, (videoComp, audioComp) -> {
            targetFile = file;
            tmpVideoFile = new File(file.getParentFile(), "tmpv_" + file.getName());
            tmpAudioFile = new File(file.getParentFile(), "tmpa_" + file.getName());
            try {
                videoComp.setTargetFile(tmpVideoFile);
                audioComp.setTargetFile(tmpAudioFile);
            } catch (IOException e) {
                Log.e(TAG, e);
            }
        });
    }

    public void setThumbnailFile(File file) {
        this.thumbnailFile = file;
    }

    /**
     * Two segments are built from the same duration. For example, startTime 2,000, duration 5,000
     * and videoDuration 10,000 give (2,000, 7,000) and (10,000, 15,000). The call uses
     * audioComposer directly, so prepare must have run first.
     */
    public void addAudioSource(Uri uri, long startTime, long duration, long videoDuration,
                               VolumeInterpolator interpolator) {
        AudioComposer.Segment segment = new AudioComposer.Segment(startTime, startTime + duration);
        AudioComposer.Segment segmentEnd = new AudioComposer.Segment(videoDuration, duration + videoDuration);
        audioComposer.addAudioSource(new AudioComposer.AudioSource(uri, segment,segmentEnd, interpolator));
    }

    /**
     * The input segment covers [start, start + duration) of the source. With an interpolator,
     * duration is replaced by calcSrcDuration(duration) before the output segment is built. Both
     * segments begin at start.
     */
    public void addVideoSource(Uri uri, long start, long duration,
                               SpeedInterpolator interpolator) throws IOException {
        MediaSource source = factory.createMediaSource(uri);
        source.selectTrack(MediaFormatType.VIDEO);
        source.setInputSegment(new Segment(start, start + duration));
        if (interpolator != null) {
            duration = interpolator.calcSrcDuration(duration);
            source.setTimeInterpolator(interpolator);
        }
        source.setOutputSegment(new Segment(start, start + duration));
        videoComposer.addMediaSource(source);
    }

    /**
     * Group times in milliseconds become microseconds. The effect takes the same output size and
     * the same aspect-ratio scale type as the encoder, so set the resolution and aspect ratio
     * before adding effects.
     */
    public void addShaderEffect(GlShaderGroup group) {
        long start = ConvertUtils.msToUs(group.getTimeStart());
        long end = ConvertUtils.msToUs(group.getTimeEnd());
        FileSegment segment = new FileSegment(start, end);

        Resolution videoSize = getVideoSize();
        GlShaderEffect effect = new GlShaderEffect(group);
        effect.setOutputResolution(videoSize);
        effect.setScaleType(videoAspectRatio.toScaleType());
        effect.setSegment(segment);

        videoComposer.addVideoEffect(effect);
    }

    private void configureVideoEncoder() {
        Resolution videoSize = getVideoSize();
        VideoFormatAndroid format = new VideoFormatAndroid("video/avc", videoSize.width(), videoSize.height());
        // A surface color format means the codec reads frames from an input Surface and not from
        // byte buffers, which suits GL shader effects drawing into it.
        format.setColorFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setVideoFrameRate(30);
        format.setVideoIFrameInterval(2);

        format.setVideoBitRate(format.calcVideoBitRate(DEF_MOTION_LEVEL));

        Log.i(TAG, "Set output video format: ", format);
        videoComposer.setTargetVideoFormat(format);
    }

    /**
     * The encoder format is fixed here, not in prepare, so resolution and aspect changes made
     * before start still apply. Only video starts here; audio starts from the video done callback.
     */
    public void start() {
        configureVideoEncoder();
        Executor.doIfExists(videoComposer, MediaComposer::start);
    }


    /**
     * targetFile must already be set, or building the muxer fails. No track is added for a null
     * audioFormat, and then no segment gets audio.
     */
    public void join(List<MediaSegment> segments, MediaFormat videoFormat, MediaFormat audioFormat) throws IOException {
        Log.i(TAG, "Start join");
        setTranscodeStage(TranscodeController.TranscodeStage.PREPARE);

        MediaFormat format = videoFormat;
        MediaMuxer muxer = new MediaMuxer(targetFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {

        // -1 marks the missing audio track, and it makes hasAudioProblem true for every segment.
        int videoTrack, audioTrack = -1;
        videoTrack = muxer.addTrack(format);
        if(ObjectUtils.isNotNull(audioFormat)) {
            audioTrack = muxer.addTrack(audioFormat);
        }
        muxer.start();


        // These hold the running output timestamp of each track. Each copyData call starts its
        // segment at the last timestamp written for that track.
        AtomicLong outputVideoPstNs = new AtomicLong();
        AtomicLong outputAudioPstNs = new AtomicLong();

        outputVideoPstNs.set(0);
        outputAudioPstNs.set(0);

        boolean hasAudioProblem = audioTrack < 0;

        Log.i(TAG, "Start join video");
        setTranscodeStage(TranscodeController.TranscodeStage.TRANSCODE_VIDEO);
        int counter = 0;
        for (MediaSegment segment : segments) {
            Log.i(TAG, "Start join: ", segment);
            MediaInfo mediaInfo = segment.getMediaInfo();
            AssetInfo assetInfo = new AssetInfo(mediaInfo.getUri());
            try {
                assetInfo.prepareVideo();

                // A segment with volume 0 adds no audio samples at all, so the audio clock falls
                // behind the video clock.
                boolean hasAudio = !hasAudioProblem && segment.getVolumeEffect().getVolume() > 0;
                if (hasAudio) {
                    assetInfo.prepareAudio();
                    // Lets audio catch up to video before the segment is copied. For example,
                    // after a muted 3 s segment the video clock is 3,000,000 µs and the audio
                    // clock is 0, so audio jumps to 3,000,000 and lines up with this segment's
                    // video.
                    if (outputVideoPstNs.get() > outputAudioPstNs.get()) {
                        outputAudioPstNs.set(outputVideoPstNs.get());
                    }
                }

                long startSrcUs = segment.getSourceStartUs();
                long durationUs = segment.getSourceDurationUs();

                MediaExtractor videoExtractor = assetInfo.getVideoTrackInfo().getMediaExtractor();
                if(ObjectUtils.isNotNull(videoExtractor)) {
                    copyData(videoExtractor, startSrcUs, durationUs, muxer, videoTrack, outputVideoPstNs);
                }
                if (hasAudio) {
                    MediaExtractor audioExtractor = assetInfo.getAudioTrackInfo().getMediaExtractor();
                    if(ObjectUtils.isNotNull(audioExtractor)) {
                        copyData(audioExtractor, startSrcUs, durationUs, muxer, audioTrack, outputAudioPstNs);
                    }
                }
            } finally {
                // Releases the asset's extractors even when copying throws.
                assetInfo.release();
            }

            counter++;
            // Progress counts segments, not duration: after 2 of 5 segments it is 0.4.
            float progress = counter / (float) segments.size();
            TranscodeController.sendTranscodeEvent(TranscodeController.TranscodeStage.TRANSCODE_VIDEO, progress);
        }

        muxer.stop();
        } finally {
        muxer.release();
        }

        // Unlike the two-step route, join marks completion with an event and does not set a stage.
        TranscodeController.sendTranscodeEvent(TranscodeController.TranscodeStage.TRANSCODE_VIDEO, 1f);
        Log.i(TAG, "Finish join");

        TranscodeController.sendTranscodeEvent(TranscodeController.TranscodeStage.COMPLETE);
    }

    public void stop() {
        Executor.doIfExists(videoComposer, MediaComposer::stop);
        Executor.doIfExists(audioComposer, AudioComposer::stop);
    }

    /**
     * Stops both composers before releasing them. Once the fields are null, only prepare makes
     * this instance usable again.
     */
    public void release() {
        stop();
        Executor.doIfExists(videoComposer, MediaComposer::release);
        Executor.doIfExists(audioComposer, AudioComposer::release);
        videoComposer = null;
        audioComposer = null;
        targetFile = null;
        tmpVideoFile = null;
        tmpAudioFile = null;
        thumbnailFile = null;
    }

    //Own AudioComposer class
    private void transcodeAudio_v2() {
        Log.i(TAG, "Start transcodeAudio");

        // Called only from onVideoTranscodeComplete, after setTargetFile gave the composer its
        // temporary audio file.
        audioComposer.start();

    }

    //Audio listener implementation using AudioComposer class
    private final IProgressListener audioTranscodeProgressListener = new IProgressListener() {

        @Override
        public void onTranscodingStart() {
            setTranscodeStage(TranscodeController.TranscodeStage.TRANSCODE_AUDIO);
        }

        @Override
        public void onTranscodingProgress(float progress) {
            // Forwards every progress value without the hundredth-step throttle the video listener
            // uses.
            TranscodeController.sendTranscodeEvent(TranscodeController.TranscodeStage.TRANSCODE_AUDIO, progress);
        }

        @Override
        public void onTranscodingDone() {
            Log.i(TAG, "Audio transcode complete");
            onAudioTranscodeComplete();
        }

        @Override
        public void onTranscodingPause() {
            Log.i(TAG, "Audio transcode pause");
        }

        @Override
        public void onTranscodingStop() {
            Log.i(TAG, "Audio transcode stop");
        }

        @Override
        public void onTranscodingError(Exception e) {
            // Unlike the video error path, this one keeps the temporary files.
            Log.e(TAG, e);
            setTranscodeStage(TranscodeController.TranscodeStage.ERROR);
        }
    };

    private final IProgressListener videoTranscodeProgressListener = new IProgressListener() {

        // Starts at -1 so the first progress callback is always passed on.
        private float lastProgress = -1;

        @Override
        public void onTranscodingStart() {
            Log.i(TAG, "Video transcode start");
            setTranscodeStage(TranscodeController.TranscodeStage.TRANSCODE_VIDEO);
        }

        @Override
        public void onTranscodingProgress(float progress) {
            // Rounds to hundredths, so 0.1234 becomes round(12.34) / 100 = 0.12. An event is sent
            // only when that rounded value changes, which caps it at about 101 events, but the
            // unrounded progress is what gets sent.
            float newProgress = Math.round(progress * 100) / 100.0f;
            if (newProgress != lastProgress) {
                lastProgress = newProgress;
                TranscodeController.sendTranscodeEvent(TranscodeController.TranscodeStage.TRANSCODE_VIDEO, progress);
            }
        }

        @Override
        public void onTranscodingDone() {
            onVideoTranscodeComplete();
        }

        @Override
        public void onTranscodingPause() {
            Log.i(TAG, "Video transcode pause");
        }

        @Override
        public void onTranscodingStop() {
            Log.i(TAG, "Video transcode stop");
            // The video temporary file is incomplete after a stop, so both temporary files are
            // deleted.
            removeTmpFiles();
        }

        @Override
        public void onTranscodingError(Exception e) {
            Log.e(TAG, e);
            setTranscodeStage(TranscodeController.TranscodeStage.ERROR);
            removeTmpFiles();
        }
    };


    public File getThumbnailFile() {
        return this.thumbnailFile;
    }

    /**
     * Loads the thumbnail, compresses it to JPEG at quality 80 and stores it in the file's iTunes
     * metadata. A missing or undecodable image is skipped silently. An IOException is only logged,
     * so the run still completes; other exceptions reach the Throwable handler, which deletes the
     * target.
     */
    private void setMetadata(File file) {
        Executor.doIfExists(getThumbnailFile(), thumbnail -> {
            try {
                Bitmap bitmap = ImageUtils.loadFromFile(thumbnailFile, null);

                if (bitmap == null) {
                    return;
                }
                Log.i(TAG, "Set thumbnail for: ", file);
                ByteArrayOutputStream jpegBytes = new ByteArrayOutputStream();
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpegBytes);

                    MetadataEditor editor = MetadataEditor.createFrom(file);

                    byte[] data = jpegBytes.toByteArray();
                    // 13 = JPEG image data type
                    MetaValue picture = MetaValue.createOther(13, data);
                    // 1668249202 = 'covr' (cover art) atom
                    editor.getItunesMeta().put(1668249202, picture);

                    editor.save(false);
                } finally {
                    IOUtils.close(jpegBytes);
                }
            } catch (IOException e) {
                Log.e(TAG, e);
            }
        });
    }

    //Muxes the temporary video and audio files into the output file.
    private static void mergeAudioWithVideo2(File inputVideoPath, File inputAudioPath, File outputVideoPath)
            throws IOException {
        // Muxes the temporary video and audio files into the output file. Merge progress jumps in
        // fixed steps: 0.2, 0.3, 0.7 and 0.9.
        Log.i(TAG, "Start mergeAudioWithVideo");

        setTranscodeStage(TranscodeController.TranscodeStage.MERGE);

        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
        videoExtractor.setDataSource(inputVideoPath.getPath());
        audioExtractor.setDataSource(inputAudioPath.getPath());


        Log.d(TAG, "Video Extractor Track Count ", videoExtractor.getTrackCount());
        Log.d(TAG, "Audio Extractor Track Count ", audioExtractor.getTrackCount());

        TranscodeController.sendTranscodeEvent(TranscodeController.TranscodeStage.MERGE, 0.2f);

        // Track 0 is taken from each temporary file. The track counts above are only logged, not
        // checked.
        MediaFormat videoFormat = videoExtractor.getTrackFormat(0);
        Log.d(TAG, "Video Format ", videoFormat);
        MediaFormat audioFormat = audioExtractor.getTrackFormat(0);
        Log.d(TAG, "Audio Format ", audioFormat);

        videoExtractor.selectTrack(0);
        audioExtractor.selectTrack(0);

        // Created only after both data sources open, so the muxer can still be null in the finally
        // block.
        muxer = new MediaMuxer(outputVideoPath.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int videoTrack = muxer.addTrack(videoFormat);
        int audioTrack = muxer.addTrack(audioFormat);
        TranscodeController.sendTranscodeEvent(TranscodeController.TranscodeStage.MERGE, 0.3f);

        muxer.start();

        AtomicLong outputVideoPstNs = new AtomicLong();
        AtomicLong outputAudioPstNs = new AtomicLong();

        outputVideoPstNs.set(0);
        outputAudioPstNs.set(0);

        // copy video
        copyData(videoExtractor, 0, -1, muxer, videoTrack, outputVideoPstNs);
        TranscodeController.sendTranscodeEvent(TranscodeController.TranscodeStage.MERGE, 0.7f);

        outputVideoPstNs.set(0);
        copyData(audioExtractor, 0, -1, muxer, audioTrack, outputAudioPstNs);

        muxer.stop();
        } finally {
            if (muxer != null) {
                muxer.release();
            }
            videoExtractor.release();
            audioExtractor.release();
        }

        TranscodeController.sendTranscodeEvent(TranscodeController.TranscodeStage.MERGE, 0.9f);

        Log.i(TAG, "Finish mergeAudioWithVideo");
    }

    /**
     * Copies compressed samples unchanged from the extractor to the muxer track. Output time is
     * the source time minus startSrcUs plus the value outputPSTus held on entry. For example, with
     * startSrcUs 5,000,000 and an entry value of 3,000,000, a sample at 5,040,000 is written at
     * 3,040,000. The copy stops at end of input, when advance fails, or after writing the first
     * sample at or past durationUs.
     */
    private static void copyData(MediaExtractor extractor, long startSrcUs, long durationUs, MediaMuxer muxer, int trackIndex, AtomicLong outputPSTus) {
        boolean complete = false;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // One 2 MiB buffer is reused for every sample.
        ByteBuffer buffer = ByteBuffer.allocate(2 * 1024 * 1024);
        // Seeks only when the extractor is not already at the start. SEEK_TO_PREVIOUS_SYNC lands
        // on the sync sample at or before startSrcUs + 10, so copying begins on a sync frame.
        if (extractor.getSampleTime() != startSrcUs) {
            extractor.seekTo(startSrcUs + 10, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }

        // Read once, so every sample of this call is shifted by the same offset.
        long startOffsetUs = outputPSTus.get();
        while (!complete) {
            info.offset = 0;
            info.size = extractor.readSampleData(buffer, 0);
            if (info.size >= 0) {
                try {
                    long timeUs = extractor.getSampleTime() - startSrcUs;
                    if (durationUs > 0 && timeUs >= durationUs) {
                        complete = true;
                    }
                    timeUs += startOffsetUs;
                    info.presentationTimeUs = timeUs;
                    info.flags = extractor.getSampleFlags();
                    muxer.writeSampleData(trackIndex, buffer, info);
                    // Records the last written time, which the next segment's call on this track
                    // uses as its starting offset.
                    outputPSTus.set(timeUs);
                } catch (Exception e) {
                    Log.e(TAG, e);
                    // Any muxer failure is rethrown unchecked, which aborts the whole join or
                    // merge.
                    throw new IllegalStateException(e);
                }
                complete = !extractor.advance() || complete;
            } else {
                complete = true;
                Log.d(TAG, "Input EOS.");
            }
        }
    }
}
