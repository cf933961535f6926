/*
 * Combo box of audio sampling frequencies in Hz, from 48000 down to 8000. When requested, a 0
 * entry comes first. Positive values are shown with " Hz" appended, while 0 uses only the base
 * class's display name.
 */
package org.renvaren.app.builder.common.reader.audio.convert;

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
        if (value > 0) {
            result += " Hz";
        }
        return result;
    }
}
