package org.renvaren.app.builder.common.components;

import javax.swing.JComboBox;

import org.renvaren.app.builder.common.table.AudioSourceTablePane;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.AudioSources;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Combo box for choosing the audio source of a file (FCBH sources are excluded).
 */
public class FileSourceComboBox extends JComboBox<String> {
    /**
     * mSources holds only the listed (non-FCBH) sources; combo index i maps to mSources entry i-1
     * because of the leading blank item.
     */
    private final AudioSources mSources = new AudioSources();

    /**
     * Constructor
     * @param app the app definition
     */
    public FileSourceComboBox(AppDefinition app) {
        this.addItem("");
        for (AudioSource source : app.getAppConfig().getAudioSources()) {
            if (source.getType() != AudioSourceType.FCBH) {
                mSources.add(source);
                String display = source.getName() + " - " + AudioSourceTablePane.getDescription(source);
                this.addItem(display);
            }
        }
    }

    /**
     * Set the selected source for the file.
     * @param sourceId the source id
     */
    public void setSelectedFileSource(String sourceId) {
        int index = 0;
        if (StringUtils.isNotBlank(sourceId)) {
             AudioSource source = mSources.getFromId(sourceId);
             if (source != null) {
                 // e.g. the first non-FCBH source is at list index 0, so it appears at combo index
                 // 1.
                 index = mSources.indexOf(source) + 1; // Account for blank entry
             }
        }
        // Guards against an index past the end of the item list.
        if (index < this.getItemCount()) {
            this.setSelectedIndex(index);
        }
    }

    /**
     * Get the currently selected file source
     * @return the source id
     */
    public String getSelectedFileSourceId() {
        String sourceId = "";
        int index = this.getSelectedIndex();
        // Index 0 (blank) or -1 (nothing selected) returns an empty ID.
        if (index > 0) {
            AudioSource source = mSources.get(index -1); // Account for blank entry
            if (source != null) {
                sourceId = source.getId();
            }
        }
        return sourceId;
    }
}
