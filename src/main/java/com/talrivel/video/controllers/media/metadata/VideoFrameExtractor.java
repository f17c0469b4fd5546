/*
 * execute runs the job on the background executor; extract opens the source, picks the first video
 * track, seeks to the key frame at or before the target and feeds the decoder until a frame at or
 * past the target, or the last frame, comes out; toBitmap converts that image. extract is
 * synchronized, so requests on one instance wait for each other, and the volatile scaleFactor is
 * read at each conversion. Each execute call ends in one callback, on the executor's thread.
 */
package com.talrivel.video.controllers.media.metadata;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;

import com.talrivel.video.core.MediaInfo;
import com.utils.Log;
import com.utils.PackageUtils;
import com.utils.UriUtils;
import com.utils.executor.Executor;

import java.nio.ByteBuffer;

/**
 * Decodes one video frame with MediaExtractor and a MediaCodec decoder (YUV output, converted to a Bitmap scaled by the
 * scale factor and turned by the track's rotation). Requests of one extractor run one after another in the
 * background; a source or decoder that fails reports onFail.
 */
public class VideoFrameExtractor {
    private static final String TAG = Log.getTag(VideoFrameExtractor.class);

    private static final long TIMEOUT_US = 10_000L;
    /**
     * Wall-clock budget for one extraction; the decode loop gives up and returns null after 5 s.
     */
    private static final long MAX_DECODE_MS = 5_000L;
    private static final String KEY_ROTATION = "rotation-degrees";

    private final MediaInfo mediaInfo;
    private volatile float scaleFactor = 1f;

    public VideoFrameExtractor(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    /**
     * Decodes the first frame at or after positionUs (the last frame when the video ends before it).
     */
    public void execute(long positionUs, IOnFrameAvailable callback) {
        Executor.runInBackgroundAsync(() -> {
            long[] framePositionUs = new long[1];
            Bitmap frame = null;
            // Any exception, including one from the cleanup in extract, is logged and turned into
            // onFail, so the caller still gets a callback.
            try {
                frame = extract(positionUs, framePositionUs);
            } catch (Throwable e) {
                Log.w(TAG, "Frame extraction failed: ", mediaInfo.getUri(), " ", e);
            }
            if (frame != null) {
                callback.onFrameAvailable(framePositionUs[0], frame);
            } else {
                callback.onFail();
            }
        });
    }

    private synchronized Bitmap extract(long positionUs, long[] framePositionUs) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            if (UriUtils.isFile(mediaInfo.getUri())) {
                extractor.setDataSource(mediaInfo.getUri().getPath());
            } else {
                extractor.setDataSource(PackageUtils.getAppContext(), mediaInfo.getUri(), null);
            }
            MediaFormat format = null;
            // Takes the first track whose MIME starts with video/; with none, null is returned and
            // the caller gets onFail.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    format = trackFormat;
                    break;
                }
            }
            if (format == null) {
                return null;
            }
            int rotation = format.containsKey(KEY_ROTATION) ? format.getInteger(KEY_ROTATION) : 0;
            // Decoding must start at a sync frame, so this lands at or before positionUs and the
            // frames in between are decoded and skipped below; with sync frames every 1 s and a
            // target of 2.5 s, decoding starts at 2.0 s.
            extractor.seekTo(positionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            // Flexible YUV 4:2:0 output makes getOutputImage yield the three planes toBitmap
            // reads; the null surface keeps frames in buffers that can be read as Images.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            decoder.configure(format, null, null, 0);
            decoder.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            Bitmap lastFrame = null;
            long lastFramePositionUs = 0;
            long deadline = SystemClock.uptimeMillis() + MAX_DECODE_MS;
            while (SystemClock.uptimeMillis() < deadline) {
                if (!inputDone) {
                    int inputIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inputIndex >= 0) {
                        ByteBuffer input = decoder.getInputBuffer(inputIndex);
                        int size = extractor.readSampleData(input, 0);
                        // A negative size means no samples are left; the end-of-stream flag makes
                        // the decoder flush the frames it still holds.
                        if (size < 0) {
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outputIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outputIndex >= 0) {
                    boolean last = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // At 30 fps with positionUs 2,500,000, the frame at 2,466,667 is skipped and
                    // the one at 2,500,000 is returned; the end-of-stream buffer is taken too if
                    // it carries data.
                    if (info.size > 0 && (info.presentationTimeUs >= positionUs || last)) {
                        Bitmap frame = null;
                        try (Image image = decoder.getOutputImage(outputIndex)) {
                            if (image != null) {
                                frame = toBitmap(image, scaleFactor, rotation);
                                framePositionUs[0] = info.presentationTimeUs;
                            }
                        }
                        decoder.releaseOutputBuffer(outputIndex, false);
                        return frame;
                    }
                    // Only a frame decoded after the last sample was read can be the last frame,
                    // so earlier frames are released unconverted.
                    if (info.size > 0 && extractor.getSampleTime() < 0) {
                        try (Image image = decoder.getOutputImage(outputIndex)) {
                            if (image != null) {
                                // Overwritten by each later such frame, so it ends as the newest
                                // one decoded.
                                lastFrame = toBitmap(image, scaleFactor, rotation);
                                lastFramePositionUs = info.presentationTimeUs;
                            }
                        }
                    }
                    decoder.releaseOutputBuffer(outputIndex, false);
                    // The end-of-stream buffer had no data; the newest kept frame is returned, and
                    // null here leads to onFail.
                    if (last) {
                        framePositionUs[0] = lastFramePositionUs;
                        return lastFrame;
                    }
                }
            }
            Log.w(TAG, "Frame decoding timed out: ", mediaInfo.getUri());
            return null;
        } finally {
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (Throwable ignored) {
                    // Not started.
                }
                // The decoder and extractor are released on every exit, including the early null
                // return and exceptions.
                decoder.release();
            }
            extractor.release();
        }
    }

    /**
     * Converts a YUV 4:2:0 image to ARGB, sampling it down by scale (nearest pixel), then turns it by rotation degrees.
     */
    private static Bitmap toBitmap(Image image, float scale, int rotation) {
        Rect crop = image.getCropRect();
        // A 1920x1080 crop at scale 0.25 gives 480x270; Math.max keeps a very small scale from
        // giving a zero size.
        int width = Math.max(1, Math.round(crop.width() * scale));
        int height = Math.max(1, Math.round(crop.height() * scale));
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();

        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Nearest source row for the output row, offset by the crop; min keeps it inside the
            // crop, so y 269 at scale 0.25 reads row 1076 past crop.top.
            int srcY = crop.top + Math.min(crop.height() - 1, (int) (y / scale));
            for (int x = 0; x < width; x++) {
                int srcX = crop.left + Math.min(crop.width() - 1, (int) (x / scale));
                int luma = yBuffer.get(srcY * yRowStride + srcX * yPixelStride) & 0xff;
                // Chroma is stored at half resolution both ways, so one U/V sample covers 2x2 luma
                // pixels; the pixel stride handles both planar (1) and interleaved (2) chroma
                // layouts.
                int uvIndex = (srcY / 2) * uvRowStride + (srcX / 2) * uvPixelStride;
                int u = (uBuffer.get(uvIndex) & 0xff) - 128;
                int v = (vBuffer.get(uvIndex) & 0xff) - 128;
                int c = luma - 16;
                // Fixed-point integer math: >>8 divides by 256 and +128 rounds; luma 235 with u
                // and v at 0 gives c 219 and (298*219+128)>>8 = 255, white.
                int r = clamp((298 * c + 409 * v + 128) >> 8);
                int g = clamp((298 * c - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * c + 516 * u + 128) >> 8);
                pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // Makes a rotated, filtered copy; for 90 or 270 degrees the width and height swap, so
            // 480x270 becomes 270x480.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }
        return bitmap;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }

    /**
     * Receives the result of one execute call: a frame with its presentation time, or onFail when
     * none could be decoded.
     */
    public interface IOnFrameAvailable {
        void onFrameAvailable(long framePositionUs, Bitmap frame);

        void onFail();
    }
}
