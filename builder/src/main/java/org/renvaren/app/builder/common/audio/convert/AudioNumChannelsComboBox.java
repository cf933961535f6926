/*
 * Offers channel counts 1 and 2, preceded by a 0 entry shown as keep-the-same when hasKeepSameItem
 * is true.
 */
package org.renvaren.app.builder.common.audio.convert;

public class AudioNumChannelsComboBox extends AudioOptionComboBox
{
	public AudioNumChannelsComboBox(boolean hasKeepSameItem)
	{
		super(hasKeepSameItem);
	}

	@Override
	protected void addItems(boolean hasKeepSameItem)
	{
		if (hasKeepSameItem)
			addItem(0);

		addItem(1);
		addItem(2);
	}
}
