package org.renvaren.app.builder.common.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.espeak.EspeakVoice;
import org.renvaren.app.lib.common.espeak.EspeakVoices;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * A combobox for choosing an E-Speak voice.
 */
public class EspeakVoiceComboBox extends JComboBox<String> {
    private EspeakVoices mVoices;

    /**
     * Sets the voices for the combobox.
     * @param voices the voices
     */
    public void setVoices(EspeakVoices voices) {
        // Items are appended without clearing, so calling this more than once adds duplicates and
        // desynchronizes the indices from mVoices.
        mVoices = voices;
        for (EspeakVoice voice : voices) {
            String displayName = getDisplayName(voice);
            this.addItem(displayName);
        }
    }

    private String getDisplayName(EspeakVoice voice) {
        return voice.getName() + " (" + voice.getCode() + ")";
    }

    /**
     * Sets the selected voice. If the voice code is blank, select the first voice.
     * @param voiceCode the voice language code
     */
    public void setSelectedVoice(String voiceCode) {
        if (this.getItemCount() > 0) {
            if (StringUtils.isNotBlank(voiceCode) && (mVoices != null)) {
                EspeakVoice voice = mVoices.getFromCode(voiceCode);
                // An unknown code matches no item, so the selection stays unchanged.
                String dispName = (voice != null) ? getDisplayName(voice) : "";
                for (int i = 0; i < getItemCount(); i++) {
                    String itemName = getItemAt(i);
                    if (itemName.equalsIgnoreCase(dispName)) {
                        this.setSelectedIndex(i);
                        break;
                    }
                }
            } else {
                this.setSelectedIndex(0);
            }
        }
    }

    /**
     * Gets the selected voice.
     * @return the voice
     */
    public EspeakVoice getSelectedVoice() {
        int index = this.getSelectedIndex();
        // Assumes combo indices match mVoices order.
        return mVoices.get(index);
    }
}
