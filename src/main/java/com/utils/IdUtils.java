/*
 * Holds shared string keys and integer request codes as constants, so that the code passing values
 * between components uses one spelling and one number for each.
 */
package com.utils;

public class IdUtils {
    /**
     * Each key's value equals its constant name, so logged or stored keys read the same as the
     * identifiers.
     */
    public static final String EXTRA_RESULT = "EXTRA_RESULT";
    public static final String EXTRA_KEY = "EXTRA_KEY";
    public static final String EXTRA_POSITION = "EXTRA_POSITION";
    public static final String EXTRA_END_POSITION = "EXTRA_END_POSITION";
    public static final String EXTRA_SPEED = "EXTRA_SPEED";
    public static final String EXTRA_VOLUME = "EXTRA_VOLUME";
    public static final String EXTRA_IMAGE_TRANSFORM = "EXTRA_IMAGE_TRANSFORM";
    public static final String EXTRA_SELECTED_FILES = "EXTRA_SELECTED_FILES";

    /**
     * Request codes run from 1 through 13 with no repeats, so a result handler can tell each
     * request apart by its code; a new code needs a number not yet used.
     */
    public static final int REQUEST_CODE_SELECT_FILES = 1;
    public static final int REQUEST_CODE_SELECT_EFFECT = 2;
    public static final int REQUEST_CODE_SET_DURATION = 3;
    public static final int REQUEST_CODE_SET_FORMAT = 4;
    public static final int REQUEST_CODE_SET_QUALITY = 5;
    public static final int REQUEST_CODE_EDIT_VIDEO = 6;
    public static final int REQUEST_CODE_EDIT_IMAGE = 7;
    public static final int REQUEST_CODE_EDIT_VIDEO_SEGMENT = 8;
    public static final int REQUEST_CODE_OPEN_FILES_PICKER = 9;
    public static final int REQUEST_CODE_OPEN_FOLDER_PICKER = 10;
    public static final int REQUEST_CODE_SELECT_SINGLE_FILE = 11;
    public static final int REQUEST_CODE_FULLSCREEN = 12;
    public static final int REQUEST_CODE_EDIT_IMAGE_SEGMENT = 13;
}
