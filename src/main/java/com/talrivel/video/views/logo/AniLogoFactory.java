/*
 * Describes the logo animation as data and converts it into pixel offsets and millisecond
 * durations. The transitions list holds each shape's horizontal steps in order. Each step carries
 * a shift in dp, a frame count, and optional extra frames that only the long duration includes.
 * Frame counts are turned into time at 30 ms per frame. Offsets are turned into pixels with a
 * static density scale, which init sets from the display metrics when getInstance runs.
 */
package com.talrivel.video.views.logo;

import android.content.Context;

import com.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class AniLogoFactory {

    /**
     * Frame counts used to build the shadow and translation step lengths in the table below.
     */
    public static final int FRAMES_SHADOW = 15;
    public static final int FRAMES_TRANSLATION_Y = 5;

    protected static final int END_DELAY_COEF = 10;
    /**
     * This field is static and changes at runtime, so every TransitionInfo.getX reads the scale
     * set by the most recent getInstance call; until then it is 1.
     */
    protected static float DP_SCALE = 1;
    protected static final int FRAMES_EXTRA = 7;
    protected static final long FRAME_DURATION_MS = 30;
    protected static final long ANI_SLOW_COEF = 1;

    /**
     * Each shape's steps must sit in one contiguous run, because getInfos stops at the first entry
     * of another shape after a match. Within a shape, the shifts add up to zero; for example, M1
     * gives -12.75 + 67 - 64 + 9.75 = 0.
     */
    protected List<TransitionInfo> transitions = ArrayUtils.toArrayList(
            new TransitionInfo(Shape.JA, -10.5f, 20),
            new TransitionInfo(Shape.JA, 10.5f, 20, FRAMES_EXTRA),
            new TransitionInfo(Shape.M1, -12.75f, FRAMES_SHADOW - FRAMES_TRANSLATION_Y),
            new TransitionInfo(Shape.M1, 67f, FRAMES_SHADOW - FRAMES_TRANSLATION_Y),
            new TransitionInfo(Shape.M1, -64f, FRAMES_SHADOW),
            new TransitionInfo(Shape.M1, 9.75f, FRAMES_TRANSLATION_Y, FRAMES_EXTRA),
            new TransitionInfo(Shape.M2, -22.25f, 8),
            new TransitionInfo(Shape.M2, 63.50f, 10),
            new TransitionInfo(Shape.M2, -41.25f, 22, FRAMES_EXTRA),
            new TransitionInfo(Shape.V1, -34.50f, 12),
            new TransitionInfo(Shape.V1, 64.75f, 8),
            new TransitionInfo(Shape.V1, -61.175f, FRAMES_SHADOW),
            new TransitionInfo(Shape.V1, 30.925f, FRAMES_TRANSLATION_Y, FRAMES_EXTRA),
            new TransitionInfo(Shape.V2, 17f, 10),
            new TransitionInfo(Shape.V2, -66f, FRAMES_SHADOW - FRAMES_TRANSLATION_Y),
            new TransitionInfo(Shape.V2, 66.25f, FRAMES_SHADOW - FRAMES_TRANSLATION_Y),
            new TransitionInfo(Shape.V2, -17.25f, 10, FRAMES_EXTRA),
            new TransitionInfo(Shape.I, 5.25f, 4),
            new TransitionInfo(Shape.I, -64.50f, 6),
            new TransitionInfo(Shape.I, -2.75f, 5),
            new TransitionInfo(Shape.I, 68.50f, FRAMES_SHADOW),
            new TransitionInfo(Shape.I, -6.5f, FRAMES_SHADOW - FRAMES_TRANSLATION_Y, FRAMES_EXTRA),
            new TransitionInfo(Shape.DEO, 7, 20),
            new TransitionInfo(Shape.DEO, -7, 20, FRAMES_EXTRA)
    );

    public static AniLogoFactory getInstance(Context context) {
        final AniLogoFactory factory = new AniLogoFactory();
        factory.init(context);
        return factory;
    }

    private void init(Context context) {
        // Android's baseline density is 160 dpi, so a 480 dpi screen gives a scale of 3.0.
        DP_SCALE = context.getResources().getDisplayMetrics().densityDpi / 160f;
    }

    public int getTransitionsCount() {
        return transitions.size();
    }

    public static long getEndDelay(boolean isLong) {
        // With 30 ms frames, a long end delay is 10 * 30 = 300 ms and a short one is 30 ms.
        return isLong ? END_DELAY_COEF * getFrameDuration() : getFrameDuration();
    }

    public static long getFrameDuration() {
        return FRAME_DURATION_MS;
    }

    public static long getFramesDuration(int framesCount) {
        // For example, 20 frames take 20 * 30 * 1 = 600 ms.
        return framesCount * FRAME_DURATION_MS * ANI_SLOW_COEF;
    }

    /**
     * Returns the first contiguous run of entries for the shape and throws if the shape has none.
     * Entries of that shape after another shape's entries are not returned.
     */
    public List<TransitionInfo> getInfos(Shape shape) {
        final List<TransitionInfo> infos = new ArrayList<>();
        for (int i = 0; i < transitions.size(); i++) {
            if (transitions.get(i).getShape() == shape) {
                infos.add(transitions.get(i));
            } else if (!infos.isEmpty()) {
                break;
            }
        }
        if (infos.isEmpty()) {
            throw new IllegalArgumentException("Wrong shape " + shape.name());
        }
        return infos;
    }


    public enum Shape {
        JA, M1, M2, V1, V2, I, DEO
    }

    public static class TransitionInfo {

        private int indexAni;
        private final Shape shape;
        private final float x_dp;
        private final int frames_count;
        private final int extra_frames;

        public TransitionInfo(Shape shape, float x_dp, int frames_count) {
            this(shape, x_dp, frames_count, 0);
        }

        public TransitionInfo(Shape shape, float x_dp, int frames_count, int extra_frames) {
            this.shape = shape;
            this.x_dp = x_dp;
            this.frames_count = frames_count;
            this.extra_frames = extra_frames;
        }

        public Shape getShape() {
            return shape;
        }

        public void setIndexAni(int indexAni) {
            this.indexAni = indexAni;
        }

        public int getIndexAni() {
            return indexAni;
        }

        /**
         * Scales the dp shift by the current DP_SCALE; for example, -10.5 dp at scale 3.0 gives
         * -31.5 px.
         */
        public float getX() {
            return x_dp * DP_SCALE;
        }

        /**
         * Chooses between the plain frame count and the count with the extra frames added.
         */
        public long getDuration(boolean isLong) {
            return isLong ? getLongDuration() : getDuration();
        }

        public long getDuration() {
            return AniLogoFactory.getFramesDuration(frames_count);
        }

        /**
         * For the second JA step, 20 + 7 = 27 frames give 810 ms.
         */
        public long getLongDuration() {
            return AniLogoFactory.getFramesDuration(frames_count + extra_frames);
        }
    }
}
