/*
 * Manages the list of choices for a dropdown user detail. A table pane edits the given items
 * object in place, and side buttons add, edit, remove, import and export entries. A snapshot taken
 * at construction lets cancel copy the original list back, since edits land directly in the
 * caller's list and confirm only marks success and hides the dialog. Import swaps the whole list
 * for a file's contents; export writes the current list to a CSV or Excel file the user picks.
 */
package org.renvaren.app.builder.common.dialog;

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

import org.renvaren.app.builder.common.dialog.security.SecurityListItemsFileHelper;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.SecurityListItemsTablePane;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.users.UserDetailListItem;
import org.renvaren.app.lib.common.users.UserDetailListItems;
import org.renvaren.app.lib.common.utils.StringManager;

public class SecurityListItemsDialog extends BaseDialog {

    private final JButton btnEditItem;
    private final JButton btnRemoveItem;
    /**
     * The caller's list, shared with the table pane, which adds, edits and removes entries in it
     * directly.
     */
    private final UserDetailListItems mItems;
    /**
     * Copy taken before any edit; cancel restores mItems from it.
     */
    private final UserDetailListItems mSavedItems;
    private final SecurityListItemsTablePane mTable;

    public SecurityListItemsDialog(Window parent,
                                   AppDefinition app,
                                   UserDetailListItems items,
                                   Settings settings) {
        super(parent, getString(SecurityListItemsDialog.getDialogTitle()));

        // initialize data
        setSettings(settings);
        mItems = items;
        mSavedItems = new UserDetailListItems(items);

        // main panel
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        setContentPane(mainPanel);

        // Button Panel
        JPanel buttonPanel = buildOkCancelButtonPanel();
        setOkButtonAsDefault(true);
        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

        // set dialog size
        int usedWidth = dialogUnitXToPixels(300);
        int usedHeight = dialogUnitYToPixels(175) + (dialogUnitYToPixels(50)); // Buttons Panel
        setSize(usedWidth, usedHeight);
        setLocationRelativeTo(parent);

        // Info Panel
        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout(
                "12dlu, 10dlu:grow, 12dlu",
                "12dlu, pref, 3dlu");
        infoPanel.setLayout(layout);

        JLabel lbl = buildMultiLineLabel(getString("App_Security_User_Detail_List_Items_Info"));
        infoPanel.add(lbl, "2, 2, 1, 1");

        // middle panel with table and buttons
        JPanel middlePanel = new JPanel();
        middlePanel.setLayout(new BorderLayout());

        // table
        JPanel tablePanel = new JPanel();
        tablePanel.setLayout(new BorderLayout());

        // The table reports the selected row, with a negative value meaning nothing is selected;
        // edit and remove are enabled only while a row is selected.
        SecurityListItemsTablePane.SelectionChangeListener selListener = new SecurityListItemsTablePane.SelectionChangeListener() {
            @Override
            public void onSelectionChanged(int row) {
                btnEditItem.setEnabled(row >= 0);
                btnRemoveItem.setEnabled(row >= 0);
            }
        };

        // Passing items gives the table the same list object as mItems, so table edits, imports
        // and exports all act on one list.
        mTable = new SecurityListItemsTablePane(getSettings(), items, selListener);
        mTable.setAppDefinition(app);
        mTable.setBorder(SwingUtils.createLineBorderWithPadding(
                dialogUnitYToPixels(2),
                dialogUnitXToPixels(12),
                dialogUnitYToPixels(2),
                0,
                Color.LIGHT_GRAY));
        tablePanel.add(mTable, BorderLayout.CENTER);
        middlePanel.add(tablePanel, BorderLayout.CENTER);

        // create subpanel on right
        JPanel rightPanel = new JPanel();
        middlePanel.add(rightPanel, BorderLayout.EAST);
        FormLayout rightLayout = new FormLayout(
                "12dlu, 60dlu, 12dlu",
                "6dlu, 15dlu, 3dlu, 15dlu, 12dlu, 15dlu, 12dlu, 15dlu, 3dlu, 15dlu");
        rightPanel.setLayout(rightLayout);

        JButton btnAddItem = new JButton(getString("Button_Add"));
        rightPanel.add(btnAddItem, "2, 2, 1, 1");
        btnAddItem.addActionListener(e -> mTable.addItem());

        btnEditItem = new JButton(getString("Button_Edit"));
        rightPanel.add(btnEditItem, "2, 4, 1, 1");
        btnEditItem.addActionListener(e -> mTable.editSelectedItem());

        btnRemoveItem = new JButton(getString("Button_Remove"));
        rightPanel.add(btnRemoveItem, "2, 6, 1, 1");
        btnRemoveItem.addActionListener(e -> mTable.deleteSelectedItems());

        JButton btnImport = new JButton(getString("Button_Import"));
        rightPanel.add(btnImport, "2, 8, 1, 1");
        btnImport.addActionListener(e -> importItems());

        JButton btnExport = new JButton(getString("Button_Export"));
        rightPanel.add(btnExport, "2, 10, 1, 1");
        btnExport.addActionListener(e -> exportItems());

        // assemble dialog
        mainPanel.add(infoPanel, BorderLayout.PAGE_START);
        mainPanel.add(middlePanel, BorderLayout.CENTER);

        // populate table and buttons
        mTable.updateTable();
    }

    /**
     * Removes every "..." from the localized text, so a menu-style label such as "List Items..."
     * becomes "List Items".
     */
    private static String getDialogTitle() {
        String tr = StringManager.INSTANCE.getString("App_Security_User_Detail_List_Items");
        return tr.replace("...","");
    }

    /**
     * The file is read before the list is cleared, so an IOException only shows its message in an
     * error box and leaves the current items untouched. A successful import replaces the existing
     * items rather than merging with them.
     */
    private void importItems() {
        JFileChooser chooser = createImportFileChooser();
        int returnVal = chooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            try {
                List<UserDetailListItem> imported = SecurityListItemsFileHelper.importFromFile(file);
                mItems.clear();
                mItems.addAll(imported);
                mTable.updateTable();
            } catch (IOException e) {
                JOptionPane.showMessageDialog(
                        SecurityListItemsDialog.this,
                        e.getMessage(),
                        getString("Button_Import"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Writes the live list, including edits not yet confirmed; a failed write only shows the
     * exception message.
     */
    private void exportItems() {
        JFileChooser chooser = createExportFileChooser();
        int returnVal = chooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = ensureExtension(chooser);
            try {
                SecurityListItemsFileHelper.exportToFile(file, mItems);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(
                        SecurityListItemsDialog.this,
                        e.getMessage(),
                        getString("Button_Export"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * The accept-all filter is turned off so only .xlsx and .csv files can be picked, with the
     * combined filter listed first.
     */
    private JFileChooser createImportFileChooser() {
        JFileChooser chooser = new JFileChooser();

        chooser.setAcceptAllFileFilterUsed(false);

        FileNameExtensionFilter filter =
                new FileNameExtensionFilter(getString("File_Filter_Excel_And_CSV") + " (*.xlsx, *.csv)", "xlsx", "csv");
        chooser.addChoosableFileFilter(filter);

        filter =
                new FileNameExtensionFilter(getString("File_Filter_CSV") + " (*.csv)", "csv");
        chooser.addChoosableFileFilter(filter);

        filter =
                new FileNameExtensionFilter(getString("Excel_Files") + " (*.xlsx)", "xlsx");
        chooser.addChoosableFileFilter(filter);

        return chooser;
    }

    /**
     * Export offers CSV first, then Excel; the filter the user leaves selected decides which
     * extension ensureExtension appends.
     */
    private JFileChooser createExportFileChooser() {
        JFileChooser chooser = new JFileChooser();

        chooser.setAcceptAllFileFilterUsed(false);

        FileNameExtensionFilter filter =
                new FileNameExtensionFilter(getString("File_Filter_CSV") + " (*.csv)", "csv");
        chooser.addChoosableFileFilter(filter);

        filter =
                new FileNameExtensionFilter(getString("Excel_Files") + " (*.xlsx)", "xlsx");
        chooser.addChoosableFileFilter(filter);

        return chooser;
    }

    /**
     * Appends the selected filter's first extension when the path ends in neither .xlsx nor .csv,
     * checked without regard to case: "users" with the CSV filter becomes "users.csv", while
     * "Users.XLSX" is kept as is even with the CSV filter selected.
     */
    private File ensureExtension(JFileChooser chooser) {
        File file = chooser.getSelectedFile();
        String pathLower = file.getPath().toLowerCase();

        // check if using either of our two possible file extensions
        if (!pathLower.endsWith(".xlsx") && !pathLower.endsWith(".csv")) {
            // add filter extension
            FileNameExtensionFilter filter = (FileNameExtensionFilter) chooser.getFileFilter();
            file = new File(file.getPath() + "." + filter.getExtensions()[0]);
        }

        return file;
    }

    @Override
    protected void cancel() {
        // Restores the list to its state at construction, undoing every table edit and import made
        // while the dialog was open.
        super.cancel();
        mItems.copyFrom(mSavedItems);
    }

    @Override
    protected void confirm() {
        // Nothing to copy: the shared list already holds the edits.
        setSuccessful(true);
        setVisible(false);
    }
}
