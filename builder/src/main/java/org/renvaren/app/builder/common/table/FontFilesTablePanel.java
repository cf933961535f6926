/*
 * Lists the app's font files grouped by family, with a bold, shaded heading row before each
 * family, and lets the user add, edit and delete fonts. getFonts builds a cached list of headings
 * and fonts from the app config on first use. Table rows match that list index for index, so every
 * mouse, key and menu handler maps a row back to a Font through getFonts. After a successful add,
 * edit or delete, updateFontTable clears both the model and the cache and rebuilds them; the app
 * is then marked modified and the font change listener is told. update must run first to set the
 * app definition and fill the table.
 */
package org.renvaren.app.builder.common.table;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.FontFileManager;
import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.FontChangeListener;
import org.renvaren.app.builder.common.dialog.FontDialog;
import org.renvaren.app.builder.common.dialog.RenameFontFamilyDialog;
import org.renvaren.app.builder.common.dialog.fonts.AddFontWizard;
import org.renvaren.app.builder.common.panel.BasePanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.ColorStringUtils;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Panel for managing font files in a table.
 *
 */
public class FontFilesTablePanel extends BasePanel {

	private final DefaultTableModel mModelFonts;
	private final AppBuilderTable mTableFonts;
	/**
	 * Cache of table rows that getFonts rebuilds whenever it is empty. Heading entries are Fonts
	 * built from a family name alone, so hasFilename is false for them; that test separates
	 * headings from files throughout this class.
	 */
	private final Fonts mFonts;
	private JPopupMenu mPopupMenu;
	private FontChangeListener mFontChangeListener;
	/**
	 * Fetched lazily by getUnitConverter.
	 */
	private DefaultUnitConverter mUnitConverter;

	/**
	 * Construct the table panel.
	 * 
	 * @param settings
	 */
	public FontFilesTablePanel(Settings settings) {
		super(settings);

		setLayout(new BorderLayout());

		// Top panel with info and add button
		JPanel topPanel = new JPanel(new BorderLayout());

		JPanel infoPanel = new JPanel();
		// Columns give 6 dialog units of left margin, a growing middle column for the text and 12
		// of right margin. Rows give 12 dialog units above the text; the text goes in column 2,
		// row 2.
		FormLayout layout = new FormLayout("6dlu, 10dlu:grow, 12dlu", "12dlu, pref, 0dlu");
		infoPanel.setLayout(layout);
		JTextComponent lblInfo = buildTextAreaLabel(getString("Fonts_Font_Files_Info"));
		infoPanel.add(lblInfo, "2, 2, 1, 1");
		topPanel.add(infoPanel, BorderLayout.CENTER);

		JPanel buttonsPanel = buildButtonPanel();
		JButton btnAdd = new JButton();
		btnAdd.setText(getString("Fonts_Add_Font_Button"));
		btnAdd.addActionListener(e -> addFont());
		buttonsPanel.add(btnAdd);
		topPanel.add(buttonsPanel, BorderLayout.SOUTH);
		add(topPanel, BorderLayout.PAGE_START);

		String[] columnNames = new String[6];
		columnNames[0] = getString("Font_Family");
		columnNames[1] = getString("Font_Display_Name");
		columnNames[2] = getString("Font_Name");
		columnNames[3] = getString("Filename");
		columnNames[4] = getString("File_Size");
		columnNames[5] = getString("Properties");

		// No cell can be edited, so a double-click or Enter opens a dialog through editFont
		// instead of starting an in-cell edit.
		mModelFonts = new DefaultTableModel(columnNames, 0) {
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};

		mTableFonts = new AppBuilderTable(mModelFonts, settings);
		mFonts = new Fonts(); // mFonts includes headings
		JScrollPane scrollPane = new JScrollPane(mTableFonts);
		scrollPane.setBorder(SwingUtils.createLineBorderWithPadding(
				dialogUnitYToPixels(4), dialogUnitXToPixels(3),
				dialogUnitYToPixels(2), dialogUnitXToPixels(3), Color.LIGHT_GRAY));
		// Registered for Object.class, which covers every column because DefaultTableModel reports
		// Object as each column's class.
		mTableFonts.setDefaultRenderer(Object.class, new FontsTableCellRenderer());

		mTableFonts.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(25));
		mTableFonts.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(60));
		mTableFonts.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(60));
		mTableFonts.getColumnModel().getColumn(3).setPreferredWidth(dialogUnitXToPixels(75));
		mTableFonts.getColumnModel().getColumn(4).setPreferredWidth(dialogUnitXToPixels(30));
		mTableFonts.getColumnModel().getColumn(5).setPreferredWidth(dialogUnitXToPixels(40));

		mTableFonts.addMouseListener(new MouseAdapter() {
			// A double-click is detected on press, from a click count of 2 with the left button.
			// The row indexes getFonts directly, so a heading row opens the rename dialog and a
			// font row the font dialog.
			public void mousePressed(MouseEvent me) {
				JTable table = (JTable) me.getSource();
				Point p = me.getPoint();
				int row = table.rowAtPoint(p);
				if (row >= 0 && me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
					// double-clicked:
					Font font = getFonts().get(row);
					editFont(font);
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					updatePopupMenu();
					showPopupMenu(mPopupMenu, e);
				}
			}
		});

		InputMap inputMap = mTableFonts.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = mTableFonts.getActionMap();

		// The delete action is stored under the action name that addDeleteKeyStrokes returns after
		// binding its keys in this input map.
		actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				deleteSelectedFonts();
			}
		});

		// Replaces any earlier Enter binding in this input map, so Enter edits the selected row.
		// The event source is the table that owns this action map.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
		actionMap.put("edit", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JTable table = (JTable) e.getSource();
				int row = table.getSelectedRow();
				if (row >= 0) {
					Font font = getFonts().get(row);
					editFont(font);
				}
			}
		});

		add(scrollPane, BorderLayout.CENTER);
	}

	private void updatePopupMenu() {
		if (mPopupMenu == null) {
			mPopupMenu = new JPopupMenu();
		} else {
			mPopupMenu.removeAll();
		}

		// Edit and Delete appear only when a row is selected; otherwise the emptied menu is shown.
		int row = mTableFonts.getSelectedRow();
		if (row >= 0) { // something is selected
			JMenuItem mniEditItem = new JMenuItem(getString("Edit"));
			mPopupMenu.add(mniEditItem);
			makeMenuItemBold(mniEditItem);
			mniEditItem.addActionListener(e -> editSelectedFont());

			mPopupMenu.addSeparator();

			JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
			mPopupMenu.add(mniDeleteItem);
			mniDeleteItem.addActionListener(e -> deleteSelectedFonts());
		}
	}

	/**
	 * Add a font
	 */
	protected void addFont() {
		// On success the table is rebuilt from the current config, the app is marked modified and
		// the font change listener, if set, is notified.
		AddFontWizard wiz = new AddFontWizard(getRootWindow(), getAppDefinition(),
				getSettings());
		wiz.setVisible(true);
		if (wiz.isSuccessful()) {
			updateFontTable();
			getAppDefinition().setModified(true);
			if (mFontChangeListener != null) {
				mFontChangeListener.onFontChanged(getAppDefinition());
			}
		}
	}

	private void editSelectedFont() {
		int row = mTableFonts.getSelectedRow();
		if (row >= 0) {
			// something is selected
			Font font = getFonts().get(row);
			editFont(font);
		}
	}

	/**
	 * Edit a font.
	 * 
	 * @param font
	 */
	protected void editFont(Font font) {
		boolean success;
		// Heading rows, which have no filename, open a family rename dialog; font rows open
		// FontDialog. After a successful rename to a non-blank name, references to the old family
		// across the app definition are replaced with the new name.
		if (font.hasFilename()) {
			FontDialog dlg = new FontDialog(getRootWindow(), getAppDefinition(), font, getSettings());
			dlg.setVisible(true);
			success = dlg.isSuccessful();
		} else {
			String oldFamily = font.getFamily();
			RenameFontFamilyDialog dlg = new RenameFontFamilyDialog(getRootWindow(), getAppConfig().getFonts(),
					oldFamily, getSettings());
			dlg.setVisible(true);
			success = dlg.isSuccessful();

			String newFamily = dlg.getNewFamily();
			if (success && StringUtils.isNotBlank(newFamily)) {
				getAppDefinition().replaceFontFamilyReferences(oldFamily, newFamily);
			}
		}

		// Nothing changes if either dialog was cancelled or failed.
		if (success) {
			updateFontTable();
			getAppDefinition().setModified(true);
			notifyFontChanged();
		}
	}

	private void notifyFontChanged() {
		if (mFontChangeListener != null) {
			mFontChangeListener.onFontChanged(getAppDefinition());
		}
	}

	/**
	 * Delete selected fonts. If the family is selected, then all fonts for that
	 * family will be deleted.
	 */
	protected void deleteSelectedFonts() {
		int firstSelectedRow = mTableFonts.getSelectedRow();
		if (firstSelectedRow >= 0) {
			int[] selectedRows = mTableFonts.getSelectedRows();
			Font firstSelectedFont = getFonts().get(firstSelectedRow);
			// Only a single selected heading deletes its whole family. Any other selection goes to
			// deleteIndividualFonts, which skips headings: selecting family A's heading together
			// with A's regular font removes only that regular font.
			if (selectedRows.length == 1 && !firstSelectedFont.hasFilename()) {
				// Only one selected and it is a heading so delete entire family.
				deleteFontFamily(firstSelectedFont.getFamily(), firstSelectedRow);
			} else {
				deleteIndividualFonts(selectedRows, firstSelectedRow);
			}
		}
	}

	/**
	 * Delete the specified font family.
	 * 
	 * @param family the family to delete
	 */
	private void deleteFontFamily(final String family, int selectedRow) {
		String msg = StringUtils.format(getString("Fonts_Remove_Font_Family_Confirm"),
				family);
		// The family is removed only after the user confirms. The row where it was is then
		// selected again, clamped to the new table size.
		int result = showYesNoDialog(msg);
		if (result == JOptionPane.YES_OPTION) {
			FontFileManager ffMgr = new FontFileManager(getAppDefinition(), getSettings());
			ffMgr.removeFontFamily(family, getAppConfig().getFonts());
			updateFontTable();
			selectRowAfterDelete(selectedRow);
			getAppDefinition().setModified();
			notifyFontChanged();
		}
	}

	/**
	 * Delete selected individual fonts.
	 * 
	 * @param selectedRows
	 * @param selectedRow
	 */
	private void deleteIndividualFonts(int[] selectedRows, int selectedRow) {
		List<Font> fontsToRemove = new ArrayList<Font>();
		String fontNames = "";
		for (int rowToRemove : selectedRows) {
			// Skips any row index past the cached list.
			if (rowToRemove < getFonts().size()) {
				Font fontToRemove = getFonts().get(rowToRemove);
				if (fontToRemove.hasFilename()) {
					fontsToRemove.add(fontToRemove);
					// Filenames are joined with ", ", so two files give a message listing them as
					// "x, y".
					if (StringUtils.isNotBlank(fontNames)) {
						fontNames += ", ";
					}
					fontNames += StringUtils.filenameWithoutPath(fontToRemove.getFilename());
				}
			}
		}

		// If every selected row was a heading, the list is empty and no dialog appears.
		if (!fontsToRemove.isEmpty()) {
			String msg = StringUtils.format(getString("Fonts_Remove_Font_Confirm"),
					fontNames);
			int result = showYesNoDialog(msg);
			if (result == JOptionPane.YES_OPTION) {
				FontFileManager ffMgr = new FontFileManager(getAppDefinition(), getSettings());
				ffMgr.removeFonts(fontsToRemove, getAppConfig().getFonts());
				updateFontTable();
				selectRowAfterDelete(selectedRow);
				getAppDefinition().setModified();
				notifyFontChanged();
			}
		}
	}

	private void selectRowAfterDelete(int selectedRow) {
		// Keeps the selection at the same index, clamped to the new last row: deleting at row 4
		// when 4 rows remain selects row 3. An empty table gives -1, so nothing is selected.
		int rowToSelect = Math.min(selectedRow, mTableFonts.getRowCount() - 1);
		if (rowToSelect >= 0) {
			mTableFonts.setRowSelectionInterval(rowToSelect, rowToSelect);
		}
	}

	/**
	 * Update the font table.
	 */
	private void updateFontTable() {
		mModelFonts.setNumRows(0);
		// Clearing the cache makes the getFonts call in the loop rebuild headings from the current
		// config, so model rows and the cache stay aligned by index.
		mFonts.clear();
		for (Font font : getFonts()) {
			// Heading rows show only the family and display name; filename, size, name and
			// properties stay blank.
			boolean isHeading = !font.hasFilename();
			String filenameStr = isHeading ? "" : font.getFilename();
			String filename = FileManager.getFullFontFilename(font, getAppDefinition().getDataDir());
			String sizeStr = isHeading ? "" : FileUtils.getFileSizeAsString(filename);
			String name = !isHeading && font.hasName() ? font.getName() : "";
			String displayName = font.getDisplayName();
			String props = isHeading ? "" : getFontProperties(font);
			mModelFonts.addRow(new Object[] { font.getFamily(), displayName, name, filenameStr, sizeStr, props });
		}

		TableUtils.updateRowHeights(mTableFonts);
	}

	private String getFontProperties(Font font) {
		String result;
		// isBoldItalic is tested first, so it takes precedence over the isItalic and isBold
		// branches.
		if (font.isBoldItalic()) {
			result = "Bold Italic";
		} else if (font.isItalic()) {
			result = "Italic";
		} else if (font.isBold()) {
			result = "Bold";
		} else {
			result = "Regular";
		}
		return result;
	}

	/**
	 * Sets the app definition and listener, then fills the table. Call this before the table is
	 * used, because getFonts reads the app definition.
	 */
	public void update(AppDefinition app, FontChangeListener listener) {
		setAppDefinition(app);
		mFontChangeListener = listener;
		updateFontTable();
	}

	/**
	 * Rebuilds only when the cache is empty. Config fonts A-regular, A-bold, B-regular give five
	 * rows: A heading, A-regular, A-bold, B heading, B-regular. Each heading takes its display
	 * name from the first font of its family.
	 */
	private Fonts getFonts() {
		if (mFonts.isEmpty()) {
			Fonts fonts = getAppDefinition().getAppConfig().getFonts();
			String currentFamily = "";
			for (Font font : fonts) {
				// A new heading starts whenever the family differs from the previous font's, so
				// grouping follows config order; a family split into separate runs gets one
				// heading per run.
				if (!font.getFamily().equals(currentFamily)) {
					currentFamily = font.getFamily();
					org.renvaren.app.lib.common.config.font.Font heading = new Font(currentFamily);
					heading.setDisplayName(font.getDisplayName());
					mFonts.add(heading);
				}
				mFonts.add(font);
			}
		}
		return mFonts;
	}

	/**
	 * Get the listener used when fonts change.
	 * 
	 * @return the listener
	 */
	public FontChangeListener getFontChangeListener() {
		return mFontChangeListener;
	}

	/**
	 * Set the listener used when fonts change.
	 * 
	 * @param fontChangeListener the listener
	 */
	public void setFontChangeListener(FontChangeListener fontChangeListener) {
		this.mFontChangeListener = fontChangeListener;
	}

	@Override
	protected int dialogUnitXToPixels(int dluX) {
		// Pixels come from the shared JGoodies DefaultUnitConverter instance, measured against
		// this panel.
		return getUnitConverter().dialogUnitXAsPixel(dluX, this);
	}

	private DefaultUnitConverter getUnitConverter() {
		if (mUnitConverter == null) {
			mUnitConverter = DefaultUnitConverter.getInstance();
		}

		return mUnitConverter;
	}

	/**
	 * Font table cell renderer. This handles the family heading rows.
	 */
	public class FontsTableCellRenderer extends JLabel implements TableCellRenderer {
		/**
		 * One label is reused for every cell, so each call resets colours, border, font style and
		 * text from scratch.
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			JLabel cellSpacingLabel = this;

			Font font = getFonts().get(row);

			// Handle background colors & selection
			if (isSelected) {
				// cell selected
				Color fontColor = table.getSelectionForeground();
				this.setForeground(fontColor);
				this.setBackground(table.getSelectionBackground());
				setBorder(null);
			} else {
				// cell not selected
				Color fontColor = table.getForeground();
				this.setForeground(fontColor);
				this.setBackground(table.getBackground());
				setBorder(null);
			}

			// The border was set to null just above, so this compound border adds only the 3, 4,
			// 1, 4 pixel padding.
			cellSpacingLabel.setBorder(
					new CompoundBorder(
							new EmptyBorder(new Insets(3, 4, 1, 4)), // TOP, LEFT, BOTTOM, RIGHT
							cellSpacingLabel.getBorder()));

			String text = (String) value;
			// Heading rows are bold and, when not selected, shaded with a heading colour derived
			// from the table background. Font rows are reset to plain because the same label is
			// reused.
			if (!getFonts().get(row).hasFilename()) {
				setFont(getFont().deriveFont(java.awt.Font.BOLD));
				if (!isSelected) {
					setBackground(ColorStringUtils.headingColor(table.getBackground()));
				}
			} else {
				setFont(getFont().deriveFont(java.awt.Font.PLAIN));
			}

			// A JLabel is not opaque by default; without this, the backgrounds set above would not
			// be painted.
			this.setOpaque(true);

			setText(text);

			return this;
		}
	}

}
