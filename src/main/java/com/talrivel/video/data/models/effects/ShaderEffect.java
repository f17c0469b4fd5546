/*
 * An effect that names a fixed ShaderType and carries a mutable settings string. The string stays
 * null until setShaderSettings is called.
 */
package com.talrivel.video.data.models.effects;

public class ShaderEffect implements IEffect {

	private final ShaderType shaderType;
	private String shaderSettings;

	public ShaderEffect(ShaderType shaderType) {
		this.shaderType = shaderType;
	}

	public ShaderType getShaderType() {
		return shaderType;
	}

	public String getShaderSettings() {
		return shaderSettings;
	}

	public void setShaderSettings(String shaderSettings) {
		this.shaderSettings = shaderSettings;
	}
}
