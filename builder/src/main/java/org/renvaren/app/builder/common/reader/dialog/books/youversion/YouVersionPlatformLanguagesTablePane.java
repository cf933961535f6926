/*
 * Scroll pane holding a headerless, read-only, single-selection table of languages with code and
 * display-name columns. It keeps the full list and a filtered list, and rebuilds every row from
 * the filtered one. Selection lookups assume that row i shows filtered element i. The owning page
 * calls updateLanguages once data arrives and filterTable as the search text changes.
 */
package org.renvaren.app.builder.common.reader.dialog.books.youversion;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.youversion.response.LanguageItem;

public class YouVersionPlatformLanguagesTablePane extends BaseScrollPane {

	/**
	 * Both start empty, so filtering and selection calls are harmless before any data loads.
	 */
	private List<LanguageItem> mLanguages = Collections.emptyList();
	private List<LanguageItem> mLanguagesFiltered = Collections.emptyList();

	private AppBuilderTable mTable;

	public YouVersionPlatformLanguagesTablePane(Settings settings, ListSelectionListener listener) {

		super(settings);

		initTable(listener);
	}

	private void initTable(ListSelectionListener listener) {

		String[] columnNames = new String[]{"Code", "Name"};
		DefaultTableModel model = new DefaultTableModel(columnNames, 0) {
			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return false;
			}
		};

		mTable = new AppBuilderTable(model, getSettings());
		setViewportView(mTable);
		setBorder(createLineBorderWithPadding(6, 3, 0, 3, Color.LIGHT_GRAY));
		mTable.setTableHeader(null);
		mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mTable.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(50));
		mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(200));

		if (listener != null) {
			mTable.getSelectionModel().addListSelectionListener(listener);
		}
	}

	public void updateLanguages(List<LanguageItem> languages) {

		// Copies the caller's list and resets the filter to show everything; a null list gives an
		// empty table.
		mLanguages = (languages != null) ? new ArrayList<>(languages) : Collections.emptyList();
		mLanguagesFiltered = new ArrayList<>(mLanguages);

		updateTable();
	}

	public void updateTable() {

		DefaultTableModel model = (DefaultTableModel)mTable.getModel();
		// Removes all rows before re-adding the filtered ones in list order, which keeps row
		// indices aligned with mLanguagesFiltered.
		model.setNumRows(0);

		for (LanguageItem language : mLanguagesFiltered) {

			model.addRow(new Object[] {
					" " + language.getId(),
					getDisplayName(language)
			});
		}

		TableUtils.updateRowHeights(mTable);
	}

	public LanguageItem getSelectedLanguage() {

		LanguageItem result = null;

		int row = mTable.getSelectedRow();
		if (row >= 0) {
			// Relies on row i showing element i of mLanguagesFiltered; -1 means no selection and
			// returns null.
			result = mLanguagesFiltered.get(row);
		}

		return result;
	}

	public void setSelectedLanguageId(String languageId) {

		// A blank id, or one not among the filtered rows, clears the selection; a match is
		// selected and scrolled into view.
		if (StringUtils.isBlank(languageId)) {
			mTable.clearSelection();
			return;
		}

		for (int i = 0; i < mLanguagesFiltered.size(); i++) {
			LanguageItem language = mLanguagesFiltered.get(i);
			if (languageId.equals(language.getId())) {
				mTable.getSelectionModel().setSelectionInterval(i, i);
				Rectangle rect = mTable.getCellRect(i, 0, true);
				mTable.scrollRectToVisible(rect);
				return;
			}
		}

		mTable.clearSelection();
	}

	public void focusFirstRow() {

		// Does nothing on an empty table; keeps an existing selection, otherwise selects row 0.
		if (mTable.getRowCount() <= 0) {
			return;
		}

		int row = mTable.getSelectedRow();
		if (row < 0) {
			row = 0;
			mTable.getSelectionModel().setSelectionInterval(row, row);
		}
		mTable.requestFocusInWindow();

		Rectangle rect = mTable.getCellRect(row, 0, true);
		mTable.scrollRectToVisible(rect);
	}

	public void setEnterAction(Action action) {

		// This input map fires while focus is in the table or a component inside it, so Enter
		// triggers the given action instead of the table's default row move.
		InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = mTable.getActionMap();

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "youVersionLanguageTableEnter");
		actionMap.put("youVersionLanguageTableEnter", action);
	}

	/**
	 * Case-insensitive substring match on id, language field and display name; a blank find keeps
	 * every item. For example, "por" matches a language named "Portuguese". find must be non-null
	 * because it is lower-cased first.
	 */
	public void filterTable(String find) {

		List<LanguageItem> filtered = new ArrayList<>();
		String findLower = find.toLowerCase();

		for (LanguageItem language : mLanguages) {

			String id = StringUtils.defaultString(language.getId(), "").toLowerCase();
			String code = StringUtils.defaultString(language.getLanguage(), "").toLowerCase();
			String name = getDisplayName(language).toLowerCase();

			if (StringUtils.isBlank(find) ||
					id.contains(findLower) || code.contains(findLower) || name.contains(findLower)) {

				filtered.add(language);
			}
		}

		mLanguagesFiltered = filtered;
		updateTable();
	}

	/**
	 * Same fallback order as the page's naming: English name, then the name keyed by the id, then
	 * the language field, never null.
	 */
	private String getDisplayName(LanguageItem language) {

		String name = "";

		Map<String, String> displayNames = language.getDisplayNames();
		if (displayNames != null) {
			name = StringUtils.defaultString(displayNames.get("en"), "");
			if (StringUtils.isBlank(name)) {
				name = StringUtils.defaultString(displayNames.get(language.getId()), "");
			}
		}

		if (StringUtils.isBlank(name)) {
			name = StringUtils.defaultString(language.getLanguage(), "");
		}

		return name;
	}
}
