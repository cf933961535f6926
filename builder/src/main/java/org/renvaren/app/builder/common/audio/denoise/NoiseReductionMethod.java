/*
 * Enumerates the two noise-reduction choices, RNNOISE and DPDFNET.
 */
package org.renvaren.app.builder.common.audio.denoise;

public enum NoiseReductionMethod {
	RNNOISE,
	DPDFNET
}
