package com.galravex;

import android.opengl.GLES20;

import com.utils.ObjectUtils;
import com.utils.Resolution;

public class EFramebufferObject {

  private int framebuffer;
  private int renderbuffer;
  private Resolution resolution;
  private int texture;

  /**
   * Returns frame buffer size.
   */
  public Resolution getResolution(){
    return resolution;
  }

  public int getTexture(){
    return texture;
  }

  /**
   * Setup FBO.
   */
  public void setup(final Resolution _resolution){
    /*same size already set up: nothing to do*/
    if(ObjectUtils.equals(resolution,_resolution)){
      return;
    }
        /* backup*/
    final int[] backups=new int[1];
    // Save the caller's bindings so setup leaves the GL binding state as it found it.
    GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING,backups,0);
    final int id_fbo=backups[0];
    GLES20.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING,backups,0);
    final int id_renderBuffer=backups[0];
    GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D,backups,0);
    final int id_texture2D=backups[0];

        /* release*/
    release();

        /*setup*/
    resolution=_resolution;
    // On any failure the partly built objects are deleted and resolution goes back to null, so the
    // next setup retries instead of returning early.
    try{
            /*Generate and bind a framebuffer.*/
      GLES20.glGenFramebuffers(1,backups,0);
      framebuffer=backups[0];
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,framebuffer);

            /*Generate and bind a renderbuffer.*/
      GLES20.glGenRenderbuffers(1,backups,0);
      renderbuffer=backups[0];
      GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER,renderbuffer);
      // A 16-bit depth buffer the same size as the colour texture; every attachment must share one
      // size for the buffer to be complete.
      GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,GLES20.GL_DEPTH_COMPONENT16,resolution.width(),resolution.height());

            /* Bind the renderbuffer to depth attachment point. */
      GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,GLES20.GL_DEPTH_ATTACHMENT,GLES20.GL_RENDERBUFFER,renderbuffer);

            /* Generate texture */
      GLES20.glGenTextures(1,backups,0);
      texture=backups[0];
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,texture);
      EglUtil.setupSampler(GLES20.GL_TEXTURE_2D);

            /* Allocate an rgba 8-bit texture for the currently bound texture object. */
      GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,0,GLES20.GL_RGBA,resolution.width(),resolution.height(),0,GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE,null);

            /* Bind the texture to color attachment point. */
      GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,GLES20.GL_COLOR_ATTACHMENT0,GLES20.GL_TEXTURE_2D,texture,0);

            /* check framebuffer complete. */
      final int status=GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
      if(status!=GLES20.GL_FRAMEBUFFER_COMPLETE){
        throw new RuntimeException("Failed to initialize framebuffer object "+status);
      }
    }catch(RuntimeException e){
      release();
      throw e;
    }

        /*restore*/
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,id_fbo);
    GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER,id_renderBuffer);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,id_texture2D);
  }

  /**
   * release FBO.
   */
  public void release(){
    // Null resolution marks the buffer as not set up; the renderer skips frames while it is null.
    resolution=null;

    final int[] temps=new int[1];
        /*release texture.*/
    temps[0]=texture;
    // GL ignores deleting name 0, so release does nothing when nothing has been created yet.
    GLES20.glDeleteTextures(1,temps,0);
    texture=0;
        /*release renderBuffer.*/
    temps[0]=renderbuffer;
    GLES20.glDeleteRenderbuffers(1,temps,0);
    renderbuffer=0;
        /*release fbo */
    temps[0]=framebuffer;
    GLES20.glDeleteFramebuffers(1,temps,0);
    framebuffer=0;
  }

  /**
   * Enable FBO.
   */
  public void enable(){
    // Later draws go into the texture until framebuffer 0 is bound again.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,framebuffer);
  }
}
