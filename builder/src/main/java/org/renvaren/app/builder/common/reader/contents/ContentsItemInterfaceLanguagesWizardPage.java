/*
 * Decides whether a contents item is shown for all interface languages or only for chosen ones.
 * The table has one row per enabled interface language from the library config: a checkbox, the
 * language's name in the current interface language, and its code. The two radio buttons switch
 * the table between usable and a greyed, disabled state. The greying uses UIManager panel and
 * disabled-label colours, and the original colours captured at build time restore it. save stores
 * either the all-languages flag or the codes of the ticked rows.
 */
package org.renvaren.app.builder.common.reader.contents;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.library.AppLibrary;

public class ContentsItemInterfaceLanguagesWizardPage extends BaseWizardPage {

	private final AppLibrary mLibrary;
	private final ContentsItem mContentsItem;

	private JRadioButton radAllLanguages;
	private JRadioButton radSelectedLanguages;
	
	private AppBuilderTable mTable;
	private JScrollPane mScrollPane;
	private DefaultTableModel mModel;
	private Color mTableBackground;
	private Color mTableForeground;
	private Color mHeaderBackground;
	private Color mHeaderForeground;

	public ContentsItemInterfaceLanguagesWizardPage(AppLibrary library, Settings settings, ContentsItem contentsItem) {

		super(settings);
		mLibrary = library;
		setAppDefinition(library);
		mContentsItem = contentsItem;

		buildPage();
		// Unlike the image page, this calls updatePage without a null check, so contentsItem must
		// not be null.
		updatePage();
	}

	private void buildPage() {

		setLayout(new BorderLayout());

		JPanel pnlForm = new JPanel();

		FormLayout layout = new FormLayout("12dlu, 12dlu, 12dlu, 180dlu, 10dlu:grow, 16dlu",
				"12dlu, pref, 8dlu, pref, 6dlu, 15dlu, 4dlu, 15dlu, 4dlu, 120dlu");
		pnlForm.setLayout(layout);

		JTextComponent lblDescription = buildTextAreaLabel(getString("Contents_Item_Interface_Languages_Description"));
		pnlForm.add(lblDescription, "2, 2, 5, 1");

		JTextComponent lblInfo = buildTextAreaLabel(getString("Contents_Item_Interface_Languages_Info"));
		pnlForm.add(lblInfo, "2, 4, 5, 1");

		ButtonGroup group = new ButtonGroup();

		radAllLanguages = new JRadioButton(getString("Contents_Item_Interface_Languages_All"), true);
		radAllLanguages.addActionListener(e -> enableDisableControls());
		group.add(radAllLanguages);
		pnlForm.add(radAllLanguages, "3, 6, 3, 1");

		radSelectedLanguages = new JRadioButton(getString("Contents_Item_Interface_Languages_Selected"), false);
		radSelectedLanguages.addActionListener(e -> enableDisableControls());
		group.add(radSelectedLanguages);
		pnlForm.add(radSelectedLanguages, "3, 8, 3, 1");

		mModel = buildTableModel();
		mTable = new AppBuilderTable(mModel, getSettings());
		// The default table and header colours are captured before any greying, so
		// enableDisableControls can put them back.
		mTableBackground = mTable.getBackground();
		mTableForeground = mTable.getForeground();
		mHeaderBackground = mTable.getTableHeader().getBackground();
		mHeaderForeground = mTable.getTableHeader().getForeground();
		initTable();

		mScrollPane = new JScrollPane(mTable);
		mScrollPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		pnlForm.add(mScrollPane, "4, 10, 2, 1");

		add(pnlForm, BorderLayout.PAGE_START);
	}

	private DefaultTableModel buildTableModel() {

		String[] columnNames = new String[3];
		columnNames[0] = getString("Enabled");
		columnNames[1] = getString("Language_Name");
		columnNames[2] = getString("Language_Code");

		return new DefaultTableModel(columnNames, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				// Only the checkbox column is editable, and declaring it Boolean makes JTable
				// render and edit it as a checkbox.
				return (column == 0);
			}

			@Override
			public Class<?> getColumnClass(int column) {
				return (column == 0 ? Boolean.class : String.class);
			}
		};
	}

	private void initTable() {
		TableColumnModel colModel = mTable.getColumnModel();
		colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(40));
		// The max width keeps the checkbox column narrow when the table widens.
		colModel.getColumn(0).setMaxWidth(dialogUnitXToPixels(40));
		colModel.getColumn(1).setPreferredWidth(dialogUnitXToPixels(110));
		colModel.getColumn(2).setPreferredWidth(dialogUnitXToPixels(70));
	}

	@Override
	public void initialise() {
		updatePage();
	}

	private void updatePage() {
		radAllLanguages.setSelected(mContentsItem.isShownForAllInterfaceLanguages());
		radSelectedLanguages.setSelected(!mContentsItem.isShownForAllInterfaceLanguages());
		updateTable();
		enableDisableControls();
	}

	private void updateTable() {

		// Rows are cleared first so repeated initialise calls do not add duplicates.
		mModel.setNumRows(0);
		
		List<String> selectedCodes = mContentsItem.getInterfaceLanguageCodes();
		String interfaceLang = getSettings().getInterfaceLanguage();

		for (WritingSystem ws : mLibrary.getConfig().getInterfaceLanguages()) {
			// Disabled languages get no row, so save can never return their codes.
			if (ws.isEnabled()) {
				Object[] row = new Object[3];
				// Matching ignores case, so a stored "EN" ticks the row for "en".
				row[0] = containsLanguageCode(selectedCodes, ws.getCode());
				row[1] = ws.getNameToDisplay(interfaceLang);
				row[2] = ws.getCode();
				mModel.addRow(row);
			}
		}

		TableUtils.updateRowHeights(mTable);
	}
	
	private boolean containsLanguageCode(List<String> codes, String codeToFind) {
		
		boolean result = false;
		
		for(String code : codes) {
			if(code.equalsIgnoreCase(codeToFind)) {
				result = true;
				break;
			}
		}
		
		return result;
	}

	
	private void enableDisableControls() {
		
		boolean enabled = radSelectedLanguages.isSelected();

		// When "selected languages" is chosen, the captured colours are used; otherwise the table
		// takes the panel background and disabled-label foreground.
		Color background = (enabled ? mTableBackground : UIManager.getColor("Panel.background"));
		Color foreground = (enabled ? mTableForeground : UIManager.getColor("Label.disabledForeground"));
		Color headerBackground = (enabled ? mHeaderBackground : UIManager.getColor("Panel.background"));
		Color headerForeground = (enabled ? mHeaderForeground : UIManager.getColor("Label.disabledForeground"));
		
		mTable.setEnabled(enabled);
		mTable.setBackground(background);
		mTable.setForeground(foreground);
		setTableHeaderEnabled(enabled, headerBackground, headerForeground);

		// The viewport is recoloured too, so the empty area below the last row matches the table.
		mScrollPane.getViewport().setBackground(background);
		mTable.repaint();
}

	private void setTableHeaderEnabled(boolean enabled, Color background, Color foreground) {
		
		JTableHeader header = mTable.getTableHeader();
		header.setEnabled(enabled);
		header.setBackground(background);
		header.setForeground(foreground);
		
		// The colours are also set on the default header renderer when it is a JComponent, since
		// that component paints the header cells.
		TableCellRenderer renderer = header.getDefaultRenderer();
		if(renderer instanceof JComponent) {
			JComponent component = (JComponent)renderer; 
			component.setBackground(background);
			component.setForeground(foreground);
		}
		
		header.repaint();
	}
	
	@Override
	public void save() {
		if(radAllLanguages.isSelected())
			mContentsItem.setShownForAllInterfaceLanguages();
		else 
			mContentsItem.setInterfaceLanguageCodes(getSelectedLanguageCodes());
	}
	
	private List<String> getSelectedLanguageCodes() {
		
		List<String> result = new ArrayList<String>();
		
		for(int row=0; row<mModel.getRowCount(); row++) {
			
			// Every row built by updateTable holds a Boolean in column 0, so this cast holds for
			// all rows.
			Boolean selected = (Boolean)mModel.getValueAt(row, 0);
			
			if(selected) {
				result.add((String)mModel.getValueAt(row, 2));
			}
		}
		
		return result;
	}

	@Override
	protected boolean onNextButtonClick() {
		save();
		return true;
	}

	@Override
	public String getPageTitle() {
		return getString("Contents_Item_Interface_Languages_Page_Title");
	}

	@Override
	public String getPageSubtitle() {
		return getString("Contents_Item_Interface_Languages_Page_Subtitle");
	}
}
