/*
 * Decodes the first audio track of a Uri with MediaCodec in asynchronous mode into a time-sorted
 * map of PCM frames, then offers analysis and editing over those frames. decode starts the codec,
 * whose callbacks feed compressed samples from the MediaExtractor through InputTask and store
 * decoded output through OutputTask, while the calling thread polls shared flags until end of
 * stream, a stop request or a release, and then releases the decoder. The frame map is shared by
 * the decode callbacks, waveform and beat analysis, mixing_v2 (which resamples another instance's
 * frames into this one) and encode_v2 (which writes a range to AAC in an MP4 container). Shared
 * instances per Uri come from a static ValueCache that releases entries it removes.
 */
package com.utils.audio;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.utils.ArrayUtils;
import com.utils.ClassUtils;
import com.utils.ConvertUtils;
import com.utils.EffectInterpolator;
import com.utils.FileUtils;
import com.utils.IOUtils;
import com.utils.Log;
import com.utils.PackageUtils;
import com.utils.ToStringBuilder;
import com.utils.UriUtils;
import com.utils.audio.resample.Resamler;
import com.utils.executor.Executor;
import com.utils.executor.SuspendValue;
import com.utils.executor.ValueCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class SoundFile {

	/**
	 * Looks the Uri up in the static cache, which is given SoundFile::new as its factory.
	 */
	public static SoundFile getInstance(Uri uri) {
		return sSoundFilesCache.get(uri);
	}

	public enum ProgressType {DECODE, ENCODE}

	public interface ProgressListener {
		/**
		 * pts is the sample time just queued and endPts is the file duration in microseconds, as
		 * sendProgressEvent passes them.
		 */
		void onProgress(SoundFile file, ProgressType type, long pts, long endPts);
		void onSuccess(SoundFile file, ProgressType type);
		void onFail(SoundFile file, ProgressType type, Throwable e);
	}

	private static final String TAG = Log.getTag(SoundFile.class);

	/**
	 * Removed entries are released, which stops their codec and clears their frames, so a caller
	 * still holding a removed instance sees an empty frame map.
	 */
	private static final ValueCache<Uri, SoundFile> sSoundFilesCache = new ValueCache<Uri, SoundFile>(4, SoundFile::new)
			.onRemove((pair, soundFile) -> soundFile.release());

	/**
	 * Progress events are throttled to one per more than 2,000,000 us of advance in sample time.
	 */
	private static final long SEND_PTS_DELTA = ConvertUtils.secToUs(2);
	private DecodeInfoListener decodeInfoListener;

	/**
	 * Frames are keyed by presentation time in microseconds so that subMap and floorKey can select
	 * time ranges; the frame getters and putDecodedBytes lock on this map.
	 */
	private static class DecodedFrames extends TreeMap<Long, AudioFrameInfo> {
		DecodedFrames() {
			super(Long::compareTo);
		}
	}
	private DecodedFrames decodedFrames = new DecodedFrames();
	/**
	 * Guards start and release of the codec and also serves as their lock object.
	 */
	private final AtomicBoolean isDecoderStarted = new AtomicBoolean(false);
	/**
	 * Set by release and by codec errors; it ends the wait loop in decode and makes pending input
	 * and output tasks do nothing.
	 */
	private final AtomicBoolean isStopRequested = new AtomicBoolean(false);
	/**
	 * Set when the codec emits its end-of-stream output buffer, which lets the blocking decode
	 * return.
	 */
	private final AtomicBoolean outputEOF = new AtomicBoolean(false);

	private Uri uri;

	private ProgressListener progressListener;
	/**
	 * Reset to 0 on every decoder start, so the first event of a run fires once pts passes 2
	 * seconds.
	 */
	private long lastSendPts = 0;

	/**
	 * File Uris are opened by path and other Uris through the app context; an IOException is
	 * logged and yields a null extractor, which then leaves the format and decoder null too.
	 */
	private final SuspendValue<MediaExtractor> extractor = new SuspendValue<>(() ->
			Executor.getIfExists(getInputFile(),file -> {
				MediaExtractor extractor;
				try {
					extractor = new MediaExtractor();
					if (UriUtils.isFile(file)) {
						extractor.setDataSource(file.getPath());
					} else {
						extractor.setDataSource(PackageUtils.getAppContext(), file, null);
					}
				} catch (IOException e) {
					Log.e(TAG, e);
					extractor = null;
				}
				return extractor;
			}));
	/**
	 * Reading the format also selects the first audio track on the extractor, so later
	 * readSampleData calls return only that track.
	 */
	private final SuspendValue<MediaFormat> audioFormat = new SuspendValue<>(() ->
			Executor.getIfExists(getExtractor(), SoundFile::getAudioFormat));
	/**
	 * The decoder is created from the MIME type of the selected track's format.
	 */
	private final SuspendValue<MediaCodec> decoder = new SuspendValue<>(() ->
			Executor.getIfExists(getMimeType(), mime -> Executor.getSafe(() -> MediaCodec.createDecoderByType(mime))));

	private Resamler resamler;

	/**
	 * A fresh array is built on each call, so callers cannot change the list that isFileSupported
	 * uses.
	 */
	public static String[] getSupportedExtensions() {
		return new String[] {"mp3", "wav", "3gpp", "3gp", "amr", "aac", "m4a", "ogg"};
	}

	public static boolean isFileSupported(File file) {
		String ext = FileUtils.getExtension(file);
		return ArrayUtils.contains(getSupportedExtensions(), ext);
	}

	/**
	 * The extension check runs before the existence check, so a missing file with an unsupported
	 * extension gives the generic IOException rather than FileNotFoundException.
	 */
	private static void checkFile(File file) throws IOException {
		if (!isFileSupported(file)) {
			throw new IOException("Unsupported file type");
		}
		if (!FileUtils.isFileExists(file)) {
			throw new FileNotFoundException();
		}
	}

	/**
	 * Leaves uri null, so the extractor supplier has no input to open until a format is supplied
	 * through setAudioFormat.
	 */
	public SoundFile() {
	}

	public SoundFile(Uri uri) {
		this.uri = uri;
	}

	/**
	 * One Resamler is kept per instance; its source side is set from this file's format only when
	 * it is first created, and initialize runs only on creation or when the target rate or channel
	 * count changes. For example, calls with (44100, 2) and then (44100, 2) reinitialize once, and
	 * a later (48000, 2) reinitializes again.
	 */
	public Resamler getResampler(int sampleRate, int numChannels) {
		boolean needReinit = false;
		if (resamler == null) {
			needReinit = true;
			resamler = new Resamler();
			resamler.setFastProfile(true);
			resamler.setSrcChannels(getChannels());
			resamler.setSrcSamplingRate(getSampleRate());
		}
		if (resamler.getDstSamplingRate() != sampleRate) {
			needReinit = true;
			resamler.setDstSamplingRate(sampleRate);
		}
		if (resamler.getDstChannels() != numChannels) {
			needReinit = true;
			resamler.setDstChannels(numChannels);
		}
		if (needReinit) {
			resamler.initialize();
		}
		return resamler;
	}

	//Get the format of the first audio track and select that track
	private static MediaFormat getAudioFormat(MediaExtractor extractor) {
		MediaFormat f = null;
		int trackCount = extractor.getTrackCount();
		for (int t = 0; t < trackCount; ++t) {
			f = extractor.getTrackFormat(t);
			String mime = f.getString(MediaFormat.KEY_MIME);
			if (mime.startsWith("audio/")) {
				extractor.selectTrack(t);
				break;
			} else {
				f = null;
			}
		}
		return f;
	}

	private void sendProgressEvent(ProgressType progressType, long pts) {
		// Example: with lastSendPts 0, pts 2,500,000 sends an event and stores 2,500,000; a
		// following pts of 4,000,000 is only 1,500,000 ahead and is dropped.
		if (pts - lastSendPts > SEND_PTS_DELTA) {
			lastSendPts = pts;
			Executor.doIfExists(progressListener, l-> l.onProgress(this, progressType, pts, getDurationUs()));
		}
	}

	public MediaFormat getAudioFormat() {
		return audioFormat.get();
	}

	/**
	 * A format set here replaces the detected one for every getter below and for the codec
	 * configuration in startDecoder.
	 */
	public void setAudioFormat(MediaFormat audioFormat) {
		this.audioFormat.set(audioFormat);
	}

	public Uri getInputFile() {
		return uri;
	}

	/**
	 * This and the following format getters fall back to 0 (or null for the MIME type) when no
	 * audio format is available.
	 */
	public int getSampleRate() {
		return Executor.getIfExists(
				getAudioFormat(),
				audioFormat-> audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), 0);
	}

	public int getChannels() {
		return Executor.getIfExists(
				getAudioFormat(),
				audioFormat->audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT), 0);
	}

	public long getDurationUs() {
		return Executor.getIfExists(
				getAudioFormat(),
				audioFormat-> audioFormat.getLong(MediaFormat.KEY_DURATION), (long)0);
	}

	public int getBitRate() {
		return Executor.getIfExists(
				getAudioFormat(),
				audioFormat->audioFormat.getInteger(MediaFormat.KEY_BIT_RATE), 0);
	}

	/**
	 * Example: a 10 s file at 44100 Hz gives 441000 samples / 1024 = 430.66, and adding 0.5 before
	 * truncation rounds to 431.
	 */
	public int getEstimatedNumFrames() {
		return (int)(ConvertUtils.usToSec(getDurationUs()) * getSampleRate()
				/ getSamplesPerFrame() + 0.5f);
	}

	/**
	 * Copies the values under the lock so callers get a snapshot that later decoding cannot
	 * change.
	 */
	public List<AudioFrameInfo> getDecodedFrames() {
		synchronized (decodedFrames) {
			return new ArrayList<>(decodedFrames.values());
		}
	}

	/**
	 * subMap includes startPts and excludes endPts.
	 */
	public List<AudioFrameInfo> getDecodedFrames(long startPts, long endPts) {
		synchronized (decodedFrames) {
			return new ArrayList<>(decodedFrames.subMap(startPts, endPts).values());
		}
	}

	public boolean hasDecodedFrames() {
		synchronized (decodedFrames) {
			return !decodedFrames.isEmpty();
		}
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	public String getMimeType() {
		return Executor.getIfExists(
				getAudioFormat(),
				audioFormat->audioFormat.getString(MediaFormat.KEY_MIME));
	}

	/**
	 * A frame arriving with an existing pts replaces the stored one.
	 */
	private void putDecodedBytes(Long pts, byte[] data) {
		AudioFrameInfo audioFrameInfo = new AudioFrameInfo(pts, data);
		synchronized (decodedFrames) {
			decodedFrames.put(pts, audioFrameInfo);
		}
	}

	private MediaExtractor getExtractor() {
		return extractor.get();
	}

	private MediaCodec getDecoder() {
		return decoder.get();
	}

	public void releaseExtractor() {
		extractor.reset(MediaExtractor::release);
	}

	/**
	 * Only the call that flips the flag from true to false stops and releases the codec, so
	 * repeated calls are no-ops; it also clears outputEOF and the range listener for the next
	 * start.
	 */
	public void releaseDecoder() {
		synchronized (isDecoderStarted) {
			if (isDecoderStarted.compareAndSet(true, false)) {
				decoder.reset(mediaCodec -> {
					mediaCodec.stop();
					mediaCodec.release();
				});
				outputEOF.set(false);
				decodeInfoListener = null;
			}
		}
	}

	public boolean isDecoderStarted() {
		return isDecoderStarted.get();
	}

	/**
	 * The stop flag is set before the codec is released so callback tasks that run meanwhile skip
	 * their buffer work.
	 */
	public void release() {
		Log.i(TAG, "Release: ", this);
		isStopRequested.set(true);
		releaseExtractor();
		releaseDecoder();
		decodedFrames.clear();
		progressListener = null;
	}

	private void onDecodeComplete() {
		//Do some post-processing actions if necessary
	}

	private void checkInputAudioFormat() throws AudioDecodeException {
		if (getAudioFormat() == null) {
			throw new AudioDecodeException("No audio track found in " + getInputFile());
		}
	}

	/**
	 * Only the call that flips the flag from false to true configures the codec. A call made while
	 * the decoder runs keeps the earlier listener and range. On failure the decoder is released
	 * and an AudioDecodeException is thrown.
	 */
	private void startDecoder(DecodeInfoListener decodeInfoListener) throws AudioDecodeException {
		// The decoder is fetched before taking the lock, so a missing codec throws without
		// touching any flag.
		MediaCodec decoder = getDecoder();
		if (decoder == null) {
			throw new AudioDecodeException("No audio codec found for " + getInputFile());
		}
		synchronized (isDecoderStarted) {
			if (isDecoderStarted.compareAndSet(false, true)) {
				this.decodeInfoListener = decodeInfoListener;
				lastSendPts = 0;
				outputEOF.set(false);
				isStopRequested.set(false);
				try {
					// From API 23 the callbacks are posted to the background handler; on older
					// levels setCallback takes no handler argument.
					if (Build.VERSION.SDK_INT >= 23) {
						decoder.setCallback(
								new MediaCallback(),
								Executor.getBackgroundHandler());
					} else {
						decoder.setCallback(new MediaCallback());
					}
					// Null surface and crypto with flags 0 configure the codec as a decoder that
					// writes PCM into its own output buffers.
					decoder.configure(
							getAudioFormat(),
							null,
							null,
							0); //Use 0 for decoded data
					decoder.start();
				} catch (Throwable e) {
					Log.e(TAG, e);
					releaseDecoder();
					throw new AudioDecodeException("Failed to start decoder for " + getInputFile());
				}
			}
		}
	}

	/**
	 * The fixed frame size drives frame duration, mix chunk size and frame estimates; at 44100 Hz
	 * one frame spans 1024 / 44100 s, about 23,220 us.
	 */
	public int getSamplesPerFrame() {
		return 1024;
	}

	public void decode() throws AudioDecodeException {
		decode(0, getDurationUs());
	}


	/**
	 * Blocks the calling thread. endPts limits how far InputTask feeds the codec, and startPts is
	 * used for the seek in onOutputFormatChanged. If a decode is already running, startDecoder
	 * changes nothing and this call waits on that run and then releases the decoder.
	 */
	public void decode(final long startPts, final long endPts) throws AudioDecodeException {
		checkInputAudioFormat();
		Log.i(TAG, "Start decoder: [", startPts, " - ", endPts, "] ", this);
		startDecoder(new DecodeInfoListener() {
			@Override
			public long getStartPts() {
				return startPts;
			}

			@Override
			public long getEndPts() {
				return endPts;
			}
		});
		// The loop also ends when another thread releases the decoder, since that clears
		// isDecoderStarted.
		while (isDecoderStarted.get() && !isStopRequested.get() && !outputEOF.get()) {
			//Wait until decoding ends or is stopped
			SystemClock.sleep(100);
		}
		releaseDecoder();
	}

	/**
	 * Runs decode on a background thread and replaces the shared progress listener. onSuccess is
	 * skipped when a stop was requested, so a codec error, which already reported onFail and set
	 * the stop flag, does not also report success.
	 */
	public void decode(final long startPts, final long endPts, final ProgressListener progressListener) {
		Executor.runInBackgroundAsync(() -> {
				this.progressListener = progressListener;
				Executor.trace(TAG, "decodeFile", () -> {
					try {
						this.decode(startPts, endPts);
						if (!isStopRequested.get()) {
							Executor.doIfExists(progressListener, l -> l.onSuccess(this, ProgressType.DECODE));
						}
					} catch (AudioDecodeException e) {
						Log.e(TAG, e);
						Executor.doIfExists(progressListener, l -> l.onFail(this, ProgressType.DECODE, e));
					}
				});
			});
	}

	/**
	 * Fills one codec input buffer with the next compressed sample from the extractor.
	 */
	private class InputTask implements Runnable {
		MediaCodec codec;
		int index;

		InputTask(MediaCodec codec, int index) {
			this.codec = codec;
			this.index = index;
		}

		@Override
		public void run() {
			if (!isStopRequested.get() && isDecoderStarted.get()) {
				ByteBuffer inputBuffer = codec.getInputBuffer(index);
				if (inputBuffer != null) {
					MediaExtractor extractor = getExtractor();
					// An endPts of 0 means no end limit, because the end check below requires
					// endPts > 0.
					long endPts = Executor.getIfExists(
							decodeInfoListener,
							DecodeInfoListener::getEndPts, 0L);
					long sampleTime = -1;
					int chunkSize = extractor.readSampleData(inputBuffer, 0);
					int flags = 0;
					if (chunkSize >= 0) {
						sampleTime = extractor.getSampleTime();
						// The sample just read is still queued, but it carries the end-of-stream
						// flag when it is the last one or has reached endPts; for example, with
						// endPts 5,000,000 a sample at 5,010,000 is queued as the final buffer.
						if (!extractor.advance() || endPts > 0L && sampleTime >= endPts) {
							//End of track
							flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
						}
					} else {
						//End of track
						chunkSize = 0;
						// With no sample left, an empty buffer with sample time -1 closes the
						// stream; -1 never passes the progress threshold, so no event is sent for
						// it.
						flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
					}
					codec.queueInputBuffer(index, 0, chunkSize, sampleTime, flags);
					sendProgressEvent(ProgressType.DECODE, sampleTime);
				}
			}
			// Drops the codec reference once the buffer is handled.
			codec = null;
		}
	}

	private class OutputTask implements Runnable {

		MediaCodec codec;
		int index;
		MediaCodec.BufferInfo info;

		OutputTask(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
			this.codec = codec;
			this.info = info;
			this.index = index;
		}

		long getOutputPts() {
			return info.presentationTimeUs;
		}

		@Override
		public void run() {
			if (!isStopRequested.get() && isDecoderStarted.get()) {
				// The bytes are copied out before releaseOutputBuffer because the codec reuses the
				// buffer after it is released.
				ByteBuffer outputBuffer = codec.getOutputBuffer(index);
				if (outputBuffer != null) {
					byte[] output = new byte[info.size];
					outputBuffer.get(output, 0, info.size);
					codec.releaseOutputBuffer(index, false);
					//Store the decoded frame
					putDecodedBytes(info.presentationTimeUs, output);
				}
				// End of stream is checked even when no buffer was returned, so the waiting decode
				// still sees outputEOF.
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					onDecodeComplete();
					outputEOF.set(true);
				}
			}
			codec = null;
			info = null;
		}
	}

	private class MediaCallback extends MediaCodec.Callback {
		@Override
		public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {
			// Tasks run directly on the callback thread, so input and output handling happen in
			// the order the codec delivers callbacks.
			new InputTask(mediaCodec, i).run();
		}

		@Override
		public void onOutputBufferAvailable(MediaCodec mediaCodec, int i, MediaCodec.BufferInfo info) {
			new OutputTask(mediaCodec, i, info).run();
		}

		@Override
		public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
			// Setting the stop flag ends the wait loop in decode, which then releases the decoder.
			Log.e(TAG, e);
			isStopRequested.set(true);
			Executor.doIfExists(progressListener, l -> l.onFail(SoundFile.this, ProgressType.DECODE, e));
		}

		@Override
		public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
			// Once the output format is known, the extractor seeks to the sync sample at or before
			// startPts, so input read after this point starts near the requested range.
			Executor.doIfExists(decodeInfoListener, getExtractor(), (l,e)->{
				Log.i(TAG, "Seek to: ", l.getStartPts());
				e.seekTo(l.getStartPts(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			});
		}
	}

	private interface DecodeInfoListener {
		long getStartPts();
		long getEndPts();
	}

	/**
	 * The sample count is truncated before multiplying by channels and 2 bytes; for example,
	 * 500,000 us at 44100 Hz stereo gives 22050 samples, or 88200 bytes.
	 */
	private int durationToBytes(long durationUs) {
		return (int)(ConvertUtils.usToSec(durationUs) * getSampleRate()) * getChannels() * 2 /*"2" is for 16-bit samples*/;
	}

	/**
	 * Duration of one 1024-sample frame in microseconds at this file's sample rate.
	 */
	private long getFrameDurationUs() {
		return ConvertUtils.secToUs((float)getSamplesPerFrame() / getSampleRate());
	}

	/**
	 * Encodes the decoded frames in [srcStartPts, srcEndPts) to AAC LC in an MP4 file, alternating
	 * between feeding input and draining output with 100 us timeouts. The muxer starts when the
	 * encoder reports its output format. An IOException gives false; other exceptions propagate
	 * after the finally block releases the codec and muxer.
	 */
	public boolean encode_v2(File outFile, long srcStartPts, long srcEndPts) {
		MediaMuxer muxer = null;
		MediaCodec codec = null;
		try {
			muxer = new MediaMuxer(outFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			// Any channel count other than 1 is given the stereo channel mask.
			MediaFormat mediaFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", getSampleRate(), getChannels() == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
			mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, getSampleRate());
			mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, getChannels());
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, getBitRate());
			mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
			codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
			codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();

			// The iterator walks the live map view in pts order.
			Iterator<AudioFrameInfo> decodedFramesIt = decodedFrames.subMap(srcStartPts, srcEndPts).values().iterator();
			ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
			ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			boolean sawInputEOS = false, sawOutputEOS = false;
			int trackIndex = 0;

			while (!sawOutputEOS) {
				// Send data to input
				while (!sawInputEOS) {
					int inputBufferIndex = codec.dequeueInputBuffer(100);
					if (inputBufferIndex >= 0) {
						ByteBuffer inBuffer = codecInputBuffers[inputBufferIndex];
						inBuffer.clear();
						if (decodedFramesIt.hasNext()) {
							final AudioFrameInfo audioFrameInfo = decodedFramesIt.next();
							final long sampleTime = audioFrameInfo.getPresentationTime();
							// Each frame is normalized, rewound and copied whole into one input
							// buffer whose time is the frame's presentation time.
							ByteBuffer data = audioFrameInfo.normalize().getData();
							data.rewind();
							byte[] temp = new byte[data.remaining()];
							data.get(temp, 0, temp.length);
							inBuffer.put(temp, 0, temp.length);
							codec.queueInputBuffer(inputBufferIndex, 0, temp.length, sampleTime, 0);
						} else {
							// When the frames run out, an empty end-of-stream buffer tells the
							// encoder to flush.
							codec.queueInputBuffer(inputBufferIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							sawInputEOS = true;
						}
					} else {
						// With no free input buffer within 100 us, the loop moves on to draining
						// output.
						break;
					}
				}
				// Write data from output until data available
				while (!sawOutputEOS) {
					int outputBufferIndex = codec.dequeueOutputBuffer(info, 100);
					if (outputBufferIndex >= 0) {
						ByteBuffer outBuffer = codecOutputBuffers[outputBufferIndex];
						//Write output into muxer, skipping codec config data
						if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
							muxer.writeSampleData(trackIndex, outBuffer, info);
						}

						codec.releaseOutputBuffer(outputBufferIndex, false);
						if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							sawOutputEOS = true;
						}
					} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						MediaFormat outFormat = codec.getOutputFormat();
						Log.v(TAG, "Output format changed: ", outFormat);
						// The track must be added and the muxer started before the first
						// writeSampleData call.
						trackIndex = muxer.addTrack(outFormat);
						muxer.start();
					} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						codecOutputBuffers = codec.getOutputBuffers();
					} else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
						// No output ready, so control returns to feeding input.
						break;
					}
				}
			}
			muxer.stop();
			muxer.release();
			return true;
		} catch (IOException e) {
			Log.e(TAG, e);
			return false;
		} finally {
			if (codec != null) {
				try {
					codec.stop();
				} finally {
					codec.release();
				}
			}
			if (muxer != null) {
				muxer.release();
			}
		}
	}

	/**
	 * Concatenates the frames' byte streams in pts order; SequenceInputStream reads an
	 * Enumeration, which Vector provides.
	 */
	private static InputStream getInputStream(SortedMap<Long, AudioFrameInfo> frames) {
		Vector<InputStream> streams = new Vector<>(frames.size());
		for (AudioFrameInfo value : frames.values()) {
			streams.add(value.getInputStream());
		}
		return new SequenceInputStream(streams.elements());
	}

	/**
	 * Resamples src's PCM for [srcStartPts, srcEndPts) to this file's rate and channel count, then
	 * walks it in one-frame chunks starting at dstStartPts. Each chunk is mixed into the
	 * destination frame that covers its time or inserted as a new frame, with its volume taken
	 * from the interpolator at the elapsed seconds.
	 */
	public void mixing_v2(SoundFile src, long srcStartPts, long srcEndPts, long dstStartPts, long dstEndPts, EffectInterpolator effectInterpolator) throws IOException
	{
		final long srcDuration = srcEndPts - srcStartPts;
		ByteBuffer mixedBuffer = null;
		{
			DecodedFrames overlay = src.decodedFrames;
			if (overlay.isEmpty()) {
				Log.w(TAG, "No decoded frames for: ", src);
				return;
			}
			long frameDurationUs = src.getFrameDurationUs();
			// The range is widened by one frame on each side so that the frame containing
			// srcStartPts, whose key can be up to one frame earlier, is included.
			SortedMap<Long, AudioFrameInfo> overlayEntries = overlay.subMap(srcStartPts - frameDurationUs, srcEndPts + frameDurationUs);
			Long srcFirstPts = !overlayEntries.isEmpty() ? overlayEntries.firstKey() : null;
			if (srcFirstPts == null) {
				Log.e(TAG, "No decoded frames for: ", src, "; [", srcStartPts, " - ", srcEndPts, "]");
				if (PackageUtils.isDebugVersion()) {
					throw new IllegalStateException("No decoded frames for range");
				} else {
					return;
				}
			}
			//Concatenate the src frames into one input stream
			InputStream src_is = getInputStream(overlayEntries);
			try {
				// When the first frame starts after srcStartPts nothing is skipped, so the mixed
				// audio starts later in src than requested.
				if (srcFirstPts > srcStartPts) {
					Log.w(TAG, "srcFirstPts > srcStartPts: ", srcFirstPts, " > ", srcStartPts);
				} else {
					//Skip data before srcStartPts
					src_is.skip(src.durationToBytes(srcStartPts - srcFirstPts));
				}
				final long dstDuration = dstEndPts - dstStartPts;
				int numChannels = this.getChannels();
				Resamler resamler = src.getResampler(getSampleRate(), numChannels);
				// Initial capacity is the byte size of the destination duration in this file's
				// format.
				ByteArrayOutputStream resamleBuffer = new ByteArrayOutputStream(durationToBytes(dstDuration));
				try {
					// The third argument is the byte count of srcDuration in src's format, so the
					// amount of input is tied to the requested source length rather than to the
					// widened frame range.
					resamler.resample(src_is, resamleBuffer, src.durationToBytes(srcDuration));
					mixedBuffer = ByteBuffer.wrap(resamleBuffer.toByteArray());
					mixedBuffer.rewind();
				} finally {
					IOUtils.close(resamleBuffer);
				}
			} finally {
				IOUtils.close(src_is);
			}
		}
		long dstCurPts = dstStartPts;
		DecodedFrames dst = this.decodedFrames;
		long frameDurationUs = getFrameDurationUs();
		NavigableMap<Long, AudioFrameInfo> dstEntries = (NavigableMap<Long, AudioFrameInfo>) ClassUtils
				.cast(dst.subMap(dstStartPts - frameDurationUs, dstEndPts + frameDurationUs));
		AudioFrameInfo nextEntry;
		byte[] dstBytes;
		// One frame of 16-bit samples, for example 1024 * 2 * 2 = 4096 bytes for stereo; the last
		// chunk may be shorter.
		int chunkSize = getSamplesPerFrame() * getChannels() * 2 /*"2" is for 16-bit samples*/;
		while (mixedBuffer.hasRemaining()) {
			int size = Math.min(mixedBuffer.remaining(), chunkSize);
			dstBytes = new byte[size];
			mixedBuffer.get(dstBytes, 0, dstBytes.length);
			AudioFrameInfo mixedFrameInfo = new AudioFrameInfo(dstCurPts, dstBytes);
			if (effectInterpolator != null) {
				mixedFrameInfo.setVolume(effectInterpolator.getInterpolation(ConvertUtils.usToSec(dstCurPts - dstStartPts)));
			}
			nextEntry = null;
			// The floor of the chunk start plus half a frame picks the destination frame to mix
			// into; for example, with 23,220 us frames at keys 0 and 23,220, a chunk at 10,000
			// searches 21,610, finds key 0, and since 10,000 < 23,220 it mixes into that frame.
			long searchKey = dstCurPts + frameDurationUs /2;
			Long floorKey = dstEntries.floorKey(searchKey);
			if (floorKey != null) {
				nextEntry = dstEntries.get(floorKey);
			}
			if (nextEntry != null && dstCurPts < floorKey + frameDurationUs) {
				nextEntry.mixData(mixedFrameInfo);
			} else {
				//No overlapping dst frame: add the mixed frame as is
				dst.put(dstCurPts, mixedFrameInfo);
			}
			// The time advances by a full frame duration even when the final chunk is shorter.
			dstCurPts += frameDurationUs;
		}
	}

	/**
	 * The array holds the larger of the estimated and the actual frame count; slots with no
	 * decoded frame keep the baseline 0.1.
	 */
	public float[] getWaveForm() {
		List<AudioFrameInfo> audioFrames = getDecodedFrames();
		float[] gains = new float[Math.max(getEstimatedNumFrames(), audioFrames.size())];
		Arrays.fill(gains, 0.1f);
		int i = 0;
		for (AudioFrameInfo frame : audioFrames) {
			float amplifiedVal = frame.getFrameGain();
			gains[i++] = amplifiedVal;
		}
		return gains;
	}

	/**
	 * Sliding window over the most recent frames with a running power sum. The sum starts at 0.1,
	 * so an empty window reports 0.1 rather than 0 and later divisions by it stay finite.
	 */
	private static class PrevFrames extends ArrayDeque<AudioFrameInfo> {

		private float powerSum = 0.1f;
		private final int maxSize;

		PrevFrames(int size) {
			super(size);
			maxSize = size;
		}

		@Override
		public void addLast(AudioFrameInfo audioFrameInfo) {
			super.addLast(audioFrameInfo);
			powerSum += audioFrameInfo.getFramePower();
		}

		@Override
		public AudioFrameInfo pollFirst() {
			AudioFrameInfo audioFrameInfo = super.pollFirst();
			if (audioFrameInfo != null) {
				powerSum -= audioFrameInfo.getFramePower();
			}
			return audioFrameInfo;
		}

		/**
		 * Adds at the tail and drops the oldest frame once the window exceeds maxSize, keeping
		 * powerSum consistent through the overridden methods.
		 */
		public void put(AudioFrameInfo audioFrameInfo) {
			addLast(audioFrameInfo);
			if (size() > maxSize) {
				pollFirst();
			}
		}

		float getPowerAvg() {
			// The 0.1 offset stays in the sum, so frames with powers 2 and 4 average (0.1 + 6) / 2
			// = 3.05.
			return size() > 1 ? powerSum /size() : powerSum;
		}

		float getVariance() {
			int size = size();
			if (size <= 1) {
				return 0f;
			}
			float mean = getPowerAvg();
			float temp = 0.0f;
			for (AudioFrameInfo a : this) {
				temp += (a.getFramePower() - mean) * (a.getFramePower() - mean);
			}
			// Population variance of frame power around the offset average; 0 for one frame or
			// none.
			return temp / size;
		}

		float getDeviation() {
			return (float) Math.sqrt(getVariance());
		}

		/**
		 * Mean plus one standard deviation is the baseline that a frame's power is divided by.
		 */
		float getConstantPower() {
			return getPowerAvg() + getDeviation();
		}
	}

	/**
	 * Each frame's ratio is its power over the constant power of the up to 5 frames before it.
	 * Ratios are kept once set, so only frames still at 0 are computed. Example: five previous
	 * frames of power 1.0 give an average of 5.1 / 5 = 1.02, a deviation of 0.02 and a baseline of
	 * 1.04, so a frame of power 2.08 gets 2.0.
	 */
	private void updateFramesVariance() {
		PrevFrames prevFrames = new PrevFrames(5);
		List<AudioFrameInfo> audioFrames = getDecodedFrames();
		for (AudioFrameInfo audioFrameInfo : audioFrames) {
			if (audioFrameInfo.getVariance() == 0.0f) {
				audioFrameInfo.setVariance(audioFrameInfo.getFramePower() / prevFrames.getConstantPower());
			}
			prevFrames.put(audioFrameInfo);
		}
	}

	public long getFrameLengthPts() {
		// Duration of a single sample, about 22.7 us at 44100 Hz.
		return ConvertUtils.secToUs(1/(float)getSampleRate());
	}

	private void updateFramesVariance(long startPts, long endPts) {
		PrevFrames prevFrames = new PrevFrames(5);
		// Starting 5 frames early fills the window with the frames that precede startPts; those
		// earlier frames also get a ratio if theirs is still 0.
		List<AudioFrameInfo> audioFrames = getDecodedFrames(
				startPts
						- 5 * getFrameDurationUs(),
				endPts);
		for (AudioFrameInfo audioFrameInfo : audioFrames) {
			if (audioFrameInfo.getVariance() == 0.0f) {
				audioFrameInfo.setVariance(audioFrameInfo.getFramePower() / prevFrames.getConstantPower());
			}
			prevFrames.put(audioFrameInfo);
		}
	}

	/**
	 * Frames whose ratio exceeds allowedVariance, in pts order.
	 */
	public List<AudioFrameInfo> getBeatFrames(float allowedVariance) {
		updateFramesVariance();
		return ArrayUtils.filteredArray(getDecodedFrames(),
				audioFrameInfo -> audioFrameInfo.getVariance() > allowedVariance);
	}

	public List<AudioFrameInfo> getBeatFrames(long startPts, long endPts, float allowedVariance) {
		updateFramesVariance(startPts, endPts);
		return ArrayUtils.filteredArray(getDecodedFrames(startPts, endPts),
				audioFrameInfo -> audioFrameInfo.getVariance() > allowedVariance);
	}

	public Map<Integer, List<AudioFrameInfo>> getBeatFramesByLevel() {
		updateFramesVariance();
		// Level is the excess ratio in tenths, rounded; a ratio of 2.0 gives level 10 and a ratio
		// of 1.04 gives level 0.
		return ArrayUtils.groupBy(
				getDecodedFrames(),
				frame -> Math.round((frame.getVariance() - 1f) * 10f));
	}

	/**
	 * Same grouping over [startPts, endPts), after computing ratios with the warm-up window.
	 */
	public Map<Integer, List<AudioFrameInfo>> getBeatFramesByLevel(long startPts, long endPts) {
		updateFramesVariance(startPts, endPts);
		return ArrayUtils.groupBy(
				getDecodedFrames(startPts, endPts),
				frame -> Math.round((frame.getVariance() - 1f) * 10f));
	}

	public static class AudioDecodeException extends Exception {
		AudioDecodeException(String message) {
			super(message);
		}
	}

	@Override
	public String toString() {
		// Only the Uri is printed, which is what the decode and release log lines show.
		return ToStringBuilder.of(this)
				.add("uri", uri)
				.toString();
	}

}
