/*
 * Reports a fixed flavor choice: isJamApp always returns true here.
 */
package com.talrivel.video.utils;

public class FlavorUtils {

    public static boolean isJamApp() {
        return true;
    }
}
