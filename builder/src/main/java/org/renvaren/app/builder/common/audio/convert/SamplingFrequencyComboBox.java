/*
 * Fills the combo box with fixed sample rates from highest to lowest, with an optional 0 entry
 * first. Positive values get " Hz" added to the base display name.
 */
package org.renvaren.app.builder.common.audio.convert;

/**
 * Preset sample rates used for converted audio.
 */
public class SamplingFrequencyComboBox extends AudioOptionComboBox {
	public SamplingFrequencyComboBox(boolean hasKeepSameItem) {
		super(hasKeepSameItem);
	}

	@Override
	protected void addItems(boolean hasKeepSameItem) {
		if (hasKeepSameItem) {
			addItem(0);
		}

		addItem(48000);
		addItem(44100);
		addItem(32000);
		addItem(22050);
		addItem(11025);
		addItem(8000);
	}

	@Override
	protected String getDisplayName(int value) {
		String result = super.getDisplayName(value);
		// The 0 entry gets no unit.
		if (value > 0) {
			result += " Hz";
		}
		return result;
	}
}
