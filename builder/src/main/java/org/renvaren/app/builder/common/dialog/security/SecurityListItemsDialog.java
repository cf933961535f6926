/*
 * Manages a list of security list items in a dialog with a table and Add, Edit, Remove, Import and
 * Export buttons. mItems is the caller's own object and is also handed to the table pane. A copy
 * taken at construction lets cancel restore the original contents. Import replaces the whole list
 * from an xlsx or csv file and refreshes the table, and export writes the current list out; both
 * show any IOException message in an error box. Confirm only marks success and hides the dialog,
 * because the list already holds the changes.
 */
package org.renvaren.app.builder.common.dialog.security;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.renvaren.app.builder.common.dialog.BaseDialog;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.SecurityListItemsTablePane;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.users.UserDetailListItem;
import org.renvaren.app.lib.common.users.UserDetailListItems;
import org.renvaren.app.lib.common.utils.StringManager;

/**
 * The <code>SecurityListItemsDialog</code> class implements a
 * "Security List Items" dialog.
 */
public class SecurityListItemsDialog extends BaseDialog {
	
	private final JButton						btnEditItem;
	private final JButton						btnRemoveItem;
	private final SecurityListItemsTablePane	mTable;
	
	/**
	 * The caller's list, changed in place by import and shared with the table pane.
	 */
	private final UserDetailListItems			mItems;
	/**
	 * Snapshot taken before any change, used by cancel to restore the list.
	 */
	private final UserDetailListItems			mSavedItems;
	
	/**
	 * Creates a new instance of SecurityListItemsDialog
	 * 
	 * @param window The parent window
	 * @param app The app definition
	 * @param items The user detail list items
	 * @param settings The settings
	 */
	public SecurityListItemsDialog(Window window, AppDefinition app, UserDetailListItems items, Settings settings) {
		super(window, getString(getDialogTitle()));
		setSettings(settings);
		
		mItems = items;

		// Save a copy of the items
		mSavedItems = new UserDetailListItems(items);
		
		JPanel mainPanel = new JPanel();	
		mainPanel.setLayout(new BorderLayout());	
		setContentPane(mainPanel);
		
		JPanel buttonPanel = buildOkCancelButtonPanel();
		setOkButtonAsDefault(true);

		mainPanel.add(buttonPanel, BorderLayout.PAGE_END);
		
		int usedWidth = dialogUnitXToPixels(300);
		int usedHeight = dialogUnitYToPixels(175) + dialogUnitYToPixels(50);
		setSize(usedWidth, usedHeight);			
		setLocationRelativeTo(window);
		
		JPanel infoPanel = new JPanel();
		FormLayout layout = new FormLayout(
				"12dlu, 10dlu:grow, 12dlu",	// columns
				"12dlu, pref, 3dlu");	// rows			
		infoPanel.setLayout(layout);
		
		JLabel lbl = buildMultiLineLabel(getString("App_Security_User_Detail_List_Items_Info"));
		infoPanel.add(lbl, "2, 2, 1, 1");
		
		JPanel middlePanel = new JPanel();
		middlePanel.setLayout(new BorderLayout());
		
		JPanel tablePanel = new JPanel();
		tablePanel.setLayout(new BorderLayout());

		// Edit and Remove act on the selection, so they are enabled only while the index is 0 or
		// more; a negative index means nothing is selected.
		SecurityListItemsTablePane.SelectionChangeListener selListener = new SecurityListItemsTablePane.SelectionChangeListener() {	
			@Override
			public void onSelectionChanged(int selIndex) {
				btnEditItem.setEnabled(selIndex >= 0);
				btnRemoveItem.setEnabled(selIndex >= 0);				
			}					
		};
		mTable = new SecurityListItemsTablePane(getSettings(), items, selListener);
		mTable.setAppDefinition(app);
		mTable.setBorder(SwingUtils.createLineBorderWithPadding(dialogUnitYToPixels(2), dialogUnitXToPixels(12), dialogUnitYToPixels(2), 0, Color.LIGHT_GRAY));
		
		tablePanel.add(mTable, BorderLayout.CENTER);		
		middlePanel.add(tablePanel, BorderLayout.CENTER);
		
		JPanel rightPanel = new JPanel();
		middlePanel.add(rightPanel, BorderLayout.EAST);
		
		FormLayout rightLayout = new FormLayout(
				"12dlu, 60dlu, 12dlu",	// columns
				"6dlu, 15dlu, 3dlu, 15dlu, 12dlu, 15dlu, 12dlu, 15dlu, 3dlu, 15dlu");	// rows			
		rightPanel.setLayout(rightLayout);
		
		final JButton btnAddItem = new JButton(getString("Button_Add"));
		rightPanel.add(btnAddItem, "2, 2, 1, 1");
		btnAddItem.addActionListener((e) -> {
			mTable.addItem();
		});
		
		btnEditItem = new JButton(getString("Button_Edit"));
		rightPanel.add(btnEditItem, "2, 4, 1, 1");
		btnEditItem.addActionListener((e) -> {
			mTable.editSelectedItem();
		});
		
		btnRemoveItem = new JButton(getString("Button_Remove"));
		rightPanel.add(btnRemoveItem, "2, 6, 1, 1");			
		btnRemoveItem.addActionListener((e) -> {
			mTable.deleteSelectedItems();
		});		
		
		final JButton btnImport = new JButton(getString("Button_Import"));
		rightPanel.add(btnImport, "2, 8, 1, 1");			
		btnImport.addActionListener((e) -> {
			importItems();
		});		
		
		final JButton btnExport = new JButton(getString("Button_Export"));
		rightPanel.add(btnExport, "2, 10, 1, 1");			
		btnExport.addActionListener((e) -> {
			exportItems();
		});			
		
		mainPanel.add(infoPanel, BorderLayout.PAGE_START);
		mainPanel.add(middlePanel, BorderLayout.CENTER);
		
		// Fills the table from the list once all components are in place.
		mTable.updateTable();
	}	

	/**
	 * Strips any "..." from the translated text, so a menu-style label such as "Items..." becomes
	 * "Items".
	 */
	private static String getDialogTitle() {
		String tr = StringManager.INSTANCE.getString("App_Security_User_Detail_List_Items");
		tr = tr.replace("...", "");
		return tr;
	}

	private void importItems() {	
		JFileChooser fileSaver = createImportFileChooser();
		
		int result = fileSaver.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			File file = fileSaver.getSelectedFile();
			
			try {
				// The file is read completely before the list is touched, so an IOException leaves
				// the current items unchanged.
				List<UserDetailListItem> items = SecurityListItemsFileHelper.importFromFile(file);
				
				// Import replaces rather than merges, so every existing item is dropped; cancel
				// still brings back the snapshot.
				this.mItems.clear();
				mItems.addAll(items);
				
				mTable.updateTable();
			} catch (IOException e) {
				JOptionPane.showMessageDialog(this, e.getMessage(), getString("Button_Import"), JOptionPane.ERROR_MESSAGE);					
			}	
		}
	}
	
	private void exportItems() {
		JFileChooser fileSaver = createExportFileChooser();
		
		int result = fileSaver.showSaveDialog(this);
		if (result == JFileChooser.APPROVE_OPTION) {
			// The typed name may lack an extension; ensureExtension adds one from the chosen
			// filter.
			File file = ensureExtension(fileSaver);
			
			try {
				SecurityListItemsFileHelper.exportToFile(file, mItems);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(this, e.getMessage(), getString("Button_Export"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}	
	
	private JFileChooser createImportFileChooser() {
		JFileChooser fileSaver = new JFileChooser();
		fileSaver.setAcceptAllFileFilterUsed(false);
		
		String filter = getString("File_Filter_Excel_And_CSV") + " (*.xlsx, *.csv)";
		// The combined xlsx/csv filter is added first, then the csv-only and xlsx-only filters.
		FileNameExtensionFilter excelOrCsvFilter = new FileNameExtensionFilter(filter, "xlsx", "csv");
		fileSaver.addChoosableFileFilter(excelOrCsvFilter);
				
		filter = getString("File_Filter_CSV") + " (*.csv)";
		FileNameExtensionFilter csvFilter = new FileNameExtensionFilter(filter, "csv");
		fileSaver.addChoosableFileFilter(csvFilter);
		
		filter = getString("Excel_Files") + " (*.xlsx)";
		FileNameExtensionFilter excelFilter = new FileNameExtensionFilter(filter, "xlsx");
		fileSaver.addChoosableFileFilter(excelFilter);
			
		return fileSaver;
	}
	
	private JFileChooser createExportFileChooser() {
		JFileChooser fileSaver = new JFileChooser();
		// With the accept-all filter turned off, the only filters offered are
		// FileNameExtensionFilter objects, which the cast in ensureExtension depends on.
		fileSaver.setAcceptAllFileFilterUsed(false);
		
		String filter = getString("File_Filter_CSV") + " (*.csv)";
		FileNameExtensionFilter csvFilter = new FileNameExtensionFilter(filter, "csv");
		fileSaver.addChoosableFileFilter(csvFilter);
		
		filter = getString("Excel_Files") + " (*.xlsx)";
		FileNameExtensionFilter excelFilter = new FileNameExtensionFilter(filter, "xlsx");
		fileSaver.addChoosableFileFilter(excelFilter);
			
		return fileSaver;
	}	

	/**
	 * Adds the first extension of the filter chosen in the save dialog when the name ends in
	 * neither .xlsx nor .csv, compared case-insensitively. For example, "users" under the CSV
	 * filter becomes "users.csv", "Users.XLSX" is kept as is, and "users.txt" under the Excel
	 * filter becomes "users.txt.xlsx".
	 */
	private File ensureExtension(JFileChooser fileSaver) {
		File file = fileSaver.getSelectedFile(); 
		
		String strFile = file.getPath().toLowerCase();
		if (!strFile.endsWith(".xlsx") && !strFile.endsWith(".csv")) {
			// Each filter holds exactly one extension here, so index 0 is that filter's extension.
			FileNameExtensionFilter fileFilter = (FileNameExtensionFilter)fileSaver.getFileFilter();
			file = new File(file.getPath() + "." + fileFilter.getExtensions()[0]);
		}
		
		return file;
	}
	
	/**
	 * Cancel the dialog
	 */
	@Override
	protected void cancel() {
		// The base cancel runs first, then the list is restored from the snapshot, undoing any
		// import and any other change made to the shared list.
		super.cancel();
		
		// Put all the items back the way they were
		mItems.copyFrom(mSavedItems);
	}
	
	/**
	 * Confirm the dialog
	 */
	@Override
	protected void confirm() {
		// No copy step is needed, because the list was changed in place and marking success is
		// enough.
		setSuccessful(true);
		setVisible(false);
	}	
}
