/*
 * The kinds of shader a ShaderEffect can name, NONE included.
 */
package com.talrivel.video.data.models.effects;

public enum ShaderType {
	NONE,
	SEPIA,
	GRAY,
	BLUR,
	SHARPEN,
	VIGNETTE,
	TONE_CURVE,
	FLASH
}
