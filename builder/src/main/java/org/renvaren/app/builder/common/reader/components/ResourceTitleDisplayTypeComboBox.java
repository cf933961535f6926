/*
 * Lets the user pick how a resource title is shown, by reference, by collection title or as custom
 * text. It converts between the selected localized label and a ResourceTitleDisplayType, and
 * getDisplayName is the single mapping used by the constructor and both accessors.
 */
package org.renvaren.app.builder.common.reader.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.resources.ResourceTitleDisplayType;

public class ResourceTitleDisplayTypeComboBox extends JComboBox<String> {

	public ResourceTitleDisplayTypeComboBox() {
		addItem(getDisplayName(ResourceTitleDisplayType.REFERENCE));
		addItem(getDisplayName(ResourceTitleDisplayType.COLLECTION_TITLE));
		addItem(getDisplayName(ResourceTitleDisplayType.CUSTOM));
	}

    public void setSelectedType(ResourceTitleDisplayType type)
    {
		// Labels are compared case-insensitively; if no label matches, the current selection is
		// kept.
		for (int i = 0; i < getItemCount(); i++) {
			String name = getItemAt(i);
			if (name.equalsIgnoreCase(getDisplayName(type))) {
				setSelectedIndex(i);
				break;
			}
		}
    }

    public ResourceTitleDisplayType getSelectedType()
    {
    	// REFERENCE is the fallback when nothing is selected or the label is unmatched.
    	ResourceTitleDisplayType result = ResourceTitleDisplayType.REFERENCE;
        String item = (String)getSelectedItem();
        if (item != null) {
	        for (ResourceTitleDisplayType mode : ResourceTitleDisplayType.values())
	        {
				if (item.equalsIgnoreCase(getDisplayName(mode))) {
					result = mode;
					break;
				}
	        }
        }
        return result;
    }
    
	private String getDisplayName(ResourceTitleDisplayType type) {
		// Returns an empty string for null or for a type without a case.
		String result = "";
		if (type != null) {
			switch (type) {
			case REFERENCE:
				result = getString("Resource_Title_Display_Type_Reference");
				break;
			case COLLECTION_TITLE:
				result = getString("Resource_Title_Display_Type_Collection_Title");
				break;
			case CUSTOM:
				result = getString("Resource_Title_Display_Type_Custom");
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
