package com.talrivel.preview;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import com.galravex.EFrameBufferObjectRenderer;
import com.galravex.EFramebufferObject;
import com.galravex.EglUtil;
import com.galravex.MVPMatrix;
import com.galravex.shader.GlShaderGroup;
import com.utils.ConvertUtils;
import com.utils.Log;
import com.utils.Resolution;
import com.utils.VideoScaleType;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Shows the preview. Each clip (source index) decodes into a surface of its own; every frame draws
 * the clip that the player shows now through that clip's shader group, scaled to the view by the
 * scale type.
 */
public class EPlayerView extends GLSurfaceView {
  private static final String TAG = Log.getTag(EPlayerView.class);
  private static final long SURFACE_WAIT_MS = 1000;

  public interface IPlayPauseListener {
    void onChanged(boolean pauseShown);
  }

  private final PlayerRenderer renderer = new PlayerRenderer();
  private volatile VideoPlayer player;
  private volatile VideoScaleType scaleType = VideoScaleType.CENTER_CROP;

  public EPlayerView(Context context) {
    super(context);
    setEGLContextClientVersion(2);
    setPreserveEGLContextOnPause(true);
    setRenderer(renderer);
    setRenderMode(RENDERMODE_WHEN_DIRTY);
  }

  public void setPlayer(VideoPlayer player) {
    if (player != null && player != this.player) {
      player.addVideoListener(renderer);
    }
    this.player = player;
  }

  public void setScaleType(VideoScaleType scaleType) {
    this.scaleType = scaleType;
    requestRender();
  }

  public VideoScaleType getScaleType() {
    return scaleType;
  }

  /**
   * The surface of a clip, made on the GL thread at first request. Null while the view has no GL
   * surface, so a clip then plays without video.
   */
  public SurfaceWrapper getOutputSurface(int sourceIdx) {
    return renderer.getOutputSurface(sourceIdx);
  }

  /**
   * Drops the clips' surfaces and releases the shader groups drawn so far, on the GL thread.
   */
  public void reset() {
    renderer.reset();
  }

  public void release() {
    setPlayer(null);
    reset();
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    renderer.surfaceReady = false;
    super.surfaceDestroyed(holder);
  }

  private class PlayerRenderer extends EFrameBufferObjectRenderer implements VideoPlayer.VideoListener {
    private final Map<Integer, SurfaceWrapper> surfaces = new ConcurrentHashMap<>();
    private final Map<MovieInfo, Resolution> frameSizes = Collections.synchronizedMap(new IdentityHashMap<>());
    // GL thread only.
    private final Set<GlShaderGroup> shaderGroups = Collections.newSetFromMap(new IdentityHashMap<>());
    private final float[] stMatrix = new float[16];
    private final MVPMatrix mvpMatrix = new MVPMatrix();
    private Resolution viewResolution;
    private volatile boolean surfaceReady = false;

    SurfaceWrapper getOutputSurface(int sourceIdx) {
      SurfaceWrapper surface = surfaces.get(sourceIdx);
      if (surface != null || !surfaceReady) {
        return surface;
      }
      CountDownLatch created = new CountDownLatch(1);
      queueEvent(() -> {
        try {
          if (!surfaces.containsKey(sourceIdx)) {
            int texture = EglUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            surfaces.put(sourceIdx, new SurfaceWrapper(texture, EPlayerView.this::requestRender));
          }
        } finally {
          created.countDown();
        }
      });
      try {
        if (!created.await(SURFACE_WAIT_MS, TimeUnit.MILLISECONDS)) {
          Log.w(TAG, "[", sourceIdx, "] ", "No output surface");
        }
      } catch (InterruptedException e) {
        Log.e(TAG, e);
      }
      return surfaces.get(sourceIdx);
    }

    void reset() {
      frameSizes.clear();
      queueEvent(() -> {
        for (SurfaceWrapper surface : surfaces.values()) {
          surface.release();
        }
        surfaces.clear();
        for (GlShaderGroup group : shaderGroups) {
          group.release();
        }
        shaderGroups.clear();
      });
    }

    @Override
    public void onSurfaceCreated(EGLConfig config) {
      // A new GL context: surfaces and programs made in an earlier one are gone with it.
      surfaces.clear();
      shaderGroups.clear();
      surfaceReady = true;
    }

    @Override
    public void onSurfaceChanged(Resolution resolution) {
      viewResolution = resolution;
      for (GlShaderGroup group : shaderGroups) {
        group.setFrameSize(resolution);
      }
    }

    @Override
    public void onDrawFrame(EFramebufferObject fbo) {
      GLES20.glClearColor(0f, 0f, 0f, 1f);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
      // Every surface is drained, so a decoder never waits on a frame that was not taken.
      for (SurfaceWrapper surface : surfaces.values()) {
        surface.updateTexImage();
      }

      VideoPlayer player = EPlayerView.this.player;
      MovieInfo movieInfo = player != null ? player.getRenderedMovieInfo() : null;
      if (movieInfo == null) {
        return;
      }
      SurfaceWrapper surface = surfaces.get(movieInfo.getSourceIdx());
      GlShaderGroup group = movieInfo.getGlShaderGroup();
      if (surface == null || group == null) {
        return;
      }
      // A group is set up on the GL thread when first drawn, and again after it was released.
      if (!group.isActive()) {
        group.setFrameSize(viewResolution);
        group.setup();
        shaderGroups.add(group);
      }

      Resolution frameSize = frameSizes.get(movieInfo);
      mvpMatrix.applyScale(frameSize != null ? frameSize : viewResolution, viewResolution, scaleType);
      surface.getTransformMatrix(stMatrix);

      // The video shader samples the external texture on unit 0. The argument of draw is bound as
      // a 2D texture, which an external texture cannot be, so none is given.
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, surface.getTextureId());
      group.setTimeOffset(ConvertUtils.usToMs(player.getCurrentPts()));
      group.setStMatrix(stMatrix);
      group.setMvpMatrix(mvpMatrix.getMatrix());
      group.draw(0);
    }

    @Override
    public void onNewFrame(EFramebufferObject fbo) {
      // No frame is captured from the preview.
    }

    @Override
    public void onPrepareFirstFrame(MovieInfo movieInfo) {
    }

    @Override
    public void onRenderedFirstFrame(MovieInfo movieInfo) {
    }

    @Override
    public void onReset(MovieInfo movieInfo) {
    }

    /**
     * A frame turned by 90 or 270 degrees is shown with width and height swapped.
     */
    @Override
    public void onVideoSizeChanged(MovieInfo movieInfo, int width, int height, int rotate, float frameRate) {
      boolean turned = rotate % 180 != 0;
      frameSizes.put(movieInfo, turned ? new Resolution(height, width) : new Resolution(width, height));
    }
  }
}
