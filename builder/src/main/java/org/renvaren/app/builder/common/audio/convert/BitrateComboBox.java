/*
 * Lists bitrates in bits per second, from 128000 down to 8000, and displays each one in kilobits
 * per second.
 */
package org.renvaren.app.builder.common.audio.convert;

import java.text.DecimalFormat;

public class BitrateComboBox extends AudioOptionComboBox
{
	public BitrateComboBox(boolean hasKeepSameItem)
	{
		super(hasKeepSameItem);
	}

	@Override
	protected void addItems(boolean hasKeepSameItem)
	{
		if (hasKeepSameItem)
			addItem(0);

		addItem(128 * 1000);
		addItem(64 * 1000);
		addItem(48 * 1000);
		addItem(32 * 1000);
		addItem(24 * 1000);
		addItem(16 * 1000);
		addItem(12200);		//12.2 kbps
		addItem(8000);
	}

	@Override
	protected String getDisplayName(int value)
	{
		String result = super.getDisplayName(value);
		if (value > 0)
		{
			// For example, 12200 gives 12.2 and shows as "12.2 kbps", while 64000 gives 64 and
			// shows as "64 kbps" because "#.#" drops a zero fraction. A value of 0 keeps the
			// keep-the-same text from super.
			double kbps = (double)value / 1000;
			DecimalFormat df = new DecimalFormat("#.#");
			result = df.format(kbps) + " kbps";
		}
		return result;
	}

}
