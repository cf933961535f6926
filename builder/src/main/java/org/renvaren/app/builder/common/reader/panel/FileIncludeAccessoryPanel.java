package org.renvaren.app.builder.common.reader.panel;

import java.awt.FlowLayout;

import javax.swing.JComboBox;

import org.renvaren.app.builder.common.panel.BasePanel;
import org.renvaren.app.builder.common.settings.FileIncludeMode;
import org.renvaren.app.builder.common.settings.Settings;

/**
 * Panel containing the file include mode selection combo box.
 */
public class FileIncludeAccessoryPanel extends BasePanel {
    /**
     * Two fixed entries, link at index 0 and copy at index 1; the constructor and getSelectedMode
     * rely on this order.
     */
    private final JComboBox<FileIncludeModeItem> modeComboBox;
    
    public FileIncludeAccessoryPanel(Settings settings) {
        super(settings);
        
        setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 5));
        
        FileIncludeModeItem[] items = {
            new FileIncludeModeItem(FileIncludeMode.LINK_TO_EXISTING_FILE, 
                                   getString("Settings_Files_Link")),
            new FileIncludeModeItem(FileIncludeMode.COPY_FILE_TO_APPDEF_DATA, 
                                   getString("Settings_Files_Copy"))
        };
        
        modeComboBox = new JComboBox<>(items);
        // Set the initial selection based on settings
        modeComboBox.setSelectedIndex(
            settings.getAudioFileIncludeMode() == FileIncludeMode.LINK_TO_EXISTING_FILE ? 0 : 1);
        
        add(modeComboBox);
    }
    
    /**
     * Gets the currently selected file include mode.
     * @return The selected FileIncludeMode
     */
    public FileIncludeMode getSelectedMode() {
        FileIncludeModeItem item = (FileIncludeModeItem) modeComboBox.getSelectedItem();
        // Defaults to linking when nothing is selected.
        return item != null ? item.getMode() : FileIncludeMode.LINK_TO_EXISTING_FILE;
    }
    
    /**
     * Inner class to represent a combo box item with both display text and mode value.
     */
    public static class FileIncludeModeItem {
        private final FileIncludeMode mode;
        private final String displayText;
        
        public FileIncludeModeItem(FileIncludeMode mode, String displayText) {
            this.mode = mode;
            this.displayText = displayText;
        }
        
        public FileIncludeMode getMode() {
            return mode;
        }
        
        @Override
        public String toString() {
            // JComboBox renders items with toString(), so this is the text shown in the list.
            return displayText;
        }
    }
}
