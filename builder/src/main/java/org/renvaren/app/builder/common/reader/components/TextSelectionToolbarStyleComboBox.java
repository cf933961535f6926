/*
 * Offers the two toolbar styles under localized names. Both setting and reading go through
 * getDisplayName and compare case-insensitively, so the shown text is the only link between a row
 * and a style.
 */
package org.renvaren.app.builder.common.reader.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.config.TextSelectionToolbarStyle;

public class TextSelectionToolbarStyleComboBox extends JComboBox<String> {

	public TextSelectionToolbarStyleComboBox() {
		addItem(getDisplayName(TextSelectionToolbarStyle.ICONS_ONLY));
		addItem(getDisplayName(TextSelectionToolbarStyle.ICONS_WITH_LABELS));
	}

	/**
	 * If no row matches the style's name, the selection stays as it was.
	 */
	public void setSelectedToolbarStyle(TextSelectionToolbarStyle style) {
		for (int i = 0; i < getItemCount(); ++i) {
			if (getItemAt(i).equalsIgnoreCase(getDisplayName(style))) {
				setSelectedIndex(i);
				break;
			}
		}
	}

	/**
	 * Falls back to ICONS_WITH_LABELS when nothing is selected or no name matches.
	 */
	public TextSelectionToolbarStyle getSelectedToolbarStyle() {
		TextSelectionToolbarStyle result = TextSelectionToolbarStyle.ICONS_WITH_LABELS;
		String item = (String) getSelectedItem();
		if (item != null) {
			for (TextSelectionToolbarStyle style : TextSelectionToolbarStyle.values()) {
				if (item.equalsIgnoreCase(getDisplayName(style))) {
					result = style;
					break;
				}
			}
		}
		return result;
	}

	private String getDisplayName(TextSelectionToolbarStyle style) {
		String result = "";
		if (style != null) {
			switch (style) {
			case ICONS_ONLY:
				result = getString("Features_Annotations_Toolbar_Style_Icons_Overflow");
				break;
			case ICONS_WITH_LABELS:
				result = getString("Features_Annotations_Toolbar_Style_Scrolling");
				break;
			}
		}
		return result;
	}

	private String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}
}
