/*
 * Lets the user pick a play/pause button style from three localized labels and converts between
 * the chosen label and a PlayPauseButtonStyle. The constructor fills the items from
 * getDisplayName, and both accessors compare against the same method case-insensitively, so the
 * item order does not matter to them.
 */
package org.renvaren.app.builder.common.reader.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.config.PlayPauseButtonStyle;
import org.renvaren.app.lib.common.utils.StringManager;

public class PlayPauseButtonStyleComboBox extends JComboBox<String> {

	public PlayPauseButtonStyleComboBox() {
		addItem(getDisplayName(PlayPauseButtonStyle.ARROW));
		addItem(getDisplayName(PlayPauseButtonStyle.FILLED_CIRCLE));
		addItem(getDisplayName(PlayPauseButtonStyle.OUTLINE_CIRCLE));
	}

    public void setSelectedButtonStyle(PlayPauseButtonStyle buttonSize)
    {
		// Selects the first item whose label equals the style's label; with no match the selection
		// stays as it was.
		for (int i = 0; i < getItemCount(); i++) {
			String name = getItemAt(i);
			if (name.equalsIgnoreCase(getDisplayName(buttonSize))) {
				setSelectedIndex(i);
				break;
			}
		}
    }

    public PlayPauseButtonStyle getSelectedButtonStyle()
    {
    	// ARROW is returned when no item is selected or when the label matches no style.
    	PlayPauseButtonStyle result = PlayPauseButtonStyle.ARROW;
        String item = (String)getSelectedItem();
        if (item != null) {
	        for (PlayPauseButtonStyle chPos : PlayPauseButtonStyle.values())
	        {
				if (item.equalsIgnoreCase(getDisplayName(chPos))) {
					result = chPos;
					break;
				}
	        }
        }
        return result;
    }
    
	private String getDisplayName(PlayPauseButtonStyle style) {
		// Returns an empty string for null or for a style without a case.
		String result = "";
		if (style != null) {
			switch (style) {
			case ARROW:
				result = getString("Play_Button_Style_Arrow");
				break;
			case FILLED_CIRCLE:
				result = getString("Play_Button_Style_Filled_Circle");
				break;
			case OUTLINE_CIRCLE:
				result = getString("Play_Button_Style_Outline_Circle");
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
