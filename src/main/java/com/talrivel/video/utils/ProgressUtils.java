package com.talrivel.video.utils;

public class ProgressUtils {

    /**
     * The done part as a fraction from 0 to 1; 0 when the total is not positive.
     */
    public static float getFloatProgress(long progress, long total) {
        if (total <= 0) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, (float) progress / total));
    }

    /**
     * A fraction as a whole percentage, rounded down: 0.375 gives 37.
     */
    public static int getProgress(float progress) {
        return (int) (progress * 100);
    }
}
