/*
 * Shows the app definition's lexical models in a read-only four-column table, with a linked info
 * label and an Add button above it, and lets the user add, edit and delete entries. Adding and
 * editing both go through LexicalModelDialog. After a successful dialog or a confirmed delete, the
 * table is rebuilt from the configuration's list and the definition is marked modified. Table row
 * i stands for element i of that list, so the handlers index the list directly with row numbers.
 * update must run before any handler, because every handler reads the list through the current app
 * definition.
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

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.LexicalModelDialog;
import org.renvaren.app.builder.common.panel.BasePanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.keyboard.LexicalModel;
import org.renvaren.app.lib.common.config.keyboard.LexicalModels;
import org.renvaren.app.lib.common.utils.StringUtils;

public class LexicalModelsTablePanel extends BasePanel {
    /**
     * updateTable rebuilds all rows at once; cells cannot be edited in place, so every change goes
     * through the dialog.
     */
    private final DefaultTableModel mModel;
    private final AppBuilderTable mTable;
    /**
     * Created on the first right click and refilled on each later one.
     */
    private JPopupMenu mPopupMenu;
    /**
     * Cached by getUnitConverter for the dialog-unit conversions.
     */
    private DefaultUnitConverter mUnitConverter;
    private static final String URL_KEYMAN_DEVELOPER = "https://keyman.com/developer";

    public LexicalModelsTablePanel(Settings settings, String infoStringId) {
        super(settings);
        setLayout(new BorderLayout());

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        add(topPanel, BorderLayout.PAGE_START);

        JPanel infoPanel = new JPanel();
        // The info label sits in the middle column, which grows; fixed margins of 6 and 12 dialog
        // units sit beside it, with a 12 dialog-unit gap above.
        FormLayout layout = new FormLayout("6dlu, 10dlu:grow, 12dlu", // columns
                "12dlu, pref, 2dlu"); // rows
        infoPanel.setLayout(layout);
        LinkLabel lblInfo = new LinkLabel(getString(infoStringId));
        lblInfo.setWebsiteLink(URL_KEYMAN_DEVELOPER);
        infoPanel.add(lblInfo, "2, 2, 1, 1"); // column, row, colSpan, rowSpan
        topPanel.add(infoPanel, BorderLayout.PAGE_START);

        JPanel buttonsPanel = buildButtonPanel();
        JButton btnAdd = new JButton();
        btnAdd.setText(getString("Lexical_Models_Add_Button"));
        btnAdd.addActionListener(e -> {
            addLexicalModel();
        });
        buttonsPanel.add(btnAdd);
        topPanel.add(buttonsPanel, BorderLayout.PAGE_END);

        mModel = new DefaultTableModel(new String[] { getString("Lexical_Model_Name"), getString("Lexical_Model_ID"),
                getString("Version"), getString("Language") }, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // all cells are not editable
                return false;
            }
        };
        mTable = new AppBuilderTable(mModel, getSettings());

        JScrollPane scrollPane = new JScrollPane(mTable);
        scrollPane.setBorder(SwingUtils.createLineBorderWithPadding(dialogUnitYToPixels(4), dialogUnitXToPixels(3),
                dialogUnitYToPixels(0), dialogUnitXToPixels(3), Color.LIGHT_GRAY));

        // Widths are given in dialog units so they scale with the font; the language column is
        // widest because it can hold both a name and a bracketed code.
        mTable.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(80));
        mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(50));
        mTable.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(30));
        mTable.getColumnModel().getColumn(3).setPreferredWidth(dialogUnitXToPixels(100));

        mTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                JTable table = (JTable) me.getSource();
                Point p = me.getPoint();
                // Uses the row under the pointer rather than the selection; rowAtPoint gives -1
                // below the last row, and this check skips that case.
                int row = table.rowAtPoint(p);
                if (row >= 0 && me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
                    // double left click
                    LexicalModel model = getLexicalModels().get(row);
                    editLexicalModel(model);
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // The menu is rebuilt just before it is shown, so its items match the current
                // selection.
                if (SwingUtilities.isRightMouseButton(e)) {
                    // popup menu
                    updatePopupMenu();
                    showPopupMenu(mPopupMenu, e);
                }
            }
        });

        InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = mTable.getActionMap();

        // The value returned by addDeleteKeyStrokes is used as the action-map key, which ties the
        // delete keys registered in the input map to this action.
        actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelectedLexicalModels();
            }
        });

        // This input map is consulted while the table or something inside it has focus, so Enter
        // edits the selected row.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "edit");
        actionMap.put("edit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editSelectedLexicalModel();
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

        // With no row selected the menu stays empty, so there is nothing to act on.
        int row = mTable.getSelectedRow();
        if (row >= 0) {

            JMenuItem mniEditItem = new JMenuItem(getString("Edit"));
            mPopupMenu.add(mniEditItem);

            // Edit is drawn bold because it is the same action that a double click or Enter
            // performs.
            makeMenuItemBold(mniEditItem);
            mniEditItem.addActionListener(e -> editSelectedLexicalModel());

            mPopupMenu.addSeparator();

            JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
            mPopupMenu.add(mniDeleteItem);

            mniDeleteItem.addActionListener(e -> deleteSelectedLexicalModels());

        }
    }

    private void addLexicalModel() {
        // Passes null where editLexicalModel passes the existing model; the table refreshes only
        // after the dialog reports success.
        LexicalModelDialog dlg = new LexicalModelDialog(getRootWindow(), getAppDefinition(), null, getSettings());
        dlg.setVisible(true);
        // A cancelled dialog leaves both the table and the modified flag unchanged.
        if (dlg.isSuccessful()) {
            updateTable();
            getAppDefinition().setModified(true);
        }
    }

    private void editSelectedLexicalModel() {
        // getSelectedRow gives the lowest selected index, so only that row is edited when several
        // rows are selected.
        int row = mTable.getSelectedRow();
        if (row < 0) {
            return;
        }
        LexicalModel keyboard = getLexicalModels().get(row);
        editLexicalModel(keyboard);
    }

    private void editLexicalModel(LexicalModel model) {
        LexicalModelDialog dlg = new LexicalModelDialog(getRootWindow(), getAppDefinition(), model, getSettings());
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            updateTable();
            getAppDefinition().setModified(true);
        }
    }

    private void deleteSelectedLexicalModels() {
        // The lowest selected index is kept so a nearby row can be reselected after the removal.
        int firstSelectedRow = mTable.getSelectedRow();
        if (firstSelectedRow >= 0) {

            LexicalModels modelsToRemove = new LexicalModels();
            String modelNames = "";
            for (int rowToRemove : mTable.getSelectedRows()) {

                // Skips any selected index that lies beyond the end of the list.
                if (rowToRemove < getLexicalModels().size()) {

                    LexicalModel lexicalModel = getLexicalModels().get(rowToRemove);
                    modelsToRemove.add(lexicalModel);
                    // Builds the comma-separated names for the confirmation text. For example, a
                    // model named "English" with id "en.words" and a second model with no name and
                    // id "fr.basic" give "English (en.words), fr.basic"; the id is left out when
                    // it equals the name.
                    if (StringUtils.isNotBlank(modelNames)) {
                        modelNames += ", ";
                    }
                    if (lexicalModel.hasLexicalModelName()) {
                        modelNames += lexicalModel.getLexicalModelName();
                        if (!lexicalModel.getLexicalModelName().equals(lexicalModel.getLexicalModelId())) {
                            modelNames += " (" + lexicalModel.getLexicalModelId() + ")";
                        }
                    } else {
                        modelNames += lexicalModel.getLexicalModelId();
                    }
                }
            }
            // The confirmation string must hold one %s placeholder for the names.
            String msg = String.format(getString("Lexical_Models_Remove_Confirm"), modelNames);
            int result = showYesNoDialog(msg);
            // A result of 0 is taken as confirmation; any other answer leaves the list untouched.
            if (result == 0) {
                // Models are collected first and removed together, because removing by index
                // inside the loop would shift the later rows.
                getLexicalModels().removeAll(modelsToRemove);
                updateTable();
                // Reselects the old top position, clamped to the new last row. With rows 3 to 5 of
                // 6 deleted, 3 rows remain and row 2 is selected; an emptied table gives -1, so
                // nothing is selected.
                firstSelectedRow = Math.min(firstSelectedRow, mTable.getRowCount() - 1);
                if (firstSelectedRow >= 0) {
                    mTable.setRowSelectionInterval(firstSelectedRow, firstSelectedRow);
                }
                getAppDefinition().setModified();
            }
        }
    }

    private void updateTable() {
        // Clears all rows and refills them in list order, which keeps row i matched to list
        // element i.
        mModel.setNumRows(0);

        for (LexicalModel model : getLexicalModels()) {
            Object[] obj = new Object[4];
            obj[0] = model.getLexicalModelName();
            obj[1] = model.getLexicalModelId();
            obj[2] = model.getLexicalModelVersion();

            String lang = model.getLanguageName();
            // Name "French" with id "fr" shows "French [fr]"; a blank name with id "fr" shows
            // "fr"; without an id, the name is shown as it is.
            if (StringUtils.isNotBlank(lang) && model.hasLanguageId()) {
                // show language name and code
                lang += " [" + model.getLanguageId() + "]";
            } else if (model.hasLanguageId()) {
                // use language code instead
                lang = model.getLanguageId();
            }
            obj[3] = lang;
            mModel.addRow(obj);
        }

        // Row heights are recomputed after the refill.
        TableUtils.updateRowHeights(mTable);
    }

    @Override
    public void update(AppDefinition app) {
        // Stores the new definition before the rebuild, because updateTable reads the list through
        // it.
        setAppDefinition(app);
        updateTable();
    }

    private LexicalModels getLexicalModels() {
        // Read anew on each call, so it always follows the current app definition.
        return getAppDefinition().getAppConfig().getLexicalModels();
    }

    @Override
    protected int dialogUnitXToPixels(int dluX) {
        return getUnitConverter().dialogUnitXAsPixel(dluX, this);
    }

    private DefaultUnitConverter getUnitConverter() {
        // Fetched on first use and then kept.
        if (mUnitConverter == null) {
            mUnitConverter = DefaultUnitConverter.getInstance();
        }
        return mUnitConverter;
    }
}
