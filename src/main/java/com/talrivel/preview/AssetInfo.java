package com.talrivel.preview;

import android.media.MediaFormat;
import android.net.Uri;

import com.utils.executor.SuspendValue;

/**
 * The video and audio tracks of one media file (file, content or android.resource URI). Each
 * track opens its own extractor on first use; prepareVideo and prepareAudio open it at once.
 */
public class AssetInfo {

  private final Uri uri;

  private final SuspendValue<MediaTrackInfo> videoTrackInfo = new SuspendValue<>(() -> new MediaTrackInfo(getUri(), "video/"));
  private final SuspendValue<MediaTrackInfo> audioTrackInfo = new SuspendValue<>(() -> new MediaTrackInfo(getUri(), "audio/"));

  public AssetInfo(Uri uri) {
    this.uri = uri;
  }

  private Uri getUri() {
    return uri;
  }

  public AssetInfo prepareVideo() {
    getVideoTrackInfo();
    return this;
  }

  public AssetInfo prepareAudio() {
    getAudioTrackInfo();
    return this;
  }

  /**
   * True once prepareVideo has opened the file, whether or not it has a video track (a music
   * file has none).
   */
  public boolean isPrepared() {
    return videoTrackInfo.hasValue() && getVideoTrackInfo().isPrepared();
  }

  public MediaTrackInfo getVideoTrackInfo() {
    return videoTrackInfo.get();
  }

  public MediaTrackInfo getAudioTrackInfo() {
    return audioTrackInfo.get();
  }

  public void release() {
    videoTrackInfo.reset(MediaTrackInfo::release);
    audioTrackInfo.reset(MediaTrackInfo::release);
  }

  public static String getMimeType(MediaFormat format) {
    return format.getString(MediaFormat.KEY_MIME);
  }

  public static int getVideoWidth(MediaFormat format) {
    return getInteger(format, MediaFormat.KEY_WIDTH);
  }

  public static int getVideoHeight(MediaFormat format) {
    return getInteger(format, MediaFormat.KEY_HEIGHT);
  }

  public static int getVideoRotation(MediaFormat format) {
    return getInteger(format, "rotation-degrees");
  }

  private static int getInteger(MediaFormat format, String key) {
    return format.containsKey(key) ? format.getInteger(key) : 0;
  }
}
