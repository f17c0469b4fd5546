/*
 * Animated parameter with no program and location -1; it only carries an animator.
 */
package com.galravex.shader;

public class GlExternalParam<T extends GlValue> extends GlAnimatedParam<T>{

    public GlExternalParam(String name) {
        super(-1, name);
    }

    @Override
    protected int initLocation() {
        return -1;
    }
}
