/*
 * Applies a caller-supplied GlShader to video frames in two passes: the effect shader draws the
 * surface framebuffer's texture into an offscreen renderer framebuffer, then a default-constructed
 * GlShader draws that framebuffer's texture into whatever framebuffer 0 is. The framebuffers and
 * the second shader are created lazily and are sized in init, which start calls, from the output
 * resolution. The resolution and scale-type setters share one MVP matrix that both passes use.
 * That matrix is recomputed only when all three of those inputs are known.
 */
package com.talrivel.transcoder.effects;

import android.opengl.GLES20;

import com.galravex.EFramebufferObject;
import com.galravex.MVPMatrix;
import com.galravex.shader.GlShader;
import com.talrivel.transcoder.IVideoEffect;
import com.talrivel.transcoder.domain.FileSegment;
import com.utils.ConvertUtils;
import com.utils.Log;
import com.utils.ObjectUtils;
import com.utils.Resolution;
import com.utils.VideoScaleType;
import com.utils.executor.SuspendValue;

public class GlShaderEffect implements IVideoEffect {
	private final String TAG = Log.getTag(this);

	private Resolution inputResolution;
	private Resolution outputResolution;
	private VideoScaleType scaleType;

	private final GlShader glShader;
	/**
	 * Holds any segment passed to setSegment; getSegment returns whatever value this holder
	 * currently has.
	 */
	private final SuspendValue<FileSegment> segment;

	/**
	 * These three holders build their object on the first get, so no GL object exists before init
	 * runs; release resets them with a release callback, and a later get builds fresh ones.
	 */
	private final SuspendValue<EFramebufferObject> rendererFbo;
	private final SuspendValue<GlShader>           rendererShader;
	private final SuspendValue<EFramebufferObject> surfaceFbo;
	/**
	 * Shared by both draw passes; it keeps its initial state until updateMVPMatrix has an input
	 * resolution, an output resolution and a scale type.
	 */
	private final MVPMatrix                        mvpMatrix;

	public GlShaderEffect(final GlShader glShader) {
		this.rendererFbo = SuspendValue.of(EFramebufferObject::new);
		this.rendererShader = SuspendValue.of(GlShader::new);
		this.surfaceFbo = SuspendValue.of(EFramebufferObject::new);

		this.mvpMatrix = new MVPMatrix();

		this.glShader = glShader;
		// Default segment is taken lazily from the shader's time range
		this.segment = SuspendValue.of(() -> {
			GlShader shader = getGlShader();
			return new FileSegment(shader.getTimeStart(), shader.getTimeEnd());
		});
	}

	public GlShader getGlShader() {
		return glShader;
	}

	@Override
	public void setSegment(final FileSegment segment) {
		this.segment.set(segment);
	}

	@Override
	public FileSegment getSegment() {
		return segment.get();
	}

	@Override
	public void init() {
		// Every helper is sized from the output resolution, so setOutputResolution has to be
		// called before init or start.
		final Resolution outputResolution = this.outputResolution;
		getRendererFbo().setup(outputResolution);

		getRendererShader().setFrameSize(outputResolution);
		getRendererShader().setup();

		getSurfaceFbo().setup(outputResolution);

		getGlShader().setFrameSize(outputResolution);
		getGlShader().setup();
	}

	public EFramebufferObject getRendererFbo() {
		return rendererFbo.get();
	}

	public GlShader getRendererShader() {
		return rendererShader.get();
	}

	public EFramebufferObject getSurfaceFbo() {
		return surfaceFbo.get();
	}

	@Override
	public void start() {
		init();
	}

	@Override
	public void release() {
		getGlShader().release();
		// The effect shader is a plain field, so it is released directly; the three lazy helpers
		// are reset through their holders, each with its own release method.
		rendererShader.reset(GlShader::release);
		rendererFbo.reset(EFramebufferObject::release);
		surfaceFbo.reset(EFramebufferObject::release);
	}

	@Override
	public void applyEffect(final int textureId, final long presentationTimeUs, final float[] stMatrix) {
		final Resolution outputResolution = this.outputResolution;
		final int        width            = outputResolution.width();
		final int        height           = outputResolution.height();

		final EFramebufferObject rendererFbo = getRendererFbo();
		// First pass: while rendererFbo is enabled, the effect shader's output lands in that
		// framebuffer's texture instead of in the default framebuffer.
		rendererFbo.enable();
		{
			GLES20.glViewport(0, 0, width, height);

			final GlShader shader = getGlShader();
			// Both passes receive the frame time converted from microseconds by
			// ConvertUtils.usToMs, together with the same texture and MVP matrices.
			shader.setTimeOffset(ConvertUtils.usToMs(presentationTimeUs));
			shader.setStMatrix(stMatrix);
			shader.setMvpMatrix(mvpMatrix.getMatrix());
			shader.draw(getSurfaceFbo().getTexture());
		}
		// Binding framebuffer 0 restores the default target; without it the second pass would draw
		// into the very texture it samples.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		GLES20.glViewport(0, 0, width, height);
		// Second pass: copies the rendered texture to the default framebuffer through the helper
		// shader, using the same viewport size.
		GlShader rendererShader = getRendererShader();
		rendererShader.setTimeOffset(ConvertUtils.usToMs(presentationTimeUs));
		rendererShader.setStMatrix(stMatrix);
		rendererShader.setMvpMatrix(mvpMatrix.getMatrix());
		rendererShader.draw(rendererFbo.getTexture());
	}

	@Override
	public void setInputResolution(final Resolution inputResolution) {
		// Equal values return early, so repeated calls with the same resolution do not rebuild the
		// matrix.
		if (!ObjectUtils.equals(this.inputResolution, inputResolution)) {
			this.inputResolution = inputResolution;
			updateMVPMatrix();
		}
	}

	@Override
	public void setOutputResolution(final Resolution outputResolution) {
		if (!ObjectUtils.equals(this.outputResolution, outputResolution)) {
			this.outputResolution = outputResolution;
			updateMVPMatrix();
		}
	}

	public void setScaleType(final VideoScaleType scaleType) {
		if (!ObjectUtils.equals(this.scaleType, scaleType)) {
			this.scaleType = scaleType;
			updateMVPMatrix();
		}
	}

	private void updateMVPMatrix() {
		final Resolution     res      = outputResolution;
		final Resolution     input    = inputResolution;
		final VideoScaleType scalType = scaleType;

		// The matrix is applied only once all three inputs are non-null, so the three setters may
		// be called in any order.
		if (ObjectUtils.isNotNull(res, input, scalType)) {
			mvpMatrix.applyScale(res, input, scalType);
		}
	}

}
