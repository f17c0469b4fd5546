/*
 * Draws one texture onto a full-screen quad with a compiled GL program and manages the parameters
 * and timing around it. setup compiles both shaders, links the program, uploads the quad, caches
 * param locations and then checks the params for animators. draw binds the quad and input texture,
 * moves each animator to the current time offset, binds uniform values, runs the onDraw hook and
 * issues the draw call. Params live in a name-keyed map filled by lazy holders, which release
 * clears and resets so the next setup builds them against the new program.
 */
package com.galravex.shader;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.galravex.EglUtil;
import com.utils.Log;
import com.utils.Resolution;
import com.utils.executor.Executor;
import com.utils.executor.SuspendValue;
import com.utils.runnable.ValueCallable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class GlShader {

    //----------------------------------------------------------------------------------------------
    // region Animator
    //----------------------------------------------------------------------------------------------

    protected long prevTimeOffset;
    /**
     * Latest offset passed to setTimeOffset; the one before it is kept in prevTimeOffset.
     */
    private long timeOffset;

    private long timeStart;
    private long timeEnd;
    /**
     * Set only by initAnimator during setup: true when any registered animated param has an
     * animator.
     */
    private boolean hasAnimation = false;
    /**
     * Only stored here and read back by useAnimation; nothing in this class acts on it.
     */
    private boolean useAnimation = false;

    public boolean hasAnimation() {
        return hasAnimation;
    }

    public boolean useAnimation() {
        return useAnimation;
    }

    public void setUseAnimation(boolean useAnimation) {
        this.useAnimation = useAnimation;
    }

    public void setTimeStart(long timeStart) {
        Log.d(TAG, "setTimeStart: ", timeStart);
        this.timeStart = timeStart;
    }

    public long getTimeStart() {
        return timeStart;
    }

    public void setTimeEnd(long timeEnd) {
        Log.d(TAG, "setTimeEnd: ", timeEnd);
        this.timeEnd = timeEnd;
    }

    public long getTimeEnd() {
        return timeEnd;
    }

    /**
     * Both bounds are inclusive: with start 1000 and end 2000, offsets 1000 and 2000 are in range
     * and 2001 is not.
     */
    public boolean inTimeRange(long timeOffset) {
        return timeOffset >= getTimeStart() && timeOffset <= getTimeEnd();
    }

    public void setTimeOffset(long timeOffset) {
        // Each call shifts the old offset into prevTimeOffset: after 100 then 140, getTimeOffset
        // is 140 and getPrevTimeOffset is 100.
        this.prevTimeOffset = this.timeOffset;
        this.timeOffset = timeOffset;
    }

    public long getTimeOffset() {
        return this.timeOffset;
    }

    /**
     * Time into this shader's own animation: offset 1500 with start 1000 gives 500; an offset
     * before the start gives a negative value, which setAnimatorTime ignores.
     */
    public long getAnimatorTime() {
        return getTimeOffset() - getTimeStart();
    }

    /**
     * With start 1000 and end 2000 this is 1000; the animators keep their own durations and are
     * not scaled to it.
     */
    public long getAnimatorDuration() {
        return getTimeEnd() - getTimeStart();
    }

    public long getPrevTimeOffset() {
        return prevTimeOffset;
    }

    /**
     * Must run after initGlParams, because subclasses create and register their animated params
     * and animators there; params registered later are not seen until the next setup.
     */
    protected void initAnimator() {
        this.hasAnimation = false;
        List<GlParam<?>> params = getGlParams();
        for (GlParam<?> param : params) {
            // Only GlAnimatedParam instances count; attribute and plain uniform params are
            // skipped.
            Executor.doIfCast(param, GlAnimatedParam.class, animatedParam -> {
                // get flag from params
                if (animatedParam.hasAnimator()) {
                    this.hasAnimation = true;
                }
            });
            // break if there is any animation
            if (hasAnimation) break;
        }
    }

    protected void releaseAnimation() {
        // not implemented
    }

    //----------------------------------------------------------------------------------------------
    // Params
    //----------------------------------------------------------------------------------------------

    private int program;
    private int vertexBuffer;

    /**
     * Keyed by param name, so registering a second param with the same name replaces the first.
     */
    private final Map<String, GlParam<?>> params = new HashMap<>();
    /**
     * Every holder made by createLazyParam, kept so release can reset them.
     */
    private final List<SuspendValue<?>> lazyParams = new ArrayList<>();

    protected <T extends GlParam<?>> T registerGlParam(T param) {
        params.put(param.name, param);
        return param;
    }

    public int getProgram() {
        return program;
    }

    public List<GlParam<?>> getGlParams() {
        // Returns a new list, so callers can loop over it while params are registered; the order
        // follows the HashMap and is not fixed.
        return new ArrayList<>(params.values());
    }

    /**
     * Touching each built-in param makes its holder create it with the current program and cache
     * its location; subclasses call super and then set up their own params.
     */
    protected void initGlParams() {
        getPositionParam().init();
        getTextureCoordParam().init();
        getTextureParam().init();
    }

    /**
     * Skipped unless setup found an animator; every animated param gets the same elapsed time for
     * the frame.
     */
    protected void prepareGlParams() {
        if (hasAnimation()) {
            long animatorTime = getAnimatorTime();
            List<GlParam<?>> params = getGlParams();
            for (GlParam<?> param : params) {
                Executor.doIfCast(param, GlAnimatedParam.class, animatedParam -> {
                    animatedParam.setAnimatorTime(animatorTime);
                });
            }
        }
    }

    /**
     * Only GlUniformParam instances push a value here; the built-in attributes and sampler are not
     * in the map and are handled in draw.
     */
    protected void bindGlParams() {
        List<GlParam<?>> params = getGlParams();
        for (GlParam<?> param : params) {
            Executor.doIfCast(param, GlUniformParam.class, GlUniformParam::bindValue);
        }
    }


    //----------------------------------------------------------------------------------------------
    // Inputs params
    //----------------------------------------------------------------------------------------------

    private final SuspendValue<GlAttribParam<GlVec4>> aPositionParam = new SuspendValue<>(() -> new GlAttribParam<>(getProgram(), "aPosition"));
    /**
     * These three holders call getProgram when first read, so they must not be read before setup
     * links the program; they are not in lazyParams or the map, so release resets them directly.
     */
    private final SuspendValue<GlAttribParam<GlVec4>> aTextureCoordParam = new SuspendValue<>(() -> new GlAttribParam<>(getProgram(), "aTextureCoord"));
    private final SuspendValue<GlUniformParam<GlValue>> sTextureParam = new SuspendValue<>(() -> new GlUniformParam<>(getProgram(), "sTexture"));

    protected GlAttribParam<GlVec4> getPositionParam() {
        return aPositionParam.get();
    }

    protected GlAttribParam<GlVec4> getTextureCoordParam() {
        return aTextureCoordParam.get();
    }

    public GlUniformParam<GlValue> getTextureParam() {
        return sTextureParam.get();
    }


    //----------------------------------------------------------------------------------------------
    // GLObjects
    //----------------------------------------------------------------------------------------------

    private int vertexShader;
    private int fragmentShader;

    /**
     * AtomicBoolean, so isActive sees the latest value from any thread.
     */
    private final AtomicBoolean isActive = new AtomicBoolean(false);

    public boolean isActive() {
        return isActive.get();
    }

    //----------------------------------------------------------------------------------------------
    // Layout constants
    //----------------------------------------------------------------------------------------------

    private static final int FLOAT_SIZE_BYTES = 4;

    protected static final int VERTICES_DATA_POS_SIZE = 3;
    protected static final int VERTICES_DATA_UV_SIZE = 2;
    /**
     * Each vertex holds 3 position floats and 2 texture floats, so the stride is (3 + 2) * 4 = 20
     * bytes.
     */
    protected static final int VERTICES_DATA_STRIDE_BYTES = (VERTICES_DATA_POS_SIZE + VERTICES_DATA_UV_SIZE) * FLOAT_SIZE_BYTES;

    //----------------------------------------------------------------------------------------------
    // Vertex Data
    //----------------------------------------------------------------------------------------------

    protected static final int VERTICES_DATA_POS_OFFSET = 0 * FLOAT_SIZE_BYTES;
    /**
     * Texture coordinates start after the three position floats: 3 * 4 = 12 bytes into each
     * vertex.
     */
    protected static final int VERTICES_DATA_UV_OFFSET = 3 * FLOAT_SIZE_BYTES;

    /**
     * Four vertices in triangle-strip order covering clip space from -1 to 1, with texture v equal
     * to 1 at the top.
     */
    private static final float[] VERTICES_DATA = {
            -1.0f, 1.0f, 0.0f,    0.0f, 1.0f, // top left
            1.0f, 1.0f, 0.0f,      1.0f,1.0f, // top right
            -1.0f,-1.0f, 0.0f,     0.0f, 0.0f, // bottom left
            1.0f,-1.0f, 0.0f,      1.0f, 0.0f, // bottom right
    };

    //----------------------------------------------------------------------------------------------
    // Shader code
    //----------------------------------------------------------------------------------------------

    @SuppressWarnings("SpellCheckingInspection")
    private final String vertexShaderSource;

    @SuppressWarnings("SpellCheckingInspection")
    private final String fragmentShaderSource;

    //----------------------------------------------------------------------------------------------
    // Frame Resolution
    //----------------------------------------------------------------------------------------------

    protected Resolution frameResolution;

    //----------------------------------------------------------------------------------------------
    // Main methods
    //----------------------------------------------------------------------------------------------

    public void setMvpMatrix(float[] mvpMatrix) {
        // empty
    }

    public void setStMatrix(float[] stMatrix) {
        // empty
    }

    /**
     * Each GL object is created only while its handle is still 0, so a repeated call creates
     * nothing twice; the active flag is set last, so draw does nothing until every step has run.
     */
    public void setup() {
        if (isActive()) return;

        if (vertexShader == 0)
            vertexShader = EglUtil.loadShader(vertexShaderSource, GLES20.GL_VERTEX_SHADER);

        if (fragmentShader == 0)
            fragmentShader = EglUtil.loadShader(fragmentShaderSource, GLES20.GL_FRAGMENT_SHADER);

        // The program links the two shader handles above, so they must exist first.
        if (program == 0)
            program = EglUtil.createProgram(vertexShader, fragmentShader);

        if (vertexBuffer == 0)
            vertexBuffer = EglUtil.createBuffer(VERTICES_DATA);

        // cache param locations for the current program
        initGlParams();

        // init animation params
        initAnimator();

        isActive.set(true);
    }


    /**
     * Clears the active flag first so draw stops, then deletes each GL object and zeroes its
     * handle so setup creates it again.
     */
    public void release() {
        isActive.set(false);

        releaseAnimation();

        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }

        if (vertexShader != 0) {
            GLES20.glDeleteShader(vertexShader);
            vertexShader = 0;
        }

        if (fragmentShader != 0) {
            GLES20.glDeleteShader(fragmentShader);
            fragmentShader = 0;
        }

        if (vertexBuffer != 0) {
            GLES20.glDeleteBuffers(1, new int[]{vertexBuffer}, 0);
            vertexBuffer = 0;
        }

        // Dropping the map and resetting every lazy holder makes the next setup create and
        // register fresh params, with locations looked up in the new program.
        params.clear();
        for (SuspendValue<?> param : lazyParams) {
            param.reset();
        }
        aPositionParam.reset();
        aTextureCoordParam.reset();
        sTextureParam.reset();
    }

    public void preload() {

    }

    public void setFrameSize(Resolution frameResolution) {
        this.frameResolution = frameResolution;
    }

    /**
     * Nothing is drawn before setup or after release.
     */
    public void draw(int inputTexture) {
        if (!isActive()) return;

        useProgram();

        // The attribute pointers below take byte offsets into this bound buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);

        getPositionParam().apply(location -> {
            GLES20.glEnableVertexAttribArray(location);
            GLES20.glVertexAttribPointer(location, VERTICES_DATA_POS_SIZE,
                    GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES,
                    VERTICES_DATA_POS_OFFSET);
        });

        getTextureCoordParam().apply(location -> {
            GLES20.glEnableVertexAttribArray(location);
            GLES20.glVertexAttribPointer(location, VERTICES_DATA_UV_SIZE,
                    GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES,
                    VERTICES_DATA_UV_OFFSET);
        });

        // Texture unit 0 holds the input, and the sampler uniform is set to 0 to read from it.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);

        getTextureParam().apply(location -> GLES20.glUniform1i(location, 0));

        // update animator states
        prepareGlParams();

        // send uniforms to program
        bindGlParams();

        // custom objects, textures, etc
        onDraw(inputTexture);

        // Four vertices in a strip give two triangles covering the whole viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Attributes are disabled and the texture and buffer unbound so later GL work does not
        // inherit them.
        getPositionParam().apply(GLES20::glDisableVertexAttribArray);
        getTextureCoordParam().apply(GLES20::glDisableVertexAttribArray);

        // unbind textures
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Rebinds the input texture to unit 0 after the hook, since a subclass onDraw may change the
     * active unit or the bound texture before glDrawArrays samples unit 0.
     */
    private void onDraw(int inputTexture) {
        // custom objects, textures, etc
        onDraw();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
    }

    //----------------------------------------------------------------------------------------------
    // Sub methods
    //----------------------------------------------------------------------------------------------

    protected void useProgram() {
        GLES20.glUseProgram(program);
    }

    /**
     * Hook run inside draw after uniforms are bound and before the quad is drawn; empty by
     * default.
     */
    protected void onDraw() {
    }

    /**
     * Lets subclasses reach the quad buffer; it is 0 before setup and after release.
     */
    protected final int getVertexBuffer() {
        return vertexBuffer;
    }

    //----------------------------------------------------------------------------------------------
    // Constructor
    //----------------------------------------------------------------------------------------------

    protected final String TAG = Log.getTag(getClass());

    /**
     * Only stores the sources; nothing is compiled until setup.
     */
    public GlShader(String vertexShaderSource, String fragmentShaderSource) {
        this.vertexShaderSource = vertexShaderSource;
        this.fragmentShaderSource = fragmentShaderSource;
    }

    public GlShader() {
        this(DEFAULT_VERTEX_SHADER, DEFAULT_FRAGMENT_SHADER);
    }

    /**
     * Reads both shader sources from string resources.
     */
    public GlShader(Resources resources, int vertexShaderResId, int fragmentShaderResId) {
        this(resources.getString(vertexShaderResId), resources.getString(fragmentShaderResId));
    }

    //----------------------------------------------------------------------------------------------
    // Locations
    //----------------------------------------------------------------------------------------------

    protected GlParam<?> getParam(String name) {
        // Uses the registered param when there is one and only queries the program on a miss; this
        // reads the current program, so it must follow setup.
        GlParam<?> param = params.get(name);
        if (param == null) {
            // find new param, it can be attrib or uniform
            param = findGlParam(name);
            registerGlParam(param);
        }
        return param;
    }

    private GlParam<?> findGlParam(String name) {
        // try find uniform first
        int program = getProgram();
        // A name found as a uniform is never tried as an attribute; a name that is neither throws
        // IllegalArgumentException.
        if (GLES20.glGetUniformLocation(program, name) >= 0) {
            return new GlUniformParam<>(program, name);
        } else if (GLES20.glGetAttribLocation(program, name) >= 0) {
            return new GlAttribParam<>(program, name);
        } else {
            throw new IllegalArgumentException("Param not found: " + name);
        }
    }

    /**
     * Both helpers defer creation until first use, so getProgram is read only after setup has
     * linked the program.
     */
    protected SuspendValue<GlUniformFloatParam> createUniformFloatParam(String name) {
        return createLazyParam(() -> new GlUniformFloatParam(getProgram(), name));
    }

    protected SuspendValue<GlUniformIntParam> createUniformIntParam(String name) {
        return createLazyParam(() -> new GlUniformIntParam(getProgram(), name));
    }

    /**
     * Registers the param on first get; release resets the holder, so the next setup registers a
     * new one with the new program.
     */
    protected <T extends GlParam<?>> SuspendValue<T> createLazyParam(ValueCallable<T> factory) {
        // The factory must not return null, since registerGlParam reads the param's name.
        SuspendValue<T> param = new SuspendValue<>(() -> registerGlParam(factory.call()));
        lazyParams.add(param);
        return param;
    }

    ///region ShaderSources --------------------------------------------------------------------###

    protected static final String DEFAULT_VERTEX_SHADER =
            """
                    attribute vec4 aPosition;
                    attribute vec4 aTextureCoord;
                    varying highp vec2 vTextureCoord;
                    void main() {
                      gl_Position = aPosition;
                      vTextureCoord = aTextureCoord.xy;
                    }
                    """;

    /**
     * Both default sources pass the quad position through and sample sTexture at the interpolated
     * coordinate, drawing a plain copy of the input.
     */
    protected static final String DEFAULT_FRAGMENT_SHADER =
            """
                    precision mediump float;
                    varying highp vec2 vTextureCoord;
                    uniform lowp sampler2D sTexture;
                    void main() {
                      gl_FragColor = texture2D(sTexture, vTextureCoord);
                    }
                    """;

//endregion ShaderSources -------------------------------------------------------------------------##@
}
