/*
 * Shows a read-only table of the characters in a CharacterInventory, one row per CharacterInfo:
 * hex code point, the glyph, name, Unicode script, a short bidi label and a formatted occurrence
 * count. updateTable clears the model, refills it and keeps the list it was given. A right-click
 * rebuilds the popup menu, whose copy item puts the characters of the selected rows on the system
 * clipboard. The copy step uses selected row indexes directly as indexes into that kept list.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.config.CharacterInfo;
import org.renvaren.app.lib.common.config.CharacterInventory;

@SuppressWarnings("serial")
public class CharacterInventoryTablePane extends BaseScrollPane {
	/**
	 * Model row i was built from element i of this list, which copySelectedCharacters depends on.
	 * When updateTable gets null, the rows are cleared but this keeps the previous list.
	 */
	private List<CharacterInfo> mCharInfoList;
	private final AppBuilderTable mTable;
	private JPopupMenu mPopupMenu;
	
	public CharacterInventoryTablePane(Settings settings) {
		super(settings);
		JPanel panelColors = new JPanel();
		panelColors.setLayout(new BoxLayout(panelColors, BoxLayout.Y_AXIS));
		
		String[] columnNames = new String[] {
		    getString("Character_Code_Point"),
		    getString("Character"),
		    getString("Name"),
		    getString("Character_Script"),
		    getString("Character_Direction"),
		    getString("Character_Occurrences"),
		};
		
		// Every cell reports not editable, so the table is display-only while selection and
		// right-click still work.
		DefaultTableModel model = new DefaultTableModel(columnNames, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				// all cells false
				return false;
			}
		};
		mTable = new AppBuilderTable(model, settings);
		setViewportView(mTable);
		setDefaultBorder();
		
		TextTableCellRenderer characterRenderer = new TextTableCellRenderer();
		characterRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
		centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
		rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
		
		// Widths are given in horizontal dialog units and converted to pixels. The name column
		// (90) therefore gets nine times the width of the code-point column (10).
		mTable.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(10));
		mTable.getColumnModel().getColumn(0).setCellRenderer(centerRenderer);
		mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(10));
		mTable.getColumnModel().getColumn(1).setCellRenderer(characterRenderer);
		mTable.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(90));
		mTable.getColumnModel().getColumn(3).setPreferredWidth(dialogUnitXToPixels(25));
		mTable.getColumnModel().getColumn(4).setPreferredWidth(dialogUnitXToPixels(15));
		mTable.getColumnModel().getColumn(4).setCellRenderer(centerRenderer);
		mTable.getColumnModel().getColumn(5).setPreferredWidth(dialogUnitXToPixels(15));
		mTable.getColumnModel().getColumn(5).setCellRenderer(rightRenderer);

		mTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					// The menu is rebuilt before each show so that the copy item matches the
					// selection at the moment of the click.
					updatePopupMenu();
					showPopupMenu(mPopupMenu, e);
				}
			}
		});
	}

	public void updateTable(CharacterInventory chars) {
		DefaultTableModel model = (DefaultTableModel)mTable.getModel();
		// Old rows are removed before refilling; with null input the table is simply left empty.
		model.setNumRows(0);
		
		if (chars != null) {
			mCharInfoList = chars.getCharacterInfoList();
			for (CharacterInfo info : mCharInfoList) {
				final String codePoint = info.getCodePointAsHex();
				final Object[] objs = {
						codePoint,
						info.getChar(),
						info.getName(),
						Character.UnicodeScript.of(info.getCodePoint()).toString(),
						getDirectionString(info),
						NumberFormat.getIntegerInstance().format(info.getCount()) + "     "
				};
				model.addRow(objs);
			}
			TableUtils.updateRowHeights(mTable);
		}
	}

	private void updatePopupMenu() {
		if (mPopupMenu == null) {
			mPopupMenu = new JPopupMenu();
		} else {
			mPopupMenu.removeAll();
		}
		// getSelectedRow returns -1 with no selection, which leaves the menu with no items.
		final int row = mTable.getSelectedRow();
		if (row >= 0) {
			JMenuItem mniCopyCharacter = new JMenuItem(getString("Characters_Copy_Character"));
			mPopupMenu.add(mniCopyCharacter);
			mniCopyCharacter.addActionListener(e -> copySelectedCharacters());
		}
	}

	private void copySelectedCharacters() {
		final StringBuilder sb = new StringBuilder();
		// Appends one character per selected row, in the order getSelectedRows returns them.
		for (int row : mTable.getSelectedRows()) {
			final CharacterInfo info = mCharInfoList.get(row);
			sb.append(info.getChar());
		}
		Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
		Clipboard clipboard = defaultToolkit.getSystemClipboard();
		clipboard.setContents(new StringSelection(sb.toString()), null);
	}

	/** Short bidi class label for the character's directionality */
	private String getDirectionString(CharacterInfo info) {
		String result;
		// Embedding and override classes collapse into LTR or RTL. An Arabic letter
		// (RIGHT_TO_LEFT_ARABIC) gives "RTL" and the digit '5' (EUROPEAN_NUMBER) gives "EN".
		// Classes not listed, such as OTHER_NEUTRALS, fall to "-".
		switch(info.getDirectionality())
		{
			case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
			case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
			case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
				result = "LTR";
				break;

			case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
				result = "RTL";
				break;
			case Character.DIRECTIONALITY_EUROPEAN_NUMBER:
				result = "EN";
				break;
			case Character.DIRECTIONALITY_ARABIC_NUMBER:
				result = "AN";
				break;
			case Character.DIRECTIONALITY_NONSPACING_MARK:
				result = "NSM";
				break;
			case Character.DIRECTIONALITY_BOUNDARY_NEUTRAL:
				result = "BN";
				break;
			case Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR:
				result = "B";
				break;
			case Character.DIRECTIONALITY_WHITESPACE:
				result = "WS";
				break;
			default:
				result = "-";
				break;
		}
		
		return result;
	}
}
