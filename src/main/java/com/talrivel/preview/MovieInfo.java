/*
 * Describes one clip of a preview timeline and converts between source sample time and output
 * presentation time. The mapping goes through a speed interpolator. The clip owns its asset info,
 * its video and audio decoders, and its audio track; each is held in a SuspendValue built by a
 * supplier and dropped by reset. A ConditionVariable gate makes waitForPlay block until the player
 * calls setActive. A stop flag and an atomic PreviewState record the clip's lifecycle. The speed
 * interpolator must be set before any time conversion, and setSourceIdx should come before the
 * decoders are built so they are tagged with the right index.
 */
package com.talrivel.preview;

import android.media.AudioTrack;
import android.net.Uri;
import android.os.ConditionVariable;

import com.galravex.shader.GlShader;
import com.galravex.shader.GlShaderGroup;
import com.utils.ConvertUtils;
import com.utils.EffectInterpolator;
import com.utils.Log;
import com.utils.executor.Executor;
import com.utils.executor.SuspendValue;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class MovieInfo implements ISourceIdxLog {

  private final static String TAG = Log.getTag(MovieInfo.class);

  private final Uri sourceUri; // source of movie info

  /**
   * Window of the source media that the clip uses, in microseconds; ratio math converts the
   * duration to seconds.
   */
  private final long srcOffsetUs;
  private final long srcDurationUs;
  /**
   * Placement and length of the clip on the output timeline; when durationPts differs from
   * srcDurationUs, the speed interpolator stretches or squeezes the source.
   */
  private final long startPts;
  private final long durationPts;

  private SurfaceWrapper outputSurface;

  private EffectInterpolator speedInterpolator;
  private EffectInterpolator volumeInterpolator;

  /**
   * Output-time offset into the clip where playback begins; getStartingUs maps it back to a source
   * position.
   */
  private long startingOffsetUs = 0;

  private GlShaderGroup glShaderGroup = null;

  private final SuspendValue<AssetInfo> assetInfo = new SuspendValue<>(() -> new AssetInfo(getSourceUri()));

  private final SuspendValue<VideoDecoderInfo> videoDecoderInfo
      = new SuspendValue<>(() -> {
        // Casts the track's decoder to the video type and copies the current sourceIdx into it for
        // log tagging.
        VideoDecoderInfo decoderInfo = (VideoDecoderInfo) getAssetInfo().getVideoTrackInfo().createDecoder();
        logD("Create video decoder: ", decoderInfo);
        Executor.doIfExists(decoderInfo, inf -> inf.setSourceIdx(getSourceIdx()));
        return decoderInfo;
    });

  private final SuspendValue<AudioDecoderInfo> audioDecoderInfo
      = new SuspendValue<>(() -> {
        // Yields null unless audio is wanted and the asset has an audio track, so callers must
        // tolerate a missing audio decoder.
        if (useAudioTrack()) {
          MediaTrackInfo audioTrackInfo = getAssetInfo().getAudioTrackInfo();
          if (audioTrackInfo.exists()) {
            AudioDecoderInfo decoderInfo = (AudioDecoderInfo) audioTrackInfo.createDecoder();
            logD("Create audio decoder: ", decoderInfo);
            Executor.doIfExists(decoderInfo, inf -> inf.setSourceIdx(getSourceIdx()));
            return decoderInfo;
          }
        }
        return null;
      });

  private final SuspendValue<AudioTrack> audioTrack  = new SuspendValue<>(() ->  {
    // Null when the asset has no audio track.
    MediaTrackInfo audioTrackInfo = getAssetInfo().getAudioTrackInfo();
    return audioTrackInfo.exists() ? audioTrackInfo.createAudioTrack() : null;
  });

  /**
   * Set once by setStopRequested and cleared only by reset.
   */
  private final AtomicBoolean isStopRequested = new AtomicBoolean(false);

  /**
   * Gate that waitForPlay blocks on; setActive opens it and reset closes it again.
   */
  private final ConditionVariable isActive = new ConditionVariable(false);
  private final AtomicReference<PreviewState> previewState = new AtomicReference<>(PreviewState.IDLE);

  private int sourceIdx = 0;

  public MovieInfo(Uri sourceUri,
                   long srcOffsetUs, long srcDurationUs,
                   long startPts, long durationPts) {
    this.sourceUri = sourceUri;
    this.srcOffsetUs = srcOffsetUs;
    this.srcDurationUs = srcDurationUs;
    this.startPts = startPts;
    this.durationPts = durationPts;
  }

  public PreviewState getPreviewState() {
    return previewState.get();
  }

  public void setPreviewState(PreviewState newState) {
    // getAndSet swaps in the state; the log is written only when the state actually changed.
    if (previewState.getAndSet(newState) != newState) {
      logI("Set state: ", newState);
    }
  }

  public boolean setPreviewState(PreviewState expect, PreviewState newState) {
    // Changes state only if the current state equals expect, so callers can move between specific
    // states without overwriting a concurrent change.
    if (previewState.compareAndSet(expect, newState)) {
      logI("Set state: ", newState);
      return true;
    }
    return false;
  }

  public Uri getSourceUri() {
    return sourceUri;
  }

  @Override
  public String getTag() {
    return TAG;
  }

  @Override
  public String toString() {
    return "sourceIdx: " + sourceIdx + "; " + sourceUri + " [" + getPresentationFromUs() + "-" + getPresentationToUs() + "]";
  }

  public long getPresentationFromUs() {
    return getStartPts() + getStartingOffsetUs();
  }

  public long getPresentationToUs() {
    return getStartPts() + getTargetDurationPts();
  }

  public long getTargetDurationPts() {
    return durationPts;
  }

  public float getTargetDuration() {
    return ConvertUtils.usToSec(durationPts);
  }

  public long getEndSampleUs() {
    return getSrcOffsetUs() + getSrcDurationUs();
  }

  /**
   * Distance of a source sample time from the first source sample that playback starts at.
   */
  private long getSrcPositionUs(long presentationTimeUs) {
    return presentationTimeUs - getStartingUs();
  }

  private long getTargetOffsetUs(long presentationTimeUs) {
    return srcSamplePosToTargetPts(getSrcPositionUs(presentationTimeUs));
  }

  /**
   * Turns a source position into a 0..1 fraction of the source duration, then maps that fraction
   * onto output time.
   */
  private long srcSamplePosToTargetPts(long srcSamplePosUs) {
    float srcRelPos = ConvertUtils.usToSec(srcSamplePosUs) / getSrcDuration();
    return srcRelPosToTargetPts(srcRelPos);
  }

  private long srcRelPosToTargetPts(float srcRelPos) {
    float dstRelPos = getDstRelPosition(srcRelPos);
    float result = getTargetDuration() * dstRelPos;
    return ConvertUtils.secToUs(result);
  }

  /**
   * Inverse direction without the interpolator: a fraction of target duration is scaled linearly
   * onto source duration.
   */
  private long offsetPtsToSrcSamplePosOffset(long offsetPtsUs) {
    float relPos = ConvertUtils.usToSec(offsetPtsUs) / getTargetDuration();
    return dstRelPosToSrcOffsetUs(relPos);
  }

  private long dstRelPosToSrcOffsetUs(float dstRelPos) {
    return ConvertUtils.secToUs(getSrcDuration() * dstRelPos);
  }

  private float getDstRelPosition(float srcRelPosition) {
    return speedInterpolator.getInterpolation(srcRelPosition);
  }

  /**
   * Maps a decoder sample time to output time. Example: startPts 0, srcOffset 0, startingOffset 0,
   * source 10 s, target 5 s, and an interpolator that returns its input: a 4 s sample gives
   * fraction 0.4, which becomes 2 s, so the result is 2,000,000.
   */
  public long getPresentationTimeUs(long presentationTimeUs) {
    return getPresentationFromUs() + getTargetOffsetUs(presentationTimeUs);
  }

  /**
   * The log call computes the ratio of source length to target length, for example 10 s / 5 s = 2.
   */
  public void setSpeedInterpolator(EffectInterpolator speedInterpolator) {
    this.speedInterpolator = speedInterpolator;
    Log.log(() -> {
      float src = getSrcDuration();
      float dst = getTargetDuration();
      logD("srcDuration: ", src, "; dstDuration: ", dst, "; speedRatio: ", (src / dst));
    });
  }

  public void setVolumeInterpolator(EffectInterpolator volumeInterpolator) {
    this.volumeInterpolator = volumeInterpolator;
  }

  public EffectInterpolator getVolumeInterpolator() {
    return volumeInterpolator;
  }

  public void waitForPlay() {
    // Waits up to 10 ms first. If the gate is still closed, it logs and then blocks with no
    // timeout until setActive runs. Afterwards it moves PREPARED to PLAYING; after a stop the
    // state is already STOPPED, so it stays.
    if (!isActive.block(10)) {
      logW("waitForPlay - started");
      isActive.block();
      logW("waitForPlay - end");
    }
    setPreviewState(PreviewState.PREPARED, PreviewState.PLAYING);
  }

  public void setActive() {
    isActive.open();
  }

  public boolean isPrepared() {
    return getAssetInfo().isPrepared();
  }

  public boolean isStopRequested() {
    return isStopRequested.get();
  }

  public void setStartingOffsetUs(long startingOffsetUs) {
    this.startingOffsetUs = startingOffsetUs;
  }

  public long getStartingOffsetUs() {
    return startingOffsetUs;
  }

  /**
   * Example: srcOffset 1,000,000, source 10 s, target 5 s, startingOffset 1,000,000 gives fraction
   * 0.2, which is 2 s of source, so the result is 3,000,000.
   */
  public long getStartingUs() {
    return srcOffsetUs + offsetPtsToSrcSamplePosOffset(startingOffsetUs);
  }

  public long getSrcOffsetUs() {
    return srcOffsetUs;
  }

  public long getSrcDurationUs() {
    return srcDurationUs;
  }

  public float getSrcDuration() {
    return ConvertUtils.usToSec(srcDurationUs);
  }

  public long getStartPts() {
    return startPts;
  }

  public AssetInfo getAssetInfo() {
    return assetInfo.get();
  }

  public VideoDecoderInfo getVideoDecoderInfo() {
    return videoDecoderInfo.get();
  }

  public AudioDecoderInfo getAudioDecoderInfo() {
    return audioDecoderInfo.get();
  }

  public void setOutputSurface(SurfaceWrapper outputSurface) {
    this.outputSurface = outputSurface;
  }

  public void setSourceIdx(int sourceIdx) {
    this.sourceIdx = sourceIdx;
  }

  public SurfaceWrapper getOutputSurface() {
    return outputSurface;
  }

  public AudioTrack getAudioTrack() {
    return audioTrack.get();
  }

  public boolean useAudioTrack() {
    // Audio is used only when a volume interpolator is set, its value at position 0 is above zero,
    // and the asset has an audio track; the volume later in the clip is not considered.
    EffectInterpolator interpolator = getVolumeInterpolator();
    if (interpolator != null) {
      float volume = interpolator.getInterpolation(0);
      if (volume > 0) {
        return getAssetInfo().getAudioTrackInfo().exists();
      }
    }
    return false;
  }

  @Override
  public int getSourceIdx() {
    return sourceIdx;
  }

  public void setGlShaderGroup(GlShaderGroup glShaderGroup) {
    this.glShaderGroup = glShaderGroup;
  }

  public GlShaderGroup getGlShaderGroup() {
    return glShaderGroup;
  }

  boolean initVideoDecoder(MediaCodecCallback callback) {
    // Needs both a video decoder and an output surface; false is the fallback passed to
    // getIfExists.
    return Executor.getIfExists(getVideoDecoderInfo(), getOutputSurface(), (dec, surf) ->
        dec.init(surf, callback), false);
  }

  boolean initAudioDecoder(MediaCodecCallback callback) {
    if (useAudioTrack())
      return Executor.getIfExists(getAudioDecoderInfo(), getAudioTrack(), (dec, track) ->
          dec.init(track, callback, getVolumeInterpolator())
          , false);
    return false;
  }

  public void startDecoder() {
    Executor.doIfExists(getVideoDecoderInfo(), DecoderInfo::start);
    Executor.doIfExists(getAudioDecoderInfo(), DecoderInfo::start);
  }

  public void resetDecoder() {
    Executor.doIfExists(getVideoDecoderInfo(), DecoderInfo::reset);
    Executor.doIfExists(getAudioDecoderInfo(), DecoderInfo::reset);
  }

  public void releaseDecoder() {
    // Opens the gate first so that any thread in waitForPlay returns before the decoders are
    // dropped; DecoderInfo::release is handed to each reset.
    setActive();
    videoDecoderInfo.reset(DecoderInfo::release);
    audioDecoderInfo.reset(DecoderInfo::release);
    audioTrack.reset();
  }

  public void releaseAssetInfo() {
    assetInfo.reset(AssetInfo::release);
  }

  public void release() {
    // Full teardown: unlike reset, it also drops the asset info, surface and shaders and returns
    // the state to IDLE.
    logI("release");
    releaseDecoder();
    releaseAssetInfo();
    outputSurface = null;
    glShaderGroup = null;
    setPreviewState(PreviewState.IDLE);
  }

  public void reset() {
    // Clears the decoders and the stop flag and closes the gate, while keeping the prepared asset
    // so the clip can be played again.
    logI("reset");
    releaseDecoder();
    isStopRequested.set(false);
    isActive.close();
  }

  public void prepare() {
    // If prepareVideo throws, the state stays PREPARING. Audio is prepared only when useAudioTrack
    // holds.
    setPreviewState(PreviewState.PREPARING);
    getAssetInfo()
        .prepareVideo()
    ;
    if (useAudioTrack()) {
      getAssetInfo().prepareAudio();
    }
    setPreviewState(PreviewState.PREPARED);
  }

  public void preload() {
    Executor.doIfExists(getGlShaderGroup(), GlShader::preload);
  }

  public void setStopRequested() {
    // compareAndSet lets only the first call act. Both transitions are tried because the clip may
    // be either PREPARED or PLAYING; opening the gate then frees waitForPlay.
    if (isStopRequested.compareAndSet(false, true)) {
      setPreviewState(PreviewState.PREPARED, PreviewState.STOPPED);
      setPreviewState(PreviewState.PLAYING, PreviewState.STOPPED);
      setActive();
    }
  }
}
