package com.galravex.shader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The flash level is driven by the shader's time offset relative to its start; GL itself draws
 * nothing here.
 */
@RunWith(RobolectricTestRunner.class)
public class GlFlashShaderTest {

    private static float drawAt(GlFlashShader shader, long timeOffsetMs) {
        shader.setTimeOffset(timeOffsetMs);
        shader.draw(0);
        return shader.getFlashParam().<Float>getAnimatedValue();
    }

    @Test
    public void levelFollowsTheTimeSinceStart() {
        GlFlashShader shader = new GlFlashShader();
        shader.setTimeStart(1000);
        shader.setTimeEnd(1500);
        shader.setup();
        assertTrue(shader.hasAnimation());

        assertEquals(0.5f, drawAt(shader, 1000), 1e-4f);
        // Half way through the 500 ms flash (eased), the middle key value.
        assertEquals(0.9f, drawAt(shader, 1250), 1e-4f);
        // Before the start the animator keeps its last value.
        assertEquals(0.9f, drawAt(shader, 900), 1e-4f);
        // After the end it rests at the last key value.
        assertEquals(0.5f, drawAt(shader, 2000), 1e-4f);

        // The preview releases a shader and sets it up again in a new GL context: it flashes again.
        shader.release();
        shader.setup();
        assertTrue(shader.hasAnimation());
        assertEquals(0.9f, drawAt(shader, 1250), 1e-4f);
    }
}
