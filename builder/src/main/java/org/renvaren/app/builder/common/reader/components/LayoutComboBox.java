/*
 * Maps the three layout modes to fixed item positions, with the three index fields tying each mode
 * to the order in which the constructor adds its label.
 */
package org.renvaren.app.builder.common.reader.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class LayoutComboBox extends JComboBox<String> {
	/**
	 * These indices must match the addItem order in the constructor.
	 */
	private int mIndexSingle = 0;
	private int mIndexTwoPane = 1;
	private int mIndexVerseByVerse = 2;
	
	public LayoutComboBox() {
		addItem(getString("Book_Collections_Layouts_Single_Pane"));
		addItem(getString("Book_Collections_Layouts_Two_Pane"));
		addItem(getString("Book_Collections_Layouts_Verse_By_Verse"));
	}

	private String getString(String id) {
		return StringManager.INSTANCE.getString(id);
	}

	public void setSelectedLayoutMode(LayoutMode layout) {
		// Null leaves the selection unchanged. Any mode other than verse-by-verse or two-pane,
		// including SINGLE_PANE, selects index 0.
		if (layout != null) {
			switch (layout) {
			case VERSE_BY_VERSE:
				setSelectedIndex(mIndexVerseByVerse);
				break;
			case TWO_PANE:
				setSelectedIndex(mIndexTwoPane);
				break;
			default:
				setSelectedIndex(mIndexSingle);
				break;
			}
		}
	}

	public LayoutMode getSelectedLayoutMode() {
		LayoutMode result;
		if (getSelectedIndex() == mIndexTwoPane) {
			result = LayoutMode.TWO_PANE;
		} else if (getSelectedIndex() == mIndexVerseByVerse) {
			result = LayoutMode.VERSE_BY_VERSE;
		} else {
			// No selection (index -1) also yields SINGLE_PANE.
			result = LayoutMode.SINGLE_PANE;
		}
		return result;
	}

}
