package com.talrivel.preview;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import com.utils.Log;
import com.utils.PackageUtils;
import com.utils.UriUtils;

import java.io.IOException;

/**
 * One track of a media file: its own MediaExtractor with the first track whose mime type starts
 * with the given prefix ("video/" or "audio/") selected. A file without such a track is still
 * prepared, but the track does not exist.
 */
public class MediaTrackInfo {
  private static final String TAG = Log.getTag(MediaTrackInfo.class);

  private MediaExtractor mediaExtractor;
  private MediaFormat mediaFormat;
  private int trackIndex = -1;
  private boolean prepared = false;

  MediaTrackInfo(Uri uri, String mimePrefix) {
    MediaExtractor extractor = new MediaExtractor();
    try {
      if (UriUtils.isFile(uri)) {
        extractor.setDataSource(uri.getPath());
      } else {
        extractor.setDataSource(PackageUtils.getAppContext(), uri, null);
      }
      for (int i = 0; i < extractor.getTrackCount(); i++) {
        MediaFormat format = extractor.getTrackFormat(i);
        String mime = AssetInfo.getMimeType(format);
        if (mime != null && mime.startsWith(mimePrefix)) {
          extractor.selectTrack(i);
          trackIndex = i;
          mediaFormat = format;
          break;
        }
      }
      prepared = true;
    } catch (IOException | RuntimeException e) {
      Log.e(TAG, "Open fail: ", uri, "; ", e);
    }
    // The extractor is kept only while it has a selected track.
    if (exists()) {
      mediaExtractor = extractor;
    } else {
      extractor.release();
    }
  }

  boolean isPrepared() {
    return prepared;
  }

  public boolean exists() {
    return trackIndex >= 0;
  }

  public MediaFormat getMediaFormat() {
    return mediaFormat;
  }

  public MediaExtractor getMediaExtractor() {
    return mediaExtractor;
  }

  /**
   * Returns the time of the sync sample the extractor lands on. SEEK_TO_PREVIOUS_SYNC looks
   * strictly before the given time, so calling it again with its own result steps back one sync
   * sample (until 0).
   */
  public long seekToKeyFrame(long us, int mode) {
    if (!exists()) {
      return us;
    }
    long seekUs = (mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC && us > 0) ? us - 1 : us;
    mediaExtractor.seekTo(seekUs, mode);
    return mediaExtractor.getSampleTime();
  }

  /**
   * A VideoDecoderInfo for a video track, an AudioDecoderInfo for an audio track; null without a
   * track or when no decoder can be created for its type.
   */
  public DecoderInfo createDecoder() {
    if (!exists()) {
      return null;
    }
    String mime = AssetInfo.getMimeType(mediaFormat);
    try {
      MediaCodec codec = MediaCodec.createDecoderByType(mime);
      return mime.startsWith("video/")
          ? new VideoDecoderInfo(codec, mediaFormat)
          : new AudioDecoderInfo(codec, mediaFormat);
    } catch (IOException | RuntimeException e) {
      Log.e(TAG, "Create decoder fail: ", mime, "; ", e);
      return null;
    }
  }

  /**
   * A streaming 16-bit PCM track with the sample rate and channel count of this track.
   */
  public AudioTrack createAudioTrack() {
    int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    int channelMask = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1
        ? AudioFormat.CHANNEL_OUT_MONO
        : AudioFormat.CHANNEL_OUT_STEREO;
    int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
    return new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
        AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2, AudioTrack.MODE_STREAM);
  }

  public void release() {
    if (mediaExtractor != null) {
      mediaExtractor.release();
      mediaExtractor = null;
    }
  }
}
