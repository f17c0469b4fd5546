/*
 * Standard video heights in pixels, turned into a Resolution for a given aspect ratio.
 */
package com.utils;

public enum VideoResolution {
  SD_360p(360),
  SD_480p(480),
  HD_720p(720),
  FullHD_1080p(1080),
  QuadHD_1440p(1440);

  VideoResolution(int size) {
    this.size = size;
  }

  int size;

  public int getSize() {
    return size;
  }

  public Resolution getVideoSize(VideoAspectRatio ar) {
    float rate = ar.getAspectRatio();
    // The short side keeps size and the long side is scaled and then masked, so 480p at 16:9 gives
    // 853, which is masked to 848.
    int widthSize = rate > 1 ? roundTo2(size * rate) : size;
    int heightSize = rate < 1 ? roundTo2(size / rate) : size;
    return new Resolution(widthSize, heightSize);
  }

  @Override
  public String toString() {
    return size + "p";
  }

  private static int roundTo2(float v) {
    int i = (int) v;
    return i & 0xfff8;
  }

}
