/*
 * Builds one curve from the composite control points and writes it into the R, G and B of every
 * texel of a lookup row, so all three channels are mapped the same way. The fragment shader reads
 * each channel's value as the x coordinate of that row. setRgbCompositeControlPoints may run on
 * another thread: it swaps the volatile array and raises the changed flag, and onDraw on the GL
 * thread clears the flag and uploads again. The texture is made on first draw and deleted in
 * release.
 */
package com.galravex.shader;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.galravex.EglUtil;
import com.utils.executor.SuspendValue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Maps each colour channel through a tone curve: a natural cubic spline through the control
 * points, sampled into a 256x1 lookup texture on unit 3. New points are uploaded on the next draw.
 */
public class GlToneCurveShader extends GlShader {

    private static final int CURVE_SIZE = 256;
    /**
     * initGlParams sets the sampler uniform to this unit and onDraw binds the curve texture on it,
     * so both must use the same number.
     */
    private static final int CURVE_TEXTURE_UNIT = 3;

    @SuppressWarnings("SpellCheckingInspection")
    private static final String FRAGMENT_SHADER =
            """
                    precision mediump float;
                    varying highp vec2 vTextureCoord;
                    uniform lowp sampler2D sTexture;
                    uniform lowp sampler2D toneCurveTexture;
                    void main() {
                      lowp vec4 color = texture2D(sTexture, vTextureCoord);
                      lowp float r = texture2D(toneCurveTexture, vec2(color.r, 0.0)).r;
                      lowp float g = texture2D(toneCurveTexture, vec2(color.g, 0.0)).g;
                      lowp float b = texture2D(toneCurveTexture, vec2(color.b, 0.0)).b;
                      gl_FragColor = vec4(r, g, b, color.a);
                    }
                    """;

    private final SuspendValue<GlUniformIntParam> toneCurveParam = createUniformIntParam("toneCurveTexture");

    /**
     * These points lie on the line y = x, so the curve is the identity until other points are set.
     */
    private volatile PointF[] rgbCompositeControlPoints = {
            new PointF(0.0f, 0.0f),
            new PointF(0.5f, 0.5f),
            new PointF(1.0f, 1.0f)};
    /**
     * Starts true so the first upload happens, and is raised again whenever the texture is made
     * anew.
     */
    private final AtomicBoolean curveChanged = new AtomicBoolean(true);
    private int curveTexture;

    public GlToneCurveShader() {
        super(DEFAULT_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    public void setRgbCompositeControlPoints(PointF[] points) {
        rgbCompositeControlPoints = points;
        curveChanged.set(true);
    }

    @Override
    protected void initGlParams() {
        super.initGlParams();
        toneCurveParam.get().setValue(CURVE_TEXTURE_UNIT);
    }

    @Override
    protected void onDraw() {
        // Creating and binding both act on the active unit, so unit 3 is selected first.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + CURVE_TEXTURE_UNIT);
        // Zero means no texture yet or released since; a new texture holds no image, so the curve
        // is uploaded even if the points did not change.
        if (curveTexture == 0) {
            curveTexture = EglUtil.createTexture(GLES20.GL_TEXTURE_2D);
            curveChanged.set(true);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, curveTexture);
        }
        // The flag is cleared before the points are read, so points set during the upload raise it
        // again and are uploaded on the next draw.
        if (curveChanged.compareAndSet(true, false)) {
            byte[] curve = createCurve(rgbCompositeControlPoints);
            // Four bytes per entry: the curve value in R, G and B, and alpha 255.
            byte[] rgba = new byte[CURVE_SIZE * 4];
            for (int i = 0; i < CURVE_SIZE; i++) {
                rgba[i * 4] = curve[i];
                rgba[i * 4 + 1] = curve[i];
                rgba[i * 4 + 2] = curve[i];
                rgba[i * 4 + 3] = (byte) 0xFF;
            }
            // A 256x1 texture; with the linear filtering from createTexture, a channel value
            // between entries is interpolated.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, CURVE_SIZE, 1, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(rgba));
        }
    }

    /**
     * The spline through the points (x and y in 0..1, sorted by x) at 256 steps, clamped to 0..255.
     */
    private static byte[] createCurve(PointF[] points) {
        // Sorting a clone leaves the caller's array in its order; at least one point is required.
        PointF[] sorted = points.clone();
        Arrays.sort(sorted, (a, b) -> Float.compare(a.x, b.x));
        double[] secondDerivative = secondDerivative(sorted);
        byte[] curve = new byte[CURVE_SIZE];
        // Only moves forward, since x rises with i, so the whole curve scans the points once.
        int segment = 0;
        for (int i = 0; i < CURVE_SIZE; i++) {
            // Sample i sits at x = i / 255, so sample 0 is x = 0 and sample 255 is x = 1.
            double x = i / (double) (CURVE_SIZE - 1);
            double y;
            // Outside the points' x range the curve is held flat at the nearest end point's y.
            if (x <= sorted[0].x) {
                y = sorted[0].y;
            } else if (x >= sorted[sorted.length - 1].x) {
                y = sorted[sorted.length - 1].y;
            } else {
                // Advance to the segment whose right end is at or past x; the range checks above
                // keep segment + 1 inside the array.
                while (x > sorted[segment + 1].x) {
                    segment++;
                }
                PointF p0 = sorted[segment];
                PointF p1 = sorted[segment + 1];
                double h = p1.x - p0.x;
                double t = (x - p0.x) / h;
                double a = 1 - t;
                // Linear interpolation between the two points plus a cubic correction from the
                // second derivatives at both ends; for points (0,0), (0.5,0.5) and (1,1) every
                // second derivative is 0, so y = x.
                y = a * p0.y + t * p1.y
                        + ((a * a * a - a) * secondDerivative[segment] + (t * t * t - t) * secondDerivative[segment + 1]) * h * h / 6.0;
            }
            // The spline can overshoot between points, so y is clamped to 0..1 before scaling; y =
            // 0.5 gives round(127.5) = 128, and values above 127 become negative bytes that GL
            // reads as unsigned.
            curve[i] = (byte) Math.round(Math.max(0, Math.min(1, y)) * 255);
        }
        return curve;
    }

    /**
     * Second derivatives of the natural spline (zero at both ends), by the tridiagonal system.
     */
    private static double[] secondDerivative(PointF[] p) {
        // The forward sweep leaves y2[0] and u[0] at 0 for the natural end, and y2[n − 1] is never
        // written, so it stays 0 too.
        int n = p.length;
        double[] y2 = new double[n];
        double[] u = new double[n];
        for (int i = 1; i < n - 1; i++) {
            double sig = (p[i].x - p[i - 1].x) / (p[i + 1].x - p[i - 1].x);
            double q = sig * y2[i - 1] + 2.0;
            y2[i] = (sig - 1.0) / q;
            // The change in slope across point i; it is zero when the point lies on the line
            // through its neighbours.
            double slope = (p[i + 1].y - p[i].y) / (p[i + 1].x - p[i].x) - (p[i].y - p[i - 1].y) / (p[i].x - p[i - 1].x);
            u[i] = (6.0 * slope / (p[i + 1].x - p[i - 1].x) - sig * u[i - 1]) / q;
        }
        // Back substitution from the end turns the elimination factors into second derivatives;
        // with two points the first loop does not run and both stay 0, a straight line.
        for (int k = n - 2; k >= 0; k--) {
            y2[k] = y2[k] * y2[k + 1] + u[k];
        }
        return y2;
    }

    @Override
    public void release() {
        super.release();
        // Only a texture this shader made is deleted; resetting to zero makes the next draw create
        // and fill a new one.
        if (curveTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{curveTexture}, 0);
            curveTexture = 0;
        }
    }
}
