package com.galravex;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL helpers. Every method needs a current GL context, so they are called on the GL thread only.
 */
public class EglUtil {

  private static final int FLOAT_SIZE_BYTES = 4;

  private EglUtil() {
  }

  /**
   * Compiles a shader of the given type; a compile error is thrown with the compiler's log.
   */
  public static int loadShader(final String source, final int type) {
    final int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    final int[] compiled = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
    if (compiled[0] == 0) {
      final String info = GLES20.glGetShaderInfoLog(shader);
      GLES20.glDeleteShader(shader);
      throw new IllegalStateException("Could not compile shader " + type + ": " + info);
    }
    return shader;
  }

  /**
   * Links a program from a vertex and a fragment shader; a link error is thrown with the log.
   */
  public static int createProgram(final int vertexShader, final int fragmentShader) {
    final int program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, vertexShader);
    GLES20.glAttachShader(program, fragmentShader);
    GLES20.glLinkProgram(program);
    final int[] linked = new int[1];
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
    if (linked[0] != GLES20.GL_TRUE) {
      final String info = GLES20.glGetProgramInfoLog(program);
      GLES20.glDeleteProgram(program);
      throw new IllegalStateException("Could not link program: " + info);
    }
    return program;
  }

  /**
   * An array buffer holding the given floats.
   */
  public static int createBuffer(final float[] data) {
    final FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * FLOAT_SIZE_BYTES)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer();
    buffer.put(data).position(0);

    final int[] buffers = new int[1];
    GLES20.glGenBuffers(1, buffers, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.length * FLOAT_SIZE_BYTES, buffer, GLES20.GL_STATIC_DRAW);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    return buffers[0];
  }

  public static int getCurrentFramebuffer() {
    final int[] framebuffer = new int[1];
    GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, framebuffer, 0);
    return framebuffer[0];
  }

  /**
   * Linear filtering and clamped edges for the texture bound to the target.
   */
  public static void setupSampler(final int target) {
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
  }

  /**
   * A new texture of the target (GL_TEXTURE_2D or the external OES target) with setupSampler
   * applied; it stays bound.
   */
  public static int createTexture(final int target) {
    final int[] textures = new int[1];
    GLES20.glGenTextures(1, textures, 0);
    GLES20.glBindTexture(target, textures[0]);
    setupSampler(target);
    return textures[0];
  }

  /**
   * A new 2D texture holding the bitmap.
   */
  public static int loadTexture(final Bitmap bitmap) {
    final int texture = createTexture(GLES20.GL_TEXTURE_2D);
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    return texture;
  }
}
