/*
 * Shows the app definition's keyboard list as a read-only five-column table and lets the user add,
 * edit, delete and drag-reorder keyboards. Each add, edit or delete changes the config's keyboard
 * list first, and then updateTable rebuilds every row from that list in order, so a row index is
 * also a list index. The mouse, key and popup handlers rely on this when they fetch a keyboard by
 * row. update must run before any handler, since it supplies the app definition and the change
 * listener. After each successful add, edit or delete, the definition is marked modified and the
 * listener, if any, is told.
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
     * Table model whose reorder moves both the config list and the displayed rows; its cells are
     * never editable.
     */
    private final ReorderableTableModel mModel;
    private final AppBuilderTable mTable;
    /**
     * Created on the first right-click and refilled on each later one.
     */
    private JPopupMenu mPopupMenu;
    /**
     * Fetched lazily by getUnitConverter and used only for horizontal dialog-unit conversion.
     */
    private DefaultUnitConverter mUnitConverter;

    /**
     * Set by update and null until then, so every notification checks it first.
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
        // Three columns: a 6dlu margin, a growing column for the label and a 12dlu margin. The
        // rows give 12dlu of space above the label and 2dlu below it, and the label goes in cell
        // (2, 2).
        FormLayout layout = new FormLayout("6dlu, 10dlu:grow, 12dlu", "12dlu, pref, 2dlu");
        infoPanel.setLayout(layout);
        LinkLabel lblInfo = new LinkLabel(getString(infoStringId));
        lblInfo.setListener(new LinkClickListener() {
            @Override
            public void onLinkClicked(String link) {
                // A link whose text contains "Developer" maps to the developer site, and any other
                // link maps to the main site. The tooltip below uses the same test, so the address
                // shown always matches the one opened.
                if (link.contains("Developer")) {
                    FileUtils.viewWebsite(URL_KEYMAN_DEVELOPER_WEBSITE);
                }
                else {
                    FileUtils.viewWebsite(URL_KEYMAN_WEBSITE);
                }
            }

            @Override
            public String onGetLinkToolTip(String link) {
                if (link.contains("Developer")) {
                    return URL_KEYMAN_DEVELOPER_WEBSITE;
                }
                else {
                    return URL_KEYMAN_WEBSITE;
                }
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

        String[] columnNames = new String[] {
            getString("Keyboard_Name"),
            getString("Keyboard_ID"),
            getString("Version"),
            getString("Language"),
            getString("Keyboard_Font")
        };
        // Starts with zero rows; update fills it.
        mModel = new ReorderableTableModel(columnNames, 0);
        mTable = new AppBuilderTable(mModel, settings);

        JScrollPane scrollPane = new JScrollPane(mTable);
        // Padding is given in dialog units (top 4, left 3, bottom 3, right 3) and converted to
        // pixels inside the light gray line border.
        scrollPane.setBorder(SwingUtils.createLineBorderWithPadding(dialogUnitYToPixels(4),
            dialogUnitXToPixels(3), dialogUnitYToPixels(3), dialogUnitXToPixels(3),
            Color.LIGHT_GRAY));

        // Preferred widths in dialog units for name, ID, version, language and font; the language
        // and font columns get the most room.
        mTable.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(80));
        mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(50));
        mTable.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(30));
        mTable.getColumnModel().getColumn(3).setPreferredWidth(dialogUnitXToPixels(100));
        mTable.getColumnModel().getColumn(4).setPreferredWidth(dialogUnitXToPixels(120));

        // Drops land between rows rather than on them, and the move is handled by the transfer
        // handler built for this table.
        mTable.setDragEnabled(true);
        mTable.setDropMode(DropMode.INSERT_ROWS);
        mTable.setTransferHandler(new TableRowTransferHandler(mTable));

        mTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                // A double left-click edits the row under the pointer, which need not be the
                // selected row; a press outside any row gives -1 and is ignored.
                JTable table = (JTable) me.getSource();
                Point p = me.getPoint();
                int row = table.rowAtPoint(p);
                if (row >= 0 && me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
                    Keyboard keyboard = getKeyboards().get(row);
                    editKeyboard(keyboard);
                }
            }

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

        // Bindings in this map fire while the table or any of its descendants has focus.
        InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = mTable.getActionMap();
        // The action key returned by addDeleteKeyStrokes ties the delete strokes to deleting the
        // selection.
        actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelectedKeyboards();
            }
        });
        // Enter edits the first selected keyboard, replacing the table's own Enter binding in this
        // map.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
        actionMap.put("edit", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                editSelectedKeyboard();
            }
        });

        add(scrollPane, BorderLayout.CENTER);
    }

    private void updatePopupMenu() {
        if (mPopupMenu == null) {
            mPopupMenu = new JPopupMenu();
        }
        else {
            mPopupMenu.removeAll();
        }

        // With nothing selected, the menu stays empty after removeAll.
        int row = mTable.getSelectedRow();
        if (row >= 0) {
            JMenuItem mniEditItem = new JMenuItem(getString("Edit"));
            mPopupMenu.add(mniEditItem);
            // Bold marks Edit as the same action that a double-click or Enter performs.
            makeMenuItemBold(mniEditItem);
            mniEditItem.addActionListener(e -> editSelectedKeyboard());

            mPopupMenu.addSeparator();

            JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
            mPopupMenu.add(mniDeleteItem);
            mniDeleteItem.addActionListener(e -> deleteSelectedKeyboards());
        }
    }

    private void addKeyboard() {
        // Unlike editKeyboard, no keyboard is passed to the dialog. isSuccessful is read once
        // setVisible returns, and only on success is the table rebuilt, the definition marked
        // modified and the listener notified.
        KeyboardDialog dlg = new KeyboardDialog(getRootWindow(), getAppDefinition(), null,
            getSettings());
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            updateTable();
            getAppDefinition().setModified();
            if (mKeyboardChangeListener != null) {
                mKeyboardChangeListener.onKeyboardChanged(getAppDefinition());
            }
        }
    }

    /**
     * Edits the selected row; with none, getSelectedRow() is -1 and nothing is edited.
     */
    private void editSelectedKeyboard() {
        int row = mTable.getSelectedRow();
        if (row < 0) {
            return;
        }
        Keyboard keyboard = getKeyboards().get(row);
        editKeyboard(keyboard);
    }

    private void editKeyboard(Keyboard keyboard) {
        // A cancelled dialog leaves the table, the modified flag and the listener untouched.
        KeyboardDialog dlg = new KeyboardDialog(getRootWindow(), getAppDefinition(), keyboard,
            getSettings());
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
        // The lead row is kept so that a nearby row can be reselected after deletion.
        int firstSelectedRow = mTable.getSelectedRow();
        if (firstSelectedRow >= 0) {

            // Keyboards are collected first and removed only after the user confirms, so the list
            // does not change while its indices are still being read.
            Keyboards keyboardsToRemove = new Keyboards();
            String keyboardNames = "";
            for (int rowToRemove : mTable.getSelectedRows()) {
                // Any selected index past the end of the list is skipped.
                if (rowToRemove < getKeyboards().size()) {
                    Keyboard keyboard = getKeyboards().get(rowToRemove);
                    keyboardsToRemove.add(keyboard);
                    // Builds a comma-separated list in which a named keyboard shows as "Name (id)"
                    // and an unnamed one as just its id; for example, two keyboards give "Basic
                    // (basic), extra".
                    if (StringUtils.isNotBlank(keyboardNames)) {
                        keyboardNames += ", ";
                    }
                    if (keyboard.hasKeyboardName()) {
                        keyboardNames += keyboard.getKeyboardName() + " (" + keyboard.getKeyboardId()
                            + ")";
                    }
                    else {
                        keyboardNames += keyboard.getKeyboardId();
                    }
                }
            }
            String msg = StringUtils.format(getString("Keyboards_Remove_Keyboard_Confirm"),
                keyboardNames);
            int result = showYesNoDialog(msg);
            if (result == JOptionPane.YES_OPTION) {
                for (Keyboard keyboard : keyboardsToRemove) {
                    // The keyboard's font is looked up as the first variant of its family and
                    // passed to removeFont with the config's font list; if the family has no
                    // match, no font is touched.
                    if (keyboard.hasKeyboardFontName()) {
                        Font font = getAppConfig().getFonts()
                            .getFirstFontVariantForFamily(keyboard.getKeyboardFontName());
                        if (font != null) {
                            FontFileManager ffMgr = new FontFileManager(getAppDefinition(),
                                getSettings());
                            ffMgr.removeFont(font, getAppConfig().getFonts());
                        }
                    }
                    // The keyboard's help menu entry is removed before the keyboard leaves the
                    // list.
                    KeyboardPackageManager.removeHelpMenuItem(getAppDefinition(), keyboard);
                    getKeyboards().remove(keyboard);
                }

                updateTable();

                // make sure the row is within the max allowed
                firstSelectedRow = Math.min(firstSelectedRow, mTable.getRowCount() - 1);
                // Example: with five rows and rows 3 and 4 deleted, three rows remain and min(3,
                // 2) selects row 2, the new last row. If every row was deleted, the result is -1
                // and nothing is selected.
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
        // All rows are cleared, then one row is added per keyboard in list order, which keeps each
        // row index equal to its list index.
        mModel.setNumRows(0);

        for (Keyboard keyboard : getKeyboards()) {
            Object[] obj = new Object[5];
            obj[0] = keyboard.getKeyboardName();
            obj[1] = keyboard.getKeyboardId();
            obj[2] = keyboard.getKeyboardVersion();

            // The language cell reads "French [fr]" when both name and id exist and "fr" when only
            // the id exists; otherwise it shows the name as it stands.
            String lang = keyboard.getLanguageName();
            if (StringUtils.isNotBlank(lang) && keyboard.hasLanguageId()) {
                lang += " [" + keyboard.getLanguageId() + "]";
            }
            else if (keyboard.hasLanguageId()) {
                lang = keyboard.getLanguageId();
            }
            obj[3] = lang;

            // Shows the localized system label unless the keyboard's font family resolves to a
            // font, in which case that font's name is shown.
            String fontName = getString("Keyboard_System");
            String fontFamily = keyboard.getKeyboardFontName();
            Font font = getAppConfig().getFonts().getFirstFontVariantForFamily(fontFamily);
            if (font != null) {
                fontName = font.getName();
            }
            obj[4] = fontName;

            mModel.addRow(obj);
        }

        // Row heights are recomputed once all rows are in.
        TableUtils.updateRowHeights(mTable);
    }

    public void update(AppDefinition app, KeyboardChangeListener listener) {
        // Must be called before any user action, since getKeyboards and the change notifications
        // read what is set here.
        setAppDefinition(app);
        mKeyboardChangeListener = listener;

        updateTable();
    }

    private Keyboards getKeyboards() {
        return getAppDefinition().getAppConfig().getKeyboards();
    }

    @Override
    protected int dialogUnitXToPixels(int dluX) {
        // Converts relative to this panel, using the lazily fetched converter.
        return getUnitConverter().dialogUnitXAsPixel(dluX, this);
    }

    private DefaultUnitConverter getUnitConverter() {
        if (mUnitConverter == null) {
            mUnitConverter = DefaultUnitConverter.getInstance();
        }
        return mUnitConverter;
    }

    private class ReorderableTableModel extends DefaultTableModel implements Reorderable {

        ReorderableTableModel(String[] columnNames, int rows) {
            super(columnNames, rows);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void reorder(int from, int to) {
            // The config list is reordered first, and then the row is moved in the model's data
            // vector to match the display.
            getKeyboards().reorder(from, to);

            Vector dataVector = getDataVector();
            Object o = dataVector.remove(from);
            // Example: with rows A B C D E and from 1, to 4, removing B gives A C D E. to then
            // becomes 3, and B lands before E, giving A C D B E.
            if (from < to) {
                to--;
            }
            dataVector.add(to, o);

            // All rows are refreshed and the definition marked modified; no change listener is
            // told about a reorder.
            fireTableDataChanged();
            getAppDefinition().setModified();
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Changes go through the dialog, never through in-place cell edits.
            return false;
        }
    }
}
