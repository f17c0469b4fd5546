/*
 * Places one piece of a media source on the timeline. The timeline start, end and duration come
 * from the MeasuredBeat, while startUs and endUs mark the window taken from the source. An endUs
 * of -1 means the end is derived on the next read from the beat duration through the speed
 * interpolator, then kept. Speed, volume, image transform, shader effects and the segment type are
 * created with defaults on first read, so their getters do not return null. The shader group,
 * preview image and source index are transient and are lost in serialization.
 */
package com.talrivel.video.core;

import com.galravex.shader.GlShader;
import com.galravex.shader.GlShaderGroup;
import com.talrivel.video.core.processors.MeasuredBeat;
import com.talrivel.video.data.models.custom.SegmentType;
import com.talrivel.video.data.models.effects.ImageTransformEffect;
import com.talrivel.video.data.models.effects.ShaderEffect;
import com.talrivel.video.data.models.effects.SpeedEffect;
import com.talrivel.video.data.models.effects.VolumeEffect;
import com.utils.ConvertUtils;
import com.utils.Log;
import com.utils.ObjectUtils;
import com.utils.ToStringBuilder;
import com.utils.executor.Executor;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MediaSegment implements Serializable {

    private static final String TAG = Log.getTag(MediaSegment.class);
    /**
     * Set by MediaPlayInfo to the segment's position on each read of its lists.
     */
    private transient int sourceIdx;
    private MediaInfo mediaInfo;
    private MeasuredBeat measuredBeat;
    private SegmentType segmentType;
    private long startUs = 0;
    /**
     * -1 marks an end still to be derived by getSourceEndUs.
     */
    private long endUs = -1;
    private SpeedEffect speedEffect;
    private ArrayList<ShaderEffect> shaderEffects;
    private transient GlShaderGroup shaderGroup = null;
    private transient File previewImage;
    private VolumeEffect volumeEffect;
    private ImageTransformEffect imageTransformEffect;

    public MediaSegment(MediaInfo mediaInfo, MeasuredBeat beat) {
        this.mediaInfo = mediaInfo;
        this.measuredBeat = beat;
    }

    /**
     * Media info, beat, shader group and preview image are shared with the source segment, so
     * releasing shaders on one affects both. The four effects are cloned. The end is copied as it
     * is, whether derived or still -1.
     */
    public static MediaSegment copyFrom(MediaSegment fromSegment) {
        MediaSegment segment = new MediaSegment(fromSegment.mediaInfo, fromSegment.measuredBeat);
        segment.startUs = fromSegment.startUs;
        segment.endUs = fromSegment.endUs;
        segment.segmentType = fromSegment.segmentType;
        segment.sourceIdx = fromSegment.sourceIdx;
        segment.shaderGroup = fromSegment.shaderGroup;
        segment.previewImage = fromSegment.previewImage;
        segment.setSpeedEffect(ObjectUtils.clone(fromSegment.getSpeedEffect()));
        segment.setVolumeEffect(ObjectUtils.clone(fromSegment.getVolumeEffect()));
        segment.setImageTransformEffect(ObjectUtils.clone(fromSegment.getImageTransformEffect()));
        segment.setShaderEffects(ObjectUtils.clone(fromSegment.getShaderEffects()));
        return segment;
    }

    public MediaSegment copy() {
        return MediaSegment.copyFrom(this);
    }

    /**
     * A file URI whose file fails its check fails the segment. For video, the source window must
     * be positive and must end within the media's duration in ms. Example: a start of 2,000,000 us
     * and a duration of 3,000,000 us end at 5000 ms, which fails against media of 4800 ms. Reading
     * the duration can derive and cache endUs.
     */
    public boolean checkSegment() {
        if (!this.mediaInfo.checkMedia()) {
            Log.e(TAG, "Bad media: ", this.mediaInfo);
            return false;
        }
        if (this.mediaInfo.isVideo()) {
            long d = getSourceDurationUs();
            if (d <= 0 || ConvertUtils.usToMs(startUs + d) > this.mediaInfo.getDurationMs()) {
                Log.e(TAG, "Bad segment duration: ", d);
                return false;
            }
        }
        return true;
    }

    /**
     * Package-private, so renumbering stays with code in this package.
     */
    void setSourceIdx(int sourceIdx) {
        this.sourceIdx = sourceIdx;
    }

    public int getSourceIdx() {
        return sourceIdx;
    }

    public void setMeasuredBeat(MeasuredBeat measuredBeat) {
        this.measuredBeat = measuredBeat;
    }

    /**
     * Does nothing when the new info equals the old one by type and URI. Otherwise the preview is
     * dropped, speed is set to 1, volume to 0, and the window restarts at 0 with a derived end.
     * The existing effect objects are changed in place.
     */
    public void setMediaInfo(MediaInfo mediaInfo) {
        if (!ObjectUtils.equals(this.mediaInfo, mediaInfo)) {
            this.mediaInfo = mediaInfo;
            previewImage = null;
            getSpeedEffect().setSpeedRate(1);
            getVolumeEffect().setVolume(0);
            startUs = 0;
            endUs = -1;
        }
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public long getSourceStartUs() {
        return startUs;
    }

    public long getSourceEndUs() {
        // Computed once and cached. A later beat or speed change does not move it until
        // setSourceEndUs(-1), a new start or a media change.
        if (endUs == -1) {
            endUs = startUs + calcSourceDurationUs();
        }
        return endUs;
    }

    /**
     * Maps the beat's timeline duration into source time through the speed interpolator;
     * calcDurationUs below maps the other way, from the source window to timeline time.
     */
    public long calcSourceDurationUs() {
        long beatDurationUs = getMeasuredBeat().getDurationUs();
        return getSpeedEffect().getInterpolator().calcSrcDuration(beatDurationUs);
    }

    public long calcDurationUs() {
        long sourceDurationUs = getSourceDurationUs();
        return getSpeedEffect().getInterpolator().calcDuration(sourceDurationUs);
    }

    public void setSourceStartUs(long sourceStartUs) {
        // The end is worked out again from the beat unless setSourceEndUs gives one after this.
        this.startUs = sourceStartUs;
        this.endUs = -1;
    }

    public void setSourceEndUs(long sourceEndUs) {
        this.endUs = sourceEndUs;
    }

    /**
     * Can derive and cache the end as a side effect.
     */
    public long getSourceDurationUs() {
        return getSourceEndUs() - getSourceStartUs();
    }

    /**
     * These three describe the timeline slot taken from the beat, not the source window.
     */
    public long getStartUs() {
        return getMeasuredBeat().getStartUs();
    }

    public long getDurationUs() {
        return getMeasuredBeat().getDurationUs();
    }

    public long getEndUs() {
        return getMeasuredBeat().getEndUs();
    }

    public MeasuredBeat getMeasuredBeat() {
        return measuredBeat;
    }

    public void addShader(GlShader shader) {
        getShaderGroup().addShader(shader);
    }

    /**
     * Created on first call; hasShaders and releaseShaders below never create one.
     */
    public GlShaderGroup getShaderGroup() {
        if (shaderGroup == null) {
            shaderGroup = new GlShaderGroup();
        }
        return shaderGroup;
    }

    public boolean hasShaders() {
        return shaderGroup != null && shaderGroup.hasShaders();
    }

    /**
     * Releases an existing group but keeps the reference, so a later addShader reuses the same
     * group.
     */
    public void releaseShaders() {
        Executor.doIfExists(shaderGroup, GlShaderGroup::release);
    }

    /**
     * Defaults to DEFAULT and stores it, so the type checks below and contentHash never see null.
     */
    public SegmentType getSegmentType() {
        if (this.segmentType == null) {
            this.segmentType = SegmentType.DEFAULT;
        }
        return this.segmentType;
    }

    public void setSegmentType(SegmentType segmentType) {
        this.segmentType = segmentType;
    }

    /**
     * Object's identity hash, matching the inherited equals; contentHash is the one that compares
     * content.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Covers the type, media, beat, source window and three effects, but not shader effects, the
     * preview or the index. It reads endUs raw, so its value changes once -1 is replaced by a
     * derived end.
     */
    public int contentHash() {
        return ObjectUtils.getHashCodeInt(
                getSegmentType(),
                this.mediaInfo,
                measuredBeat,
                startUs,
                endUs,
                getSpeedEffect(),
                getVolumeEffect(),
                getImageTransformEffect()
        );
    }

    /**
     * Calls getSourceEndUs, so printing a segment can derive and cache endUs.
     */
    @Override
    public String toString() {
        return ToStringBuilder.of("MediaSegment")
                .add("segmentType", getSegmentType())
                .add("mediaInfo", mediaInfo)
                .add("srcStartMs", ConvertUtils.usToMs(getSourceStartUs()))
                .add("srcEndMs", ConvertUtils.usToMs(getSourceEndUs()))
                .add("srcDurationMs", ConvertUtils.usToMs(getSourceDurationUs()))
                .add("measuredBeat=", measuredBeat)
                .toString();
    }

    public File getPreviewImage() {
        return previewImage;
    }

    public void setPreviewImage(File previewImage) {
        this.previewImage = previewImage;
    }

    public SpeedEffect getSpeedEffect() {
        if (speedEffect == null) {
            speedEffect = new SpeedEffect();
        }
        return speedEffect;
    }

    public void setSpeedEffect(SpeedEffect speedEffect) {
        this.speedEffect = speedEffect;
    }

    /**
     * The list is copied, so later changes to the caller's list do not reach the segment; null is
     * kept as null and turned into an empty list on the next read.
     */
    public void setShaderEffects(List<ShaderEffect> shaderEffects) {
        this.shaderEffects = shaderEffects == null ? null : new ArrayList<>(shaderEffects);
    }

    /**
     * Returns the live list, so changes made to it change the segment.
     */
    public List<ShaderEffect> getShaderEffects() {
        if (shaderEffects == null) {
            shaderEffects = new ArrayList<>();
        }
        return this.shaderEffects;
    }

    public VolumeEffect getVolumeEffect() {
        if (volumeEffect == null) {
            volumeEffect = new VolumeEffect();
        }
        return volumeEffect;
    }

    public void setVolumeEffect(VolumeEffect volumeEffect) {
        this.volumeEffect = volumeEffect;
    }

    public ImageTransformEffect getImageTransformEffect() {
        if (imageTransformEffect == null) {
            imageTransformEffect = new ImageTransformEffect();
        }
        return imageTransformEffect;
    }

    public void setImageTransformEffect(ImageTransformEffect imageTransformEffect) {
        this.imageTransformEffect = imageTransformEffect;
    }

    public boolean isEmpty() {
        return getSegmentType() == SegmentType.EMPTY;
    }

    public boolean isEndLogoSegment() {
        return getSegmentType() == SegmentType.END_LOGO;
    }

    public boolean isFirstBlankSegment() {
        return getSegmentType() == SegmentType.FIRST_BLANK;
    }

    public boolean isFirstLogoSegment() {
        return getSegmentType() == SegmentType.FIRST_LOGO;
    }
}
