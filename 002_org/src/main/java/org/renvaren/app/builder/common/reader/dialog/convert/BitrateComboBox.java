/*
 * Bitrate choice in bits per second, shown as kbps, with an optional 0 "keep the same" entry at
 * the top.
 */
package org.renvaren.app.builder.common.reader.dialog.convert;

import java.text.DecimalFormat;

public class BitrateComboBox extends AudioOptionComboBox {
	
	public BitrateComboBox(boolean hasKeepSameItem) {
		super(hasKeepSameItem);
	}
	
	@Override
	protected void addItems(boolean hasKeepSameItem) {
		if (hasKeepSameItem) addItem(0);
		addItem(128000);
		addItem(64000);
		addItem(48000);
		addItem(32000);
		addItem(24000);
		addItem(16000);
		addItem(12200);
		addItem(8000);

	}

	@Override
	protected String getDisplayName(int value) {
		// The base text is used only for 0; positive values are replaced by their kbps form.
		String result = super.getDisplayName(value);
		if (value > 0) {
			double kbps = value / 1000.0;
	        // The "#.#" pattern drops a zero fraction: 128000 gives "128 kbps" and 12200 gives
	        // "12.2 kbps". The decimal separator follows the default locale.
	        DecimalFormat df = new DecimalFormat("#.#");
	        result = df.format(kbps) + " kbps";
		}
		return result;
	}
}
