/*
 * Lets a subclass draw each frame into an offscreen framebuffer, which a shader then copies to the
 * surface. onSurfaceCreated builds the framebuffer and shader, and onSurfaceChanged sizes both to
 * the surface. Each onDrawFrame binds the framebuffer, calls the subclass draw, rebinds the
 * default framebuffer (0) and draws the framebuffer's texture. markNewFrame may be called from any
 * thread; its flag is consumed once per frame, after the screen draw.
 */
package com.galravex;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.galravex.shader.GlShader;
import com.utils.Log;
import com.utils.ObjectUtils;
import com.utils.Resolution;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class EFrameBufferObjectRenderer implements GLSurfaceView.Renderer {

  private EFramebufferObject rendererFbo;
  private GlShader rendererShader;

  private final AtomicBoolean isNewFrame=new AtomicBoolean(false);


  @Override
  public final void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
    rendererFbo=new EFramebufferObject();
    rendererShader=new GlShader();
    rendererShader.setup();

    this.onSurfaceCreated(config);
  }

  @Override
  public final void onSurfaceChanged(final GL10 gl, final int width, final int height) {
    final Resolution frameSize=new Resolution(width, height);
    rendererFbo.setup(frameSize);
    rendererShader.setFrameSize(frameSize);

    this.onSurfaceChanged(frameSize);
  }

  @Override
  public final void onDrawFrame(final GL10 gl) {
    final EFramebufferObject _renderingFbo=rendererFbo;
    final Resolution _frameSize=_renderingFbo.getResolution();
    // The resolution stays null until onSurfaceChanged has run setup, so a frame arriving earlier
    // is skipped.
    if(ObjectUtils.isNull(_frameSize)){
      Log.e(Log.getTag(getClass()),"Need rendererFbo init");
      return;
    }

    /*writing to FBO.*/
    _renderingFbo.enable();
    GLES20.glViewport(0,0,_frameSize.width(),_frameSize.height());
    onDrawFrame(_renderingFbo);

    /*draw frame*/
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);
    // The viewport is set again after binding the default framebuffer; the framebuffer was sized
    // to the surface in onSurfaceChanged, so its size fits the screen too.
    GLES20.glViewport(0,0,_frameSize.width(),_frameSize.height());
    rendererShader.draw(_renderingFbo.getTexture());
    /*check new frame*/
    if(isNewFrame.compareAndSet(true, false)){
      onNewFrame(_renderingFbo);
    }
  }

  public void markNewFrame(){
    isNewFrame.set(true);
  }

  public abstract void onNewFrame(final EFramebufferObject fbo);

  public abstract void onSurfaceCreated(final EGLConfig config);

  public abstract void onSurfaceChanged(final Resolution resolution);

  public abstract void onDrawFrame(final EFramebufferObject fbo);
}
