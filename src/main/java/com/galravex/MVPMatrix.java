/*
 * Builds a model-view-projection matrix as projection × view × scale, where the constructor fixes
 * projection and view and only the scale varies. applyScale turns frame and view aspect ratios
 * into x and y scales, and setScale rebuilds the product; getMatrix returns the same array that
 * each later setScale overwrites.
 */
package com.galravex;

import android.opengl.Matrix;

import com.utils.Resolution;
import com.utils.VideoScaleType;

public class MVPMatrix {

  private final float[] mvpMatrix = new float[16];
  private final float[] projMatrix = new float[16];
  private final float[] viewMatrix = new float[16];
  private final float[] scaleMatrix=new float[16];
  private final float[] viewScaleMatrix=new float[16];

  public MVPMatrix(){

    // The camera sits at z=1 looking at the origin, so the z=0 plane lies on the near plane and x,
    // y in -1..1 fill the clip space.
    Matrix.frustumM(projMatrix,0,-1.0f,1.0f,-1.0f,1.0f,1.0f,2.0f);

    Matrix.setLookAtM(viewMatrix,0,
            0.0f,0.0f,1.0f,
            0.0f,0.0f,0.0f,
            0.0f,1.0f,0.0f);

  }

  public void setScale(final float scaleX,final float scaleY){
    Matrix.setIdentityM(scaleMatrix,0);
    Matrix.scaleM(scaleMatrix,0,scaleX,scaleY,1.0f);
    updateMVPMatrix();
  }

  private void updateMVPMatrix(){
    Matrix.multiplyMM(viewScaleMatrix,0,viewMatrix,0,scaleMatrix,0);
    Matrix.multiplyMM(mvpMatrix,0,projMatrix,0,viewScaleMatrix,0);
  }

  public float[] getMatrix(){
    return mvpMatrix;
  }

  /**
   * For example, with frame ratio 2 and view ratio 0.5, FIT_WIDTH gives x 1 and y 2×(1/0.5)=4,
   * while FIT_HEIGHT gives x (1/2)×0.5=0.25 and y 1.
   */
  public void applyScale(final Resolution frame,final Resolution view,final VideoScaleType scaleType){
    final float ratioView=view.aspectRatio();
    final boolean isPortrait=view.isPortrait();
    float ratioFrame=frame.aspectRatio();
    float scaleX=1.0f;
    switch(scaleType){
      case CENTER_CROP:
      case MAX_SIZE:
        if(isPortrait){
          ratioFrame=ratioFrame*(1.0f/ratioView);
        }else{
          scaleX=scaleX*ratioView;
        }
        break;
      case FIT_WIDTH:
        ratioFrame=ratioFrame*(1.0f/ratioView);
        break;
      case FIT_HEIGHT:
        scaleX=scaleX*(1.0f/ratioFrame)*ratioView;
        ratioFrame=1.0f;
        break;
      default:
        ratioFrame=1.0f;
        break;
    }
    /*ratioFrame is used as the vertical scale*/
    setScale(scaleX,ratioFrame);
  }
}
