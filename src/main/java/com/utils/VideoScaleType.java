package com.utils;

/**
 * VideoAspectRatio.toScaleType never returns MAX_SIZE.
 */
public enum VideoScaleType {
  CENTER_CROP, //Отрязване
  FIT_WIDTH, //изпълване по широчина
  FIT_HEIGHT,//изпълване по височина
  MAX_SIZE //най-голямо вместване

}
