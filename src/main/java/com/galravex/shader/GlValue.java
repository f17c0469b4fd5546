package com.galravex.shader;

/**
 * A value that a shader parameter sends to its location in the program.
 */
public interface GlValue {
    void bind(int location);
}
