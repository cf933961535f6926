/*
 * Lets the user pick a play/pause button size, showing localized labels for NORMAL and LARGE and
 * translating between the chosen label and a PlayPauseButtonSize. Both accessors match against
 * labels from getDisplayName case-insensitively rather than by index.
 */
package org.renvaren.app.builder.common.reader.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.config.PlayPauseButtonSize;
import org.renvaren.app.lib.common.utils.StringManager;

public class PlayPauseButtonSizeComboBox extends JComboBox<String> {

	public PlayPauseButtonSizeComboBox() {
		addItem(getDisplayName(PlayPauseButtonSize.NORMAL));
		addItem(getDisplayName(PlayPauseButtonSize.LARGE));
	}

    public void setSelectedButtonSize(PlayPauseButtonSize buttonSize)
    {
		// Only a matching label changes the selection; a size with no listed label leaves it as it
		// is.
		for (int i = 0; i < getItemCount(); i++) {
			String name = getItemAt(i);
			if (name.equalsIgnoreCase(getDisplayName(buttonSize))) {
				setSelectedIndex(i);
				break;
			}
		}
    }

    public PlayPauseButtonSize getSelectedButtonSize()
    {
    	// NORMAL is the fallback when nothing is selected or when no size's label matches.
    	PlayPauseButtonSize result = PlayPauseButtonSize.NORMAL;
        String item = (String)getSelectedItem();
        if (item != null) {
	        for (PlayPauseButtonSize chPos : PlayPauseButtonSize.values())
	        {
				if (item.equalsIgnoreCase(getDisplayName(chPos))) {
					result = chPos;
					break;
				}
	        }
        }
        return result;
    }
    
	private String getDisplayName(PlayPauseButtonSize buttonSize) {
		// Null or an unlisted size yields an empty string.
		String result = "";
		if (buttonSize != null) {
			switch (buttonSize) {
			case NORMAL:
				result = getString("Play_Button_Size_Normal");
				break;
			case LARGE:
				result = getString("Play_Button_Size_Large");
				break;
			default:
				break;
			}
		}
		return result;
	}

	private String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}

}
