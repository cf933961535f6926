/*
 * Lets the user pick how resource blocks are displayed, optionally offering a DEFAULT entry first,
 * and converts between the chosen localized label and a ResourceBlockDisplayMode.
 */
package org.renvaren.app.builder.common.reader.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.resources.ResourceBlockDisplayMode;

public class ResourceBlockDisplayModeComboBox extends JComboBox<String> {

	public ResourceBlockDisplayModeComboBox(boolean includeDefault) {
		if (includeDefault) {
			addItem(getDisplayName(ResourceBlockDisplayMode.DEFAULT));
		}
		addItem(getDisplayName(ResourceBlockDisplayMode.COLLAPSIBLE));
		addItem(getDisplayName(ResourceBlockDisplayMode.ALWAYS_OPEN));
	}

    /**
     * Without the DEFAULT item, passing DEFAULT finds no matching label, so the selection is left
     * unchanged.
     */
    public void setSelectedMode(ResourceBlockDisplayMode mode) {
		for (int i = 0; i < getItemCount(); i++) {
			String name = getItemAt(i);
			if (name.equalsIgnoreCase(getDisplayName(mode))) {
				setSelectedIndex(i);
				break;
			}
		}
    }

    public ResourceBlockDisplayMode getSelectedMode() {
    	// DEFAULT is returned when nothing is selected or when the label matches no mode, even if
    	// the DEFAULT item was never added.
    	ResourceBlockDisplayMode result = ResourceBlockDisplayMode.DEFAULT;
        String item = (String)getSelectedItem();
        if (item != null) {
	        for (ResourceBlockDisplayMode mode : ResourceBlockDisplayMode.values()) {
				if (item.equalsIgnoreCase(getDisplayName(mode))) {
					result = mode;
					break;
				}
	        }
        }
        return result;
    }
    
	private String getDisplayName(ResourceBlockDisplayMode mode) {
		String result = "";
		if (mode != null) {
			// Here the default branch gives a label, so DEFAULT and any other unlisted mode share
			// the default label; only null yields an empty string.
			switch (mode) {
			case COLLAPSIBLE:
				result = getString("Resource_Block_Display_Mode_Collapsible");
				break;
			case ALWAYS_OPEN:
				result = getString("Resource_Block_Display_Mode_Always_Open");
				break;
			default:
				result = getString("Resource_Block_Display_Mode_Default");
				break;
			}
		}
		return result;
	}

	private String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}

}
