package org.renvaren.app.builder.common.reader.dialog.convert;

public class SamplingFrequencyComboBox extends AudioOptionComboBox {
	
	public SamplingFrequencyComboBox(boolean hasKeepSameItem) {
		super(hasKeepSameItem);
	}
	
	@Override
	protected void addItems(boolean hasKeepSameItem) {
		// Sampling rates in Hz, highest first, after an optional 0 "keep the same" entry.
		if (hasKeepSameItem) addItem(0);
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
		// For example, 44100 is shown as "44100 Hz", while 0 keeps the plain "keep the same" text
		// with no unit.
		if (value > 0) result += " Hz";
		return result;
	}

}
