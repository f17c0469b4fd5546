package com.talrivel.preview;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A decoder's output: a SurfaceTexture on an external OES texture, and the Surface the decoder
 * renders into. Made, updated and released on the GL thread.
 */
public class SurfaceWrapper {

  private final int textureId;
  private final SurfaceTexture surfaceTexture;
  private final Surface surface;
  private final AtomicBoolean frameAvailable = new AtomicBoolean(false);

  SurfaceWrapper(int textureId, Runnable onFrameAvailable) {
    this.textureId = textureId;
    this.surfaceTexture = new SurfaceTexture(textureId);
    this.surfaceTexture.setOnFrameAvailableListener(st -> {
      frameAvailable.set(true);
      onFrameAvailable.run();
    });
    this.surface = new Surface(surfaceTexture);
  }

  public Surface getSurface() {
    return surface;
  }

  public int getTextureId() {
    return textureId;
  }

  /**
   * Latches the newest frame into the texture if one arrived since the last call.
   */
  public void updateTexImage() {
    if (frameAvailable.compareAndSet(true, false)) {
      surfaceTexture.updateTexImage();
    }
  }

  public void getTransformMatrix(float[] matrix) {
    surfaceTexture.getTransformMatrix(matrix);
  }

  public void release() {
    surface.release();
    surfaceTexture.release();
    GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
  }
}
