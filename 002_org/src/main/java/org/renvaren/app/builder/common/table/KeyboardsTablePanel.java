/*
 * Shows the keyboards of the current app definition in a five-column read-only table and lets the
 * user add, edit, delete and drag-reorder them. updateTable rebuilds the rows from the keyboard
 * list in list order, so row i stands for keyboard i, and every handler depends on that to map a
 * selected row back to a Keyboard. Adds and edits go through a KeyboardDialog, and deletes go
 * through a yes/no confirmation. Each completed change marks the app definition modified and
 * notifies the optional change listener. update must be called first so the table has rows and the
 * handlers can reach the keyboard list.
 */
package org.renvaren.app.builder.common.table;

import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.FontFileManager;
import org.renvaren.app.builder.common.KeyboardPackageManager;
import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.KeyboardChangeListener;
import org.renvaren.app.builder.common.components.LinkClickListener;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.components.Reorderable;
import org.renvaren.app.builder.common.components.TableRowTransferHandler;
import org.renvaren.app.builder.common.dialog.KeyboardDialog;
import org.renvaren.app.builder.common.panel.BasePanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.keyboard.Keyboard;
import org.renvaren.app.lib.common.config.keyboard.Keyboards;
import org.renvaren.app.lib.common.utils.StringUtils;

public class KeyboardsTablePanel extends BasePanel {
    /**
     * Rows hold values read from the keyboards in the app config, and that list remains the data
     * source; the model is cleared and refilled from it rather than edited directly.
     */
    private final ReorderableTableModel mModel;
    private final AppBuilderTable mTable;
    /**
     * Created on the first right-click and emptied and refilled on each later one, so its items
     * match the selection at that moment.
     */
    private JPopupMenu mPopupMenu;
    private DefaultUnitConverter mUnitConverter;
    /**
     * Stays null until update supplies a listener; every notification checks for null before
     * calling it.
     */
    private KeyboardChangeListener mKeyboardChangeListener;
    private static final String URL_KEYMAN_WEBSITE = "https://keyman.com";
    private static final String URL_KEYMAN_DEVELOPER_WEBSITE = "https://keyman.com/developer";

    public KeyboardsTablePanel(Settings settings, String infoStringId) {
        super(settings);
        setLayout(new BorderLayout());

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        add(topPanel, BorderLayout.PAGE_START);

        JPanel infoPanel = new JPanel();
        // Columns are a 6dlu left margin, a growing content column and a 12dlu right margin; rows
        // are a 12dlu top gap, the label's preferred height and a 2dlu bottom gap, and the label
        // is placed in column 2, row 2.
        FormLayout layout = new FormLayout("6dlu, 10dlu:grow, 12dlu", "12dlu, pref, 2dlu");
        infoPanel.setLayout(layout);
        LinkLabel lblInfo = new LinkLabel(getString(infoStringId));
        lblInfo.setListener(new LinkClickListener() {
            @Override
            public void onLinkClicked(String link) {
                // The link text picks the target: a link containing "Developer" opens the
                // developer page and any other link opens the main site.
                if (link.contains("Developer")) {
                    FileUtils.viewWebsite(URL_KEYMAN_DEVELOPER_WEBSITE);
                } else {
                    FileUtils.viewWebsite(URL_KEYMAN_WEBSITE);
                }
            }

            @Override
            public String onGetLinkToolTip(String link) {
                // Uses the same test as onLinkClicked, so the tooltip shows the page a click would
                // open.
                if (link.contains("Developer")) {
                    return URL_KEYMAN_DEVELOPER_WEBSITE;
                }
                return URL_KEYMAN_WEBSITE;
            }
        });
        infoPanel.add(lblInfo, "2, 2, 1, 1");
        topPanel.add(infoPanel, BorderLayout.PAGE_START);

        JPanel buttonsPanel = buildButtonPanel();
        JButton btnAdd = new JButton();
        btnAdd.setText(getString("Keyboards_Add_Button"));
        btnAdd.addActionListener(e -> addKeyboard());
        buttonsPanel.add(btnAdd);
        topPanel.add(buttonsPanel, BorderLayout.PAGE_END);

        String[] columnNames = {getString("Keyboard_Name"), getString("Keyboard_ID"), getString("Version"),
                getString("Language"), getString("Keyboard_Font")};
        // Starts with no rows; rows appear only when update calls updateTable.
        mModel = new ReorderableTableModel(columnNames, 0);
        mTable = new AppBuilderTable(mModel, settings);

        JScrollPane scrollPane = new JScrollPane(mTable);
        scrollPane.setBorder(SwingUtils.createLineBorderWithPadding(dialogUnitYToPixels(4), dialogUnitXToPixels(3),
                dialogUnitYToPixels(3), dialogUnitXToPixels(3), Color.LIGHT_GRAY));

        // Widths are given in dialog units and converted through this panel's unit converter, so
        // they scale with the font instead of being fixed pixel counts.
        mTable.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(80));
        mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(50));
        mTable.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(30));
        mTable.getColumnModel().getColumn(3).setPreferredWidth(dialogUnitXToPixels(100));
        mTable.getColumnModel().getColumn(4).setPreferredWidth(dialogUnitXToPixels(120));

        // Add drag-and-drop row reordering.
        mTable.setDragEnabled(true);
        // INSERT_ROWS makes drop locations fall between rows, which matches reorder's use of to as
        // an insertion index.
        mTable.setDropMode(DropMode.INSERT_ROWS);
        mTable.setTransferHandler(new TableRowTransferHandler(mTable));

        mTable.addMouseListener( new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                JTable table = (JTable)me.getSource();
                Point p = me.getPoint();
                // rowAtPoint returns -1 for a press below the last row, so the row check keeps
                // such double-clicks from indexing the keyboard list.
                int row = table.rowAtPoint(p);
                if (row >= 0 && me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
                    // Edits the keyboard under the pointer, found by the same row index, rather
                    // than the selected row.
                    Keyboard keyboard = getKeyboards().get(row);
                    editKeyboard(keyboard);
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    // The menu is rebuilt before showing, so with no selected row it has no items.
                    updatePopupMenu();
                    showPopupMenu(mPopupMenu, e);
                }
            }
        });

        // Add the delete key and "Enter" key handlers.
        InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = mTable.getActionMap();
        // Delete key
        Object  deleteActionKey = SwingUtils.addDeleteKeyStrokes(inputMap);
        // The key returned by addDeleteKeyStrokes links the Delete strokes just added to the input
        // map with this action.
        actionMap.put(deleteActionKey, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelectedKeyboards();
            }
        });
        // Enter key
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),"edit" );
        // Mapping Enter in this input map replaces the table's default Enter action, which moves
        // to the next row, so Enter opens the editor instead.
        actionMap.put("edit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editSelectedKeyboard();
            }
        });

        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Keeps the table rows and the keyboard list in the same order during drag-and-drop and makes
     * every cell read-only.
     */
    private class ReorderableTableModel extends DefaultTableModel implements Reorderable {
        ReorderableTableModel(String[] columnNames, int rows) {
            super(columnNames, rows);
        }

        @Override
        public void reorder(int from, int to) {
            // The keyboard list is reordered first, with the same from and to, so the list and the
            // rows stay aligned.
            getKeyboards().reorder(from, to);
            Vector dataVector = getDataVector();
            Object o = dataVector.remove(from);
            // Removing the dragged row shifts later rows up by one. Moving row 1 to insertion
            // point 3 in four rows removes it, lowers to to 2 and inserts it there, just below the
            // old row 2.
            if (from < to) {
                to--;
            }
            dataVector.add(to, o);

            // Rows have moved, so a full data-changed event is fired to make the table repaint
            // every row.
            fireTableDataChanged();
            getAppDefinition().setModified();
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Changes reach the keyboards only through the dialog, so in-table editing is switched
            // off.
            return false;
        }
    }

    private void updatePopupMenu() {
        if (mPopupMenu == null) {
            mPopupMenu = new JPopupMenu();
        } else {
            mPopupMenu.removeAll();
        }

        int row = mTable.getSelectedRow();
        if (row >= 0) {
            JMenuItem mniEditItem = new JMenuItem(getString("Edit"));
            mPopupMenu.add(mniEditItem);
            // Bold marks Edit as the action that a double-click or Enter also performs.
            makeMenuItemBold(mniEditItem);
            mniEditItem.addActionListener(e -> editSelectedKeyboard());

            mPopupMenu.addSeparator();

            JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
            mPopupMenu.add(mniDeleteItem);
            mniDeleteItem.addActionListener(e -> deleteSelectedKeyboards());
        }
    }

    private void addKeyboard() {
        // Same flow as editKeyboard, but null is passed in place of an existing keyboard.
        KeyboardDialog dlg = new KeyboardDialog(getRootWindow(), getAppDefinition(), null, getSettings());
        dlg.setVisible(true);
        // The table is rebuilt and the change is recorded only when the dialog reports success;
        // otherwise nothing changes.
        if (dlg.isSuccessful()) {
            updateTable();
            getAppDefinition().setModified();
            if (mKeyboardChangeListener != null) {
                mKeyboardChangeListener.onKeyboardChanged(getAppDefinition());
            }
        }
    }

    private void editSelectedKeyboard() {
        int row = mTable.getSelectedRow();
        if (row >= 0) {
            // The row index is used directly as the index into the keyboard list.
            Keyboard keyboard = getKeyboards().get(row);
            editKeyboard(keyboard);
        }
    }

    private void editKeyboard(Keyboard keyboard) {
        KeyboardDialog dlg = new KeyboardDialog(getRootWindow(), getAppDefinition(), keyboard, getSettings());
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            updateTable();
            getAppDefinition().setModified();
            if (mKeyboardChangeListener != null) {
                mKeyboardChangeListener.onKeyboardChanged(getAppDefinition());
            }
        }
    }

    private void deleteSelectedKeyboards() {
        // getSelectedRow returns the lowest selected index, or -1 when nothing is selected; it is
        // kept to restore a selection after the delete.
        int firstSelectedRow = mTable.getSelectedRow();
        if (firstSelectedRow >= 0) {
            Keyboards keyboardsToRemove = new Keyboards();
            String keyboardNames = "";
            for (int rowToRemove : mTable.getSelectedRows()) {
                // Skips selected indices beyond the end of the keyboard list.
                if (rowToRemove < getKeyboards().size()) {
                    Keyboard keyboard = getKeyboards().get(rowToRemove);
                    keyboardsToRemove.add(keyboard);
                    // Builds a comma-separated list for the prompt, for example "Name (id1), id2"
                    // when the second keyboard has no name.
                    if (StringUtils.isNotBlank(keyboardNames)) {
                        keyboardNames += ", ";
                    }
                    if (keyboard.hasKeyboardName()) {
                        keyboardNames += keyboard.getKeyboardName() + " (" + keyboard.getKeyboardId() + ")";
                    }
                    else {
                        keyboardNames += keyboard.getKeyboardId();
                    }
                }
            }
            String msg = String.format(getString("Keyboards_Remove_Keyboard_Confirm"), keyboardNames);
            int result = showYesNoDialog(msg);
            // Nothing is removed unless the user answers yes.
            if (result == JOptionPane.YES_OPTION) {
                for (Keyboard keyboard : keyboardsToRemove) {
                    // A keyboard's font is removed with it, but only when its family name resolves
                    // to a font in the config.
                    if (keyboard.hasKeyboardFontName()) {
                        Font font = getAppConfig().getFonts().getFirstFontVariantForFamily(keyboard.getKeyboardFontName());
                        if (font != null) {
                            FontFileManager ffMgr = new FontFileManager(getAppDefinition(), getSettings());
                            ffMgr.removeFont(font, getAppConfig().getFonts());
                        }
                    }
                    KeyboardPackageManager.removeHelpMenuItem(getAppDefinition(), keyboard);
                    // Keyboards are removed by object after all of them have been collected, so
                    // index shifts during removal cannot hit the wrong entry.
                    getKeyboards().remove(keyboard);
                }
                updateTable();
                // Keeps the selection at the old first row, clamped to the new last row: with five
                // rows and row 4 deleted, four rows remain and min(4, 3) selects row 3. An empty
                // table gives -1 and no selection.
                firstSelectedRow = Math.min(firstSelectedRow, mTable.getRowCount() - 1);
                if (firstSelectedRow >= 0) {
                    mTable.setRowSelectionInterval(firstSelectedRow, firstSelectedRow);
                }
                getAppDefinition().setModified();
                if (mKeyboardChangeListener != null) {
                    mKeyboardChangeListener.onKeyboardChanged(getAppDefinition());
                }
            }
        }
    }

    private void updateTable() {
        // Clears every row, then re-adds one per keyboard in list order.
        mModel.setNumRows(0);
        for (Keyboard keyboard : getKeyboards()) {
            Object obj[] = new Object[5];
            obj[0] = keyboard.getKeyboardName();
            obj[1] = keyboard.getKeyboardId();
            obj[2] = keyboard.getKeyboardVersion();
            String lang = keyboard.getLanguageName();
            // A name with an ID gives "Name [id]"; an ID alone gives just the ID; with no ID the
            // name is shown as it is.
            if (StringUtils.isNotBlank(lang) && keyboard.hasLanguageId()) {
                lang += " [" + keyboard.getLanguageId() + "]";
            }
            else if (keyboard.hasLanguageId()) {
                lang = keyboard.getLanguageId();
            }
            obj[3] = lang;
            // Shown when the keyboard's font family matches no font in the config.
            String fontName = getString("Keyboard_System");
            String fontFamily = keyboard.getKeyboardFontName();
            Font font = getAppConfig().getFonts().getFirstFontVariantForFamily(fontFamily);
            if (font != null) {
                fontName = font.getName();
            }
            obj[4] = fontName;
            mModel.addRow(obj);
        }
        // Row heights are recalculated once, after all rows have been added.
        TableUtils.updateRowHeights(mTable);
    }

    /**
     * Attaches the app definition and listener, then fills the table; the handlers depend on this
     * having run.
     */
    public void update(AppDefinition app, KeyboardChangeListener listener) {
        setAppDefinition(app);
        mKeyboardChangeListener = listener;
        updateTable();
    }

    private Keyboards getKeyboards() {
        return getAppDefinition().getAppConfig().getKeyboards();
    }

    @Override
    protected int dialogUnitXToPixels(int dluX) {
        // Dialog units are converted against this panel, so the result follows its font.
        return getUnitConverter().dialogUnitXAsPixel(dluX, this);
    }

    private DefaultUnitConverter getUnitConverter() {
        // The shared converter instance is fetched on first use and cached.
        if (mUnitConverter == null) {
            mUnitConverter = DefaultUnitConverter.getInstance();
        }
        return mUnitConverter;
    }
}
