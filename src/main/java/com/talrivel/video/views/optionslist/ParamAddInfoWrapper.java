package com.talrivel.video.views.optionslist;

/**
 * Builds the extra info an option shows (its value as text, or an icon) when the option is drawn.
 */
public interface ParamAddInfoWrapper {
    ParamAddInfoData getAddInfoData();
}
