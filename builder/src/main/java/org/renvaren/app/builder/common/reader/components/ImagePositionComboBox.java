/*
 * Offers the six image positions as localized labels and converts between the selected label and
 * an ImagePosition. Both directions go through getDisplayName, so the enum-to-text mapping in that
 * method is the only link between items and values. Labels are compared case-insensitively rather
 * than by index.
 */
package org.renvaren.app.builder.common.reader.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.config.ImagePosition;

public class ImagePositionComboBox extends JComboBox<String> {
	
	public ImagePositionComboBox() {
		addItem(getDisplayName(ImagePosition.TOP_LEFT));
		addItem(getDisplayName(ImagePosition.TOP_CENTRE));
		addItem(getDisplayName(ImagePosition.TOP_RIGHT));
		addItem(getDisplayName(ImagePosition.BOTTOM_LEFT));
		addItem(getDisplayName(ImagePosition.BOTTOM_CENTRE));
		addItem(getDisplayName(ImagePosition.BOTTOM_RIGHT));
	}

    /**
     * Selects the first item whose label matches the position's label; if none matches, the
     * current selection is left unchanged.
     */
    public void setSelectedPosition(ImagePosition action)
    {
		for (int i = 0; i < getItemCount(); i++) {
			String name = getItemAt(i);
			if (name.equalsIgnoreCase(getDisplayName(action))) {
				setSelectedIndex(i);
				break;
			}
		}
    }

    public ImagePosition getSelectedPosition()
    {
    	// BOTTOM_RIGHT is returned when nothing is selected or when the selected label matches no
    	// position.
    	ImagePosition result = ImagePosition.BOTTOM_RIGHT;
        String item = (String)getSelectedItem();
        if (item != null) {
	        for (ImagePosition chPos : ImagePosition.values())
	        {
				if (item.equalsIgnoreCase(getDisplayName(chPos))) {
					result = chPos;
					break;
				}
	        }
        }
        return result;
    }
    
	/**
	 * Returns an empty string for null or for any position without a case here.
	 */
	private String getDisplayName(ImagePosition type) {
		String result = "";
		if (type != null) {
			switch (type) {
			case TOP_LEFT:
				result = getString("Position_Top_Left");
				break;
			case TOP_CENTRE:
				result = getString("Position_Top_Centre");
				break;
			case TOP_RIGHT:
				result = getString("Position_Top_Right");
				break;
			case BOTTOM_LEFT:
				result = getString("Position_Bottom_Left");
				break;
			case BOTTOM_CENTRE:
				result = getString("Position_Bottom_Centre");
				break;
			case BOTTOM_RIGHT:
				result = getString("Position_Bottom_Right");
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
