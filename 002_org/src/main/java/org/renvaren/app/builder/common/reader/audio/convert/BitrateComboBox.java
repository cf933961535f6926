/*
 * Lists bitrates from 128000 down to 8000 bit/s and shows each one in kilobits per second.
 */
package org.renvaren.app.builder.common.reader.audio.convert;

import java.text.DecimalFormat;

public class BitrateComboBox extends AudioOptionComboBox {

	@SuppressWarnings("serial")
	public BitrateComboBox(boolean hasKeepSameItem) {
		super(hasKeepSameItem);
	}

	@Override
	protected void addItems(boolean hasKeepSameItem) {
		if (hasKeepSameItem) {
			this.addItem(0);
		}
		this.addItem(128000);
		this.addItem(64000);
		this.addItem(48000);
		this.addItem(32000);
		this.addItem(24000);
		this.addItem(16000);
		this.addItem(12200);
		this.addItem(8000);
	}
	
	/**
	 * For example, 12200 becomes 12.2 and shows as "12.2 kbps", and 64000 shows as "64 kbps". A
	 * value of 0 keeps the base keep-the-same label. The decimal mark follows the default locale.
	 */
	@Override
	protected String getDisplayName(int value) {
		String result = super.getDisplayName(value);
		if (value > 0) {
			double kbps = value / 1000.0;
			DecimalFormat df = new DecimalFormat("#.#");
			result = df.format(kbps) + " kbps";
		}
		
		return result;
	}

}
