/*
 * Lists tab types by their default-language names and maps between the selected row and a tab type
 * id. Rows are added in the iteration order of the TabTypes, so a row index also serves as an
 * index into mTabTypes.
 */
package org.renvaren.app.builder.common.reader.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.config.TabTypes;

public class TabTypeComboBox extends JComboBox<String> {

	private TabTypes mTabTypes;

	public void updateItems(TabTypes tabTypes) {
		mTabTypes = tabTypes;
		removeAllItems();
		for (TabType tabType : tabTypes) {
			addItem(tabType.getName(Translations.DEFAULT));
		}
	}

	/**
	 * Leaves the selection unchanged when no id matches or no list has been set.
	 */
	public void setSelectedTabType(String tabTypeId) {
		if (mTabTypes != null) {
			int index = 0;
			for (TabType tabType : mTabTypes) {
				if (tabType.getId().equals(tabTypeId)) {
					setSelectedIndex(index);
					break;
				}
				++index;
			}
		}
	}

	/**
	 * Returns null before updateItems has run, or when nothing is selected.
	 */
	public String getSelectedTabTypeId() {
		String result = null;
		if (mTabTypes != null) {
			int index = getSelectedIndex();
			if ((index >= 0) && (index < mTabTypes.size())) {
				TabType tabType = mTabTypes.get(getSelectedIndex());
				result = tabType.getId();
			}
		}
		return result;
	}
}
