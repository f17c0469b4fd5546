/*
 * Chains child shaders into one pass. Each child draws into its own framebuffer object, and the
 * texture it produces becomes the next child's input. The group's own pass-through program then
 * draws the last texture into whichever framebuffer was bound before. Timing and matrix calls fan
 * out to every child, and the group's time range spans them all.
 */
package com.galravex.shader;

import android.opengl.GLES20;

import com.galravex.EFramebufferObject;
import com.galravex.EglUtil;
import com.utils.Resolution;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class GlShaderGroup extends GlShader {

    private final List<GlShader> shaders = new ArrayList<>();
    /**
     * Keyed by identity, so two children that compare equal still get separate framebuffers.
     */
    private final Map<GlShader, EFramebufferObject> fboMap = new IdentityHashMap<>();

    //----------------------------------------------------------------------------------------------
    // animation
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean inTimeRange(long timeOffset) {
        // In range when any child is; an empty group is never in range.
        for (GlShader shader : shaders) {
            if (shader.inTimeRange(timeOffset)) return true;
        }
        return false;
    }

    @Override
    public long getTimeStart() {
        // Earliest child start; with no children this stays Long.MAX_VALUE.
        long result = Long.MAX_VALUE;
        for (GlShader shader : shaders) {
            result = Math.min(result, shader.getTimeStart());
        }
        return result;
    }

    @Override
    public long getTimeEnd() {
        // Latest child end, starting from 0, so an empty group ends at 0.
        long result = 0;
        for (GlShader shader : shaders) {
            result = Math.max(result, shader.getTimeEnd());
        }
        return result;
    }

    @Override
    public void setTimeOffset(long timeOffset) {
        for (GlShader shader : shaders) {
            shader.setTimeOffset(timeOffset);
        }
        super.setTimeOffset(timeOffset);
    }

    @Override
    public void setStMatrix(float[] stMatrix) {
        for (GlShader shader : shaders) {
            shader.setStMatrix(stMatrix);
        }
        super.setStMatrix(stMatrix);
    }

    @Override
    public void setMvpMatrix(float[] mvpMatrix) {
        for (GlShader shader : shaders) {
            shader.setMvpMatrix(mvpMatrix);
        }
        super.setMvpMatrix(mvpMatrix);
    }

    //----------------------------------------------------------------------------------------------
    // public methods
    //----------------------------------------------------------------------------------------------

    public void addShader(GlShader shader) {
        // Only shaders added before setup get a framebuffer; one added later has no map entry and
        // is skipped in draw.
        shaders.add(shader);
    }

    public boolean hasShaders() {
        return !shaders.isEmpty();
    }

    // use for getting underlying shader by its exact class
    @SuppressWarnings("unchecked")
    public <T> T getShaderByType(Class<T> shaderClass) {
        for (GlShader shader : shaders) {
            if (shader.getClass() == shaderClass) return (T) shader;
        }
        return null;
    }

    //----------------------------------------------------------------------------------------------
    // main methods
    //----------------------------------------------------------------------------------------------

    @Override
    public void setup() {
        if (isActive()) return;

        // super.setup runs first and marks the group active, which lets the setFrameSize call
        // below pass its active check and size the new framebuffers.
        super.setup();

        for (GlShader shader : shaders) {
            shader.setup();
            EFramebufferObject fbo = new EFramebufferObject();
            fboMap.put(shader, fbo);
        }

        // send frame size
        setFrameSize(frameResolution);
    }

    @Override
    public void release() {
        // Releases and removes every child, so the group must be refilled with addShader before
        // another setup.
        for (GlShader shader : shaders) {
            shader.release();
        }
        shaders.clear();

        for (EFramebufferObject fbo : fboMap.values()) {
            fbo.release();
        }
        fboMap.clear();

        super.release();
    }

    @Override
    public void preload() {
        for (GlShader shader : shaders) {
            shader.preload();
        }
    }

    @Override
    public void setFrameSize(Resolution resolution) {
        // The size is stored even while inactive, so setup can pass it on later; children and
        // framebuffers are resized only once the group is active.
        super.setFrameSize(resolution);

        if (!isActive()) return;

        for (GlShader shader : shaders) {
            shader.setFrameSize(resolution);
        }

        for (EFramebufferObject fbo : fboMap.values()) {
            fbo.setup(resolution);
        }
    }

    @Override
    public void draw(int inputTexture) {
        if (!isActive()) return;

        // Remembered so the final pass goes to the caller's target rather than the last child's
        // framebuffer.
        int initialFramebuffer = EglUtil.getCurrentFramebuffer();

        int prevTexture = inputTexture;
        // With children A and B: A draws the input into its framebuffer, B draws A's texture into
        // its own, and B's texture is what the group draws.
        for (GlShader shader : shaders) {
            EFramebufferObject fbo = fboMap.get(shader);
            if (fbo != null) {
                fbo.enable();
                shader.draw(prevTexture);
                prevTexture = fbo.getTexture();
            }
        }

        // restore the framebuffer that was bound before drawing
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, initialFramebuffer);
        // With no children the input texture is drawn unchanged by the group's own program.
        super.draw(prevTexture);
    }

    //----------------------------------------------------------------------------------------------
    // sub methods
    //----------------------------------------------------------------------------------------------

}
