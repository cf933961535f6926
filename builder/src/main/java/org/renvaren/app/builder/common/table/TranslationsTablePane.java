/*
 * Shows UI string ids with their English text in a scrollable table and, unless the chosen
 * language is English, a third editable column holding that language's translation. updateTable
 * rebuilds the columns and rows from the app definition's translation mappings, keeping only
 * enabled mappings that pass the current filter. Edits in the last column are written back to the
 * mappings on every document change, and the app is marked modified only when a translation really
 * changes. For right-to-left languages, RLM marks are added around placeholders for display and
 * stripped again on save. setLanguageCode must run before updateTable, because the column count
 * and every lookup read mLangCode.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.builder.common.utils.SimpleDocumentListener;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.TextDirection;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.TranslationMapping;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.PlaceholderUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

public class TranslationsTablePane extends BaseScrollPane {
	
	/**
	 * Language of the editable column. It is never null once setLanguageCode has run, since null
	 * becomes "". The value "en" gives a two-column table whose English column is the editable
	 * one.
	 */
	private String mLangCode;
	private final AppBuilderTable mTable;
	private final DefaultTableModel mModel;
	private JPopupMenu mPopupMenu;
	/**
	 * Saves the edited text on each document change; it is removed and re-added around loading an
	 * editor so that loading is not saved.
	 */
	private DocumentListener mDocListener;
	/**
	 * Adds RLM marks after text is inserted, only in right-to-left mode.
	 */
	private DocumentListener mBidiMarkListener;
	private JTextField mSelectedTextField;
	/**
	 * Model row (not view row) of the cell being edited; -1 until an editor is first opened, which
	 * makes save a no-op.
	 */
	private int mSelectedTextIndex = -1;
	/**
	 * Records whether the stored text already held RLM when editing began; getEditedText passes
	 * its negation to removeBidiMarks.
	 */
	private boolean mSelectedTextHadRlm;
	/**
	 * Cached font for the editable column; null until first computed and recomputed whenever the
	 * language code changes.
	 */
	private Font mFont;
	private ComponentOrientation mOrientation;
	private int mAlign;
	private boolean mIsRtl;
	/**
	 * Lower-cased filter text; when blank, every enabled mapping is shown.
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
		AppBuilderTable table = mTable;
		// The lambda is cast to SimpleDocumentListener, so document changes reach save() and the
		// mapping is updated while the user types.
		mDocListener = (SimpleDocumentListener)(e -> save());
		mBidiMarkListener = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				if (mIsRtl) {
					// Deferred, because a Swing document may not be modified from inside its own
					// listener notification.
					SwingUtilities.invokeLater(() -> {
						addBidiMarksToEditor(); 
					});
				}
			}
			@Override
			public void removeUpdate(DocumentEvent e) {}
			@Override
			public void changedUpdate(DocumentEvent e) {}        	
        };
        // A right-click rebuilds the popup for the current row before showing it, so its items
        // always match that row's placeholders.
        table.addMouseListener(new MouseAdapter() {
        	public void mouseClicked(MouseEvent e) { 
        		if (SwingUtilities.isRightMouseButton(e)) {
        			updatePopupMenu();
					showPopupMenu(mPopupMenu, e);
        		}
        	}
        });		
	}

	/**
	 * Writes the cleaned editor text into the mapping for mLangCode. A copy of the translations
	 * taken beforehand lets the app be flagged modified only on a real change. The table model
	 * itself is updated later, when the editor's value is committed.
	 */
	private void save() {
		int row = mSelectedTextIndex;
		if (row >= 0) {
			String text = getEditedText();
			// The font is refreshed per keystroke so that typed characters the column font lacks
			// can switch to a fallback font.
			mSelectedTextField.setFont(getFontForEditableText(text));
			String stringId = (String)mModel.getValueAt(row, 0);
			TranslationMapping mapping = getMappings().getOrAdd(stringId);
			if (mapping != null) {
				Translations savedTranslations = new Translations(mapping.getTranslations());
				mapping.addTranslation(mLangCode, text);
				if (!mapping.getTranslations().equals(savedTranslations)) {
					getAppDefinition().setModified();
				}
			}
		}
	}
	
	private String getEditedText() {
		// Removes the display-only bidi marks, then repairs placeholders against the English text
		// in the same model row.
		String text = PlaceholderUtils.removeBidiMarks(mSelectedTextField.getText(), !mSelectedTextHadRlm);
		String english = (String)mModel.getValueAt(mSelectedTextIndex, 1);
		return PlaceholderUtils.correctPlaceholders(text, english);
	}


	private String getDisplayText(String text) {
		return (mIsRtl) ? PlaceholderUtils.addBidiMarks(text) : text;
	}

	private void addBidiMarksToEditor() {
		// The bounds check guards against a stale row index after the table has been rebuilt.
		if (mSelectedTextField != null && mSelectedTextIndex >= 0 && mSelectedTextIndex < mModel.getRowCount()) {
			String english = (String)mModel.getValueAt(mSelectedTextIndex, 1);
			List<String> placeholders = PlaceholderUtils.getDistinctPlaceholders(english);
			List<Integer> positions = PlaceholderUtils.getBidiMarkPositions(mSelectedTextField.getText(), placeholders);
			Document doc = mSelectedTextField.getDocument();
			try {
				// Marks are inserted from the last position to the first so that earlier offsets
				// stay valid. With positions [3, 10], inserting at 3 first would push the original
				// offset 10 to 11.
				for (int i = positions.size()-1; i >= 0; i--) {
					doc.insertString(positions.get(i), "\u200F", null);	// add invisible RLM character
				}
			} catch (BadLocationException e) {}
		}
	}

	/**
	 * Opens the editor on the row if it is not already editing there, then inserts the placeholder
	 * at the caret, replacing any selection. The insert fires the document listeners, so the new
	 * text is saved at once.
	 */
	private void insertPlaceholder(int row, String placeholder) {
		int column = getEditableColumnIndex();
		if (!mTable.isEditing() || mTable.getEditingRow() != row)
			mTable.editCellAt(row, column);
		if (mTable.isEditing() && mSelectedTextField != null) {
			// In right-to-left mode the placeholder is wrapped in RLM marks so it stays in place
			// among RTL text.
			String text = mIsRtl ? "\u200F" + placeholder + "\u200F" : placeholder;
			mSelectedTextField.requestFocusInWindow();
			mSelectedTextField.replaceSelection(text);
		}
	}
	
	private int getPopupMenuRow() {
		// Uses the editing row while an editor is open, else the selected row.
		return (mTable.isEditing()) ? mTable.getEditingRow() : mTable.getSelectedRow();
	}
	
	/**
	 * Reuses a single popup, clearing it each time. Placeholder items appear only when a separate
	 * editable translation column exists. With no row, the menu stays empty.
	 */
	private void updatePopupMenu() {
		if (mPopupMenu == null) {
			mPopupMenu = new JPopupMenu();
		} else {
			mPopupMenu.removeAll();
		}
		int row = getPopupMenuRow();
		if (row >= 0) {
			String english = (String)mModel.getValueAt(row, 1);
			List<String> placeholders = PlaceholderUtils.getDistinctPlaceholders(english);
			if (!placeholders.isEmpty() && getColumnCount() > 2) {
				for (String placeholder : placeholders) {
					JMenuItem mniPlaceholder = new JMenuItem(StringUtils.format(getString("Interface_Insert_Placeholder"), placeholder));
					// row and placeholder are captured per item, so each item inserts into the row
					// it was built for.
					mniPlaceholder.addActionListener((e) -> { insertPlaceholder(row, placeholder); });
					mPopupMenu.add(mniPlaceholder);
				}
				mPopupMenu.addSeparator();				
			}
			JMenuItem mniStringsReset = new JMenuItem(getString("Interface_Reset"));
			mPopupMenu.add(mniStringsReset);
			mniStringsReset.addActionListener((e) -> { resetSelectedStrings(); });
		}
	}

	private void resetSelectedStrings() {
		// Editing is cancelled first so the open editor cannot commit its old text over the reset
		// values.
		if (mTable.isEditing())
			mTable.getCellEditor().cancelCellEditing();
		TranslationMappings defaultMappings = new TranslationMappings();
		// Defaults are reloaded from the app strings file into a fresh mapping set on every reset.
		FileManager.loadLocalisationStrings(defaultMappings, getSettings().getAppStringsFilename());
		for (int row : mTable.getSelectedRows()) {
			// Selected rows are view indices and are converted to model rows before the id is
			// read.
			String stringId = (String)mModel.getValueAt(mTable.convertRowIndexToModel(row), 0);
			TranslationMapping mapping = getMappings().getOrAdd(stringId);
			if (mapping != null) {
				Translations savedTranslations = new Translations(mapping.getTranslations());
				// Clears every language of the mapping, not only mLangCode, then copies back
				// whatever defaults exist for the id.
				mapping.getTranslations().clear();
				Translations defaultTranslations = defaultMappings.getTranslations(stringId);
				if (defaultTranslations != null) {
					for (Translation tr : defaultTranslations) {
						mapping.addTranslation(tr.getLanguage(), tr.getText());
					}
				}
				if (!mapping.getTranslations().equals(savedTranslations)) {
					getAppDefinition().setModified();
				}
			}
		}
		updateTable();
	}

	private DefaultTableModel buildTableModel() {
		DefaultTableModel model = new DefaultTableModel () {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Only the last column is editable: the translation column, or the English column
                // when the language is English.
                return (column == getEditableColumnIndex());
            }
        };
		return model;
	}
	
	/**
	 * Columns are set first because the row width comes from the column model. Text direction is
	 * then read from the writing system, so renderer and editor pick up the alignment. Placeholder
	 * repair for mLangCode may itself mark the app modified before the rows are rebuilt.
	 */
	public void updateTable() {
		updateTableColumns();
		int numCols = mTable.getColumnModel().getColumnCount();
		WritingSystem lang = getInterfaceLanguage();
		mIsRtl = lang != null ? (lang.getTextDirection() == TextDirection.RIGHT_TO_LEFT) : false;
		mAlign = mIsRtl ? SwingConstants.RIGHT : SwingConstants.LEFT;
		mOrientation = mIsRtl ? ComponentOrientation.RIGHT_TO_LEFT : ComponentOrientation.LEFT_TO_RIGHT;
		if (getMappings().correctPlaceholders(mLangCode))
			getAppDefinition().setModified();
		mModel.setNumRows(0);
		for (TranslationMapping mapping : getMappings()) {
			if (mapping.isEnabled() && isMappingIncluded(mapping)) {
				Object[] obj = new Object[numCols];
				obj[0] = mapping.getId();
				obj[1] = mapping.getTranslations().getString("en");
				if (numCols > 2)
					obj[2] = mapping.getTranslations().getString(mLangCode);
				mModel.addRow(obj);
			}
		}
		// Row heights are recomputed after the rows are filled so each row can fit its text.
		TableUtils.updateRowHeights(mTable);
	}
	
	private boolean isMappingIncluded(TranslationMapping mapping) {
		// A mapping matches if its lower-cased id, English text or current translation contains
		// the filter. For example, "ok" matches the id "Button_OK".
		boolean result = StringUtils.isBlank(mFilterText) || mapping.getId().toLowerCase().contains(mFilterText);
		if (!result) {
			String englishTranslation = mapping.getTranslations().getString("en");
			if (StringUtils.isNotBlank(englishTranslation))
				result = englishTranslation.toLowerCase().contains(mFilterText);
		}
		if (!result) {
			int numCols = mTable.getColumnModel().getColumnCount();
			if (numCols > 2) {	// not for English
				String translation = mapping.getTranslations().getString(mLangCode);
				if (StringUtils.isNotBlank(translation))
					result = translation.toLowerCase().contains(mFilterText);
			}
		}
		return result;
	}

	/**
	 * Returns null when the language has no writing system. "zh" always gets SimSun 12. A blank or
	 * "system" family uses the table font. Any other family loads the first variant defined in the
	 * app config from the data directory, falling back to the table font if that gives no font.
	 */
	private Font getFontForEditableColumn() {
		Font font = null;
		WritingSystem lang = getInterfaceLanguage();
		if (lang != null) {
			String fontFamily = lang.getFontFamily();
			if (mLangCode.equals("zh"))
				font  = new Font("SimSun", Font.PLAIN, 12);
			else if (StringUtils.isBlank(fontFamily) || fontFamily.equals("system"))
				font = mTable.getFont();
			else {
				org.renvaren.app.lib.common.config.font.Font fontDef = getAppDefinition().getAppConfig().getFonts().getFirstFontVariantForFamily(fontFamily);
				if (fontDef != null) {
					String fontFilename = FileManager.getFullFontFilename(fontDef, getAppDefinition().getDataDir());
					font = FileManager.createFontFromFilename(fontFilename);
				}
				if (font == null)
					font = mTable.getFont();
			}
		}
		return font;
	}

	/**
	 * The font is recomputed only when the code actually changes. The table is not refreshed here,
	 * so callers follow with updateTable.
	 */
	public void setLanguageCode(String lang) {
		String prevLangCode = (mLangCode != null) ? mLangCode : "";
		String newLangCode = (lang != null) ? lang : "";
		if (!newLangCode.equals(prevLangCode)) {
			mLangCode = newLangCode;
			updateFontForEditableColumn();
		}
	}
	
	private void updateFontForEditableColumn() {
		mFont = getFontForEditableColumn();
	}
	
	/**
	 * Keeps the column font unless it cannot show non-blank text. In that case it asks for a
	 * custom font of the same size and uses it only if that font can show the text.
	 */
	private Font getFontForEditableText(String text) {
		Font font = (mFont != null) ? mFont : mTable.getFont();
		if (StringUtils.isNotBlank(text) && !FontUtils.canDisplay(font, text)) {
			Font fallbackFont = getFontFileManager().getCustomFontForText(text, font.getSize());
			if (FontUtils.canDisplay(fallbackFont, text))
				font = fallbackFont;	// TO DO: adjust sizes so text will fit in table row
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
			// The third header uses the writing system's first name, falling back to the raw
			// language code when the name is blank.
			columnNames[2] = (StringUtils.isNotBlank(displayName)) ? displayName : mLangCode;
		}
		if (mFont == null)
			updateFontForEditableColumn();
		mModel.setColumnIdentifiers(columnNames);
		mTable.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(100));
		mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(100));
		if (numColumns > 2)
			mTable.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(100));
	    // The renderer and editor go on the last column, which is the English column when the
	    // language is English.
	    mTable.getColumnModel().getColumn(numColumns-1).setCellRenderer(new EditableCellRenderer());
	    mTable.getColumnModel().getColumn(numColumns-1).setCellEditor(new StringTableCellEditor());	    	
	}
	
	private WritingSystem getInterfaceLanguage() {
		AppDefinition app = getAppDefinition();
		return (app != null) ? app.getAppConfig().getInterfaceLanguages().getWritingSystem(mLangCode) : null;
	}

	private int getColumnCount() {
		// English needs no separate translation column.
		return (mLangCode.equals("en")) ? 2 : 3;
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
	
	public void filterTable(String find) {
		// The filter is lower-cased here so that isMappingIncluded can compare it with lower-cased
		// text; find must not be null.
		mFilterText = find.toLowerCase();
		updateTable();
	}

	/**
	 * One shared JTextField paints every cell. Text whose placeholders do not match the English is
	 * shown in red unless the row is selected, and such a cell always gets a mismatch tooltip.
	 */
	private class EditableCellRenderer extends DefaultTableCellRenderer {
		JComponent component = new JTextField();
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
            String english = (String)mModel.getValueAt(table.convertRowIndexToModel(row), 1);
            boolean isMismatch = (value != null && !PlaceholderUtils.hasMatchingPlaceholders((String)value, english));
			if (isSelected) {
				component.setForeground(UIManager.getColor("Table.selectionForeground"));
				component.setBackground(table.getSelectionBackground());
			} else {
				Color background = TableUtils.getNonSelectedBackgroundColor(table, row);
				component.setBackground(background);
				component.setForeground((isMismatch) ? getMismatchColor(background) : UIManager.getColor("Table.foreground"));
			}
			component.setToolTipText((isMismatch) ? BaseScrollPane.getString("Interface_Placeholders_Mismatch") : null);
			if (hasFocus) {
				component.setBorder( UIManager.getBorder("Table.focusCellHighlightBorder") );
			} else {
				component.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			}
			((JTextField)component).setHorizontalAlignment(mAlign);
			component.setComponentOrientation(mOrientation);
			if (value != null) {
				// The font is chosen for the text with its leading space, so the space is checked
				// along with the rest.
				String text = " " + value;	// leading space before the text
				component.setFont(getFontForEditableText(text));
				((JTextField)component).setText(" " + getDisplayText((String)value));
			} else {
				component.setFont(getFontForEditableText(""));
				((JTextField)component).setText("");
			}
			return component;
		}
		/**
		 * On dark backgrounds a light red is used so mismatched text stays readable.
		 */
		private Color getMismatchColor(Color background) {
			boolean isDark = (background != null) && ColorStringUtils.isDark(background);
			return (isDark) ? new Color(255, 120, 120) : new Color(200, 0, 0);
		}
	}
	
	/**
	 * One text field serves every edit. Each time it opens, the listeners are detached while the
	 * value loads, so loading neither saves nor adds marks; they are then reattached. A
	 * right-click inside the field opens the same popup as the table.
	 */
	private class StringTableCellEditor extends AbstractCellEditor implements TableCellEditor {
		JComponent component = new JTextField();
		StringTableCellEditor() {
			component.addMouseListener(new MouseAdapter() {
	        	public void mouseClicked(MouseEvent e) { 
	        		if (SwingUtilities.isRightMouseButton(e)) {
	        			updatePopupMenu();
						showPopupMenu(mPopupMenu, e);
	        		}
	        	}
	        });			
		}
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int rowIndex, int vColIndex) {
			String text = ((String)value);
			mSelectedTextField = ((JTextField)component);
			mSelectedTextField.getDocument().removeDocumentListener(mDocListener);
			mSelectedTextField.getDocument().removeDocumentListener(mBidiMarkListener);
			mSelectedTextIndex = table.convertRowIndexToModel(rowIndex);
			// The flag is taken from the stored value, before getDisplayText adds any marks.
			mSelectedTextHadRlm = (text != null && text.contains("\u200F"));
			mSelectedTextField.setHorizontalAlignment(mAlign);
			mSelectedTextField.setComponentOrientation(mOrientation);
			mSelectedTextField.setFont(getFontForEditableText(text));
			mSelectedTextField.setText(getDisplayText(text));
			mSelectedTextField.getDocument().addDocumentListener(mDocListener);
			mSelectedTextField.getDocument().addDocumentListener(mBidiMarkListener);
			return component;
		}
		
		public Object getCellEditorValue() {
			// JTable stores this value in the model when editing stops; it gets the same bidi and
			// placeholder cleanup as save.
			return getEditedText();
		}

	}
}
