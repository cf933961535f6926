/*
 * Number-of-channels choice (mono or stereo), with an optional 0 entry at the top that is shown as
 * "keep the same".
 */
package org.renvaren.app.builder.common.reader.dialog.convert;

public class AudioNumChannelsComboBox extends AudioOptionComboBox {
	
	public AudioNumChannelsComboBox(boolean hasKeepSameItem) {
		super(hasKeepSameItem);
	}
	
	@Override
	protected void addItems(boolean hasKeepSameItem) {
		if (hasKeepSameItem) addItem(0);
		addItem(1);
		addItem(2);
	}
	
}
