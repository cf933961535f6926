/*
 * Offers channel counts 1 and 2, with 0 as the optional keep-the-same entry, through the
 * integer-backed option combo box.
 */
package org.renvaren.app.builder.common.reader.audio.convert;

public class AudioNumChannelsComboBox extends AudioOptionComboBox {

	@SuppressWarnings("serial")
	public AudioNumChannelsComboBox(boolean hasKeepSameItem) {
		super(hasKeepSameItem);
	}

	@Override
	protected void addItems(boolean hasKeepSameItem) {
		if (hasKeepSameItem) {
			this.addItem(0);
		}
		this.addItem(1);
		this.addItem(2);
	}

}
