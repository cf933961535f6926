/*
 * Shows the app's translation mappings in a table with columns for string id, English text and,
 * for any language code other than "en", the text in that language, and lets the user edit the
 * last column. updateTable rebuilds the headers and rows from the app definition's mappings,
 * applying the lowercase filter set by filterTable. When a cell is edited, StringTableCellEditor
 * records its text field and row, and a document listener calls save to write each change into the
 * mapping and mark the app modified. A right-click menu resets the selected rows to translations
 * reloaded from the app strings file. setLanguageCode must be called before updateTable, because
 * column counting and lookups call methods on mLangCode.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.TextDirection;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.TranslationMapping;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class TranslationsTablePane extends BaseScrollPane {
	/**
	 * Code of the language being edited; "en" gives a two-column table in which the English column
	 * itself is the editable one.
	 */
	private String mLangCode;

	private final AppBuilderTable mTable;
	private final DefaultTableModel mModel;
	private JPopupMenu mPopupMenu;
	private DocumentListener mDocListener;
	/**
	 * The text field and model row of the cell being edited, set by the editor; save does nothing
	 * while the index is still -1.
	 */
	private JTextField mSelectedTextField;
	private int mSelectedTextIndex = -1;
	/**
	 * Font chosen for the editable column's language, recomputed only when the language code
	 * changes; when null, the table font is used.
	 */
	private Font mFont;
	private ComponentOrientation mOrientation;
	/**
	 * Alignment and orientation are derived in updateTable from the interface language's text
	 * direction and applied by both the renderer and the editor.
	 */
	private int mAlign;
	/**
	 * Already lowercased; when blank, every enabled mapping is shown.
	 */
	private String mFilterText;

	public TranslationsTablePane(Settings settings) {
		super(settings);
		mModel = buildTableModel();
		mTable = new AppBuilderTable(mModel, settings);
		setViewportView(mTable);
		initTable();
	}

	private void initTable() {
		// The lambda is cast to SimpleDocumentListener, so edits to the field's document call
		// save. The editor attaches this one instance to the field it hands out.
		mDocListener = (SimpleDocumentListener)(e -> save());
		mTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The menu is rebuilt on each right-click so its items match the current
				// selection.
				if (SwingUtilities.isRightMouseButton(e)) {
					updatePopupMenu();
					showPopupMenu(mPopupMenu, e);
				}
			}
		});
	}

	private void save() {
		if (mSelectedTextIndex >= 0) {
			// The font is chosen again for the current text, so typed characters the column font
			// cannot show may switch the field to a fallback font.
			mSelectedTextField.setFont(getFontForEditableText(mSelectedTextField.getText()));
			// save update to model
			String stringId = (String)mModel.getValueAt(mSelectedTextIndex, 0);
			// getOrAdd creates a mapping for an id that is missing, so an edit always has a target
			// unless it returns null.
			TranslationMapping mapping = getMappings().getOrAdd(stringId);
			if (mapping != null) {
				// A copy taken before the change lets the comparison detect a real difference.
				// Retyping the same text leaves the app unmodified.
				Translations savedTranslations = new Translations(mapping.getTranslations());
				mapping.addTranslation(mLangCode, mSelectedTextField.getText());
				if (!mapping.getTranslations().equals(savedTranslations)) {
					getAppDefinition().setModified();
				}
			}
		}
	}

	private void updatePopupMenu() {
		if (mPopupMenu == null) {
			mPopupMenu = new JPopupMenu();
		} else {
			mPopupMenu.removeAll();
		}
		// With no row selected, the menu is left empty.
		int row = mTable.getSelectedRow();
		if (row >= 0) {
			JMenuItem mniStringsReset = new JMenuItem(getString("Interface_Reset"));
			mPopupMenu.add(mniStringsReset);
			mniStringsReset.addActionListener(e -> { resetSelectedStrings(); });
		}
	}

	private void resetSelectedStrings() {
		// A fresh set of mappings loaded from the app strings file supplies the default texts.
		TranslationMappings defaultMappings = new TranslationMappings();
		FileManager.loadLocalisationStrings(defaultMappings, getSettings().getAppStringsFilename());

		for (int row: mTable.getSelectedRows()) {
			// read from defaultMappings and set to table mapping
			String stringId = (String)mModel.getValueAt(row, 0);
			TranslationMapping mapping = getMappings().getOrAdd(stringId);
			if (mapping != null) {
				Translations savedTranslations = new Translations(mapping.getTranslations());
				// Every language's text is cleared, not only mLangCode's. An id with no default
				// entry ends up with no translations at all.
				mapping.getTranslations().clear();
				Translations defaultTranslations = defaultMappings.getTranslations(stringId);
				if (defaultTranslations != null) {
					for (Translation tr: defaultTranslations) {
						mapping.addTranslation(tr.getLanguage(), tr.getText());
					}
				}
				if (!mapping.getTranslations().equals(savedTranslations)) {
					getAppDefinition().setModified();
				}
			}
		}
		// The table is rebuilt so the reset texts are shown.
		updateTable();
	}

	private DefaultTableModel buildTableModel() {
		DefaultTableModel model = new DefaultTableModel() {
			@Override
			public boolean isCellEditable(int row, int column) {
				// Only the last column accepts edits: index 1 when the code is "en", otherwise 2.
				return column == getEditableColumnIndex();
			}
		};
		return model;
	}

	public void updateTable() {
		updateTableColumns();
		int numCols = mTable.getColumnModel().getColumnCount();

		WritingSystem lang = getInterfaceLanguage();
		// A language code with no configured writing system is laid out left to right.
		boolean isRtl = (lang != null) ? (lang.getTextDirection() == TextDirection.RIGHT_TO_LEFT) : false;
		mAlign = isRtl ? SwingConstants.RIGHT : SwingConstants.LEFT;
		mOrientation = isRtl ? ComponentOrientation.RIGHT_TO_LEFT : ComponentOrientation.LEFT_TO_RIGHT;

		// Rows are cleared and refilled in the mappings' iteration order.
		mModel.setNumRows(0);
		for (TranslationMapping mapping: getMappings()) {
			// Disabled mappings are never shown, whatever the filter.
			if (mapping.isEnabled()) {
				if (isMappingIncluded(mapping)) {
					Object[] obj = new Object[numCols];
					obj[0] = mapping.getId();
					// Column 1 always holds the English text. For "en" this is the editable
					// column.
					obj[1] = mapping.getTranslations().getString("en");
					if (numCols > 2) {
						obj[2] = mapping.getTranslations().getString(mLangCode);
					}
					mModel.addRow(obj);
				}
			}
		}
		// Row heights are recalculated after the rows are refilled.
		TableUtils.updateRowHeights(mTable);
	}

	private boolean isMappingIncluded(TranslationMapping mapping) {
		// Returns true if mapping should included based on filter criteria
		boolean result = (StringUtils.isBlank(mFilterText) ||
				mapping.getId().toLowerCase().contains(mFilterText));
		if (!result) {
			String englishTranslation = mapping.getTranslations().getString("en");
			if (StringUtils.isNotBlank(englishTranslation)) {
				result = englishTranslation.toLowerCase().contains(mFilterText);
			}
		}
		if (!result) {
			int numCols = mTable.getColumnModel().getColumnCount();
			if (numCols > 2) {
				String translation = mapping.getTranslations().getString(mLangCode);
				if (StringUtils.isNotBlank(translation)) {
					result = translation.toLowerCase().contains(mFilterText);
				}
			}
		}
		return result;
	}

	private Font getFontForEditableColumn() {
		// try to find font that will work well for this language (and mLangCode)
		Font font = null;
		WritingSystem lang = getInterfaceLanguage();
		if (lang != null) {
			String fontFamily = lang.getFontFamily();
			// "zh" always gets SimSun 12pt when its writing system is configured, whatever its
			// font family.
			if (mLangCode.equals("zh")) {
				font = new Font("SimSun", Font.PLAIN, 12);
			} else if (StringUtils.isBlank(fontFamily) || fontFamily.equals("system")) {
				font = mTable.getFont();  // just blindly use default table font
			} else {
				// The first font variant of the configured family is loaded from its file under
				// the app's data directory.
				org.renvaren.app.lib.common.config.font.Font fontDef = getAppDefinition().getAppConfig().getFonts().getFirstFontVariantForFamily(fontFamily);
				if (fontDef != null) {
					String fontFilename = FileManager.getFullFontFilename(fontDef, getAppDefinition().getDataDir());
					font = FileManager.createFontFromFilename(fontFilename);
				}
				// If no variant is found or the file yields no font, the table font is used.
				if (font == null) {
					font = mTable.getFont();
				}
			}
		}
		// Returns null when mLangCode has no configured writing system. Callers then fall back to
		// the table font.
		return font;
	}

	/**
	 * Set the language code.
	 */
	public void setLanguageCode(String lang) {
		// update the editable column font when the language code changes
		String prevLangCode = mLangCode != null ? mLangCode : "";
		String newLangCode = lang != null ? lang : "";
		if (!newLangCode.equals(prevLangCode)) {
			mLangCode = newLangCode;
			updateFontForEditableColumn();
		}
	}

	private void updateFontForEditableColumn() {
		mFont = getFontForEditableColumn();
	}

	private Font getFontForEditableText(String text) {
		// Returns a font that will work well with given text.
		Font font = (mFont != null) ? mFont : mTable.getFont();
		// A fallback is looked up only when the current font cannot display the text, and it is
		// adopted only if it can.
		if (StringUtils.isNotBlank(text) && !FontUtils.canDisplay(font, text)) {
			Font fallbackFont = getFontFileManager().getCustomFontForText(text, font.getSize());
			if (FontUtils.canDisplay(fallbackFont, text)) {
				font = fallbackFont;
			}
		}
		return font;
	}

	private void updateTableColumns() {
		int numColumns = getColumnCount();
		String[] columnNames = new String[numColumns];
		columnNames[0] = getString("Interface_String_Id");
		columnNames[1] = getString("Language_en");
		if (numColumns > 2) {
			WritingSystem lang = getInterfaceLanguage();
			String displayName = (lang != null) ? lang.getNames().getFirstText() : null;
			// The header falls back to the raw code when the writing system has no display name.
			columnNames[2] = StringUtils.isNotBlank(displayName) ? displayName : mLangCode;
		}

		// The font is computed on the first rebuild if setLanguageCode has not set it.
		if (mFont == null) {
			updateFontForEditableColumn();
		}

		mModel.setColumnIdentifiers(columnNames);
		mTable.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(100));
		mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(100));
		if (numColumns > 2) {
			mTable.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(100));
		}
		// The renderer and editor are set after the identifiers so they attach to the columns the
		// new identifiers produce.
		mTable.getColumnModel().getColumn(numColumns - 1).setCellRenderer(new EditableCellRenderer());
		mTable.getColumnModel().getColumn(numColumns - 1).setCellEditor(new StringTableCellEditor());
	}

	private WritingSystem getInterfaceLanguage() {
		AppDefinition app = getAppDefinition();
		// Returns null when there is no app definition.
		return app != null ? app.getAppConfig().getInterfaceLanguages().getWritingSystem(mLangCode) : null;
	}

	private int getColumnCount() {
		// "en" gives two columns; any other code gives three.
		return mLangCode.equals("en") ? 2 : 3;
	}

	public int getRowCount() {
		return mModel.getRowCount();
	}

	private int getEditableColumnIndex() {
		int numColumns = getColumnCount();
		return numColumns - 1;
	}

	private TranslationMappings getMappings() {
		return getAppDefinition().getAppConfig().getTranslationMappings();
	}

	// Shows only the rows whose id or texts contain the given text (case-insensitive)
	public void filterTable(String find) {
		// The filter is lowercased here and compared with lowercased id and texts, so matching
		// ignores case.
		mFilterText = find.toLowerCase();
		updateTable();
	}

	private class EditableCellRenderer extends DefaultTableCellRenderer {
		/**
		 * One text field is reused to paint every cell of the column.
		 */
		JComponent component = new JTextField();

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			//Configure the component with the specified value
			if (isSelected) {
				component.setForeground(UIManager.getColor("Table.selectionForeground"));
				component.setBackground(table.getSelectionBackground());
			} else {
				component.setForeground(UIManager.getColor("Table.foreground"));
				// Unselected rows take their background from TableUtils by row index.
				component.setBackground(TableUtils.getNonSelectedBackgroundColor(table, row));
			}

			if (hasFocus) {
				component.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			} else {
				component.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
			}

			((JTextField)component).setHorizontalAlignment(mAlign);
			component.setComponentOrientation(mOrientation);

			if (value != null) {
				// The leading space is added only for display; the model value is unchanged.
				String text = " " + value;
				component.setFont(getFontForEditableText(text));
				((JTextField)component).setText(text);
			} else {
				component.setFont(getFontForEditableText(""));
				((JTextField)component).setText("");
			}

			// Return the configured component
			return component;
		}
	}

	private class StringTableCellEditor extends AbstractCellEditor implements TableCellEditor {
		JComponent component = new JTextField();

		//Implement the one method defined by TableCellEditor.
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int vColIndex) {
			// The shared field and the row are recorded so that save knows where each document
			// change belongs.
			mSelectedTextField = (JTextField)component; // record this for saving later
			mSelectedTextIndex = rowIndex;
			mSelectedTextField.setHorizontalAlignment(mAlign);
			mSelectedTextField.setComponentOrientation(mOrientation);
			// The font is picked before the text is set, so text the column font cannot show opens
			// in a fallback font.
			mSelectedTextField.setFont(getFontForEditableText((String)value));
			mSelectedTextField.setText((String)value);
			mSelectedTextField.getDocument().addDocumentListener(mDocListener);
			return component;
		}

		// Implement the one CellEditor method that AbstractCellEditor doesn't.
		public Object getCellEditorValue() {
			// JTable stores this text in the model when editing stops.
			return ((JTextField)component).getText();
		}
	}
}
