/*
 * An immutable width and height that derives its ratio and orientation from them, and compares by
 * value, so equal sizes match in sets and as map keys.
 */
package com.utils;

/**
 * A frame size in pixels.
 */
public final class Resolution {

    private final int width;
    private final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * width / height, so 0.5 for 1080x2160.
     */
    public float aspectRatio() {
        // A zero height gives Infinity, or NaN for 0x0, rather than throwing.
        return (float) width / height;
    }

    /**
     * Taller than wide; a square is not portrait.
     */
    public boolean isPortrait() {
        return height > width;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Resolution)) return false;
        Resolution that = (Resolution) o;
        return width == that.width && height == that.height;
    }

    @Override
    public int hashCode() {
        // Matches equals: 1080x2160 hashes to 31 * 1080 + 2160 = 35640.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
