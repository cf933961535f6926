/*
 * Shows the app definition's lexical models as a read-only four-column table. The user can add,
 * edit and delete them through LexicalModelDialog using a double-click, Enter, the delete keys or
 * a right-click menu. Each change updates the config's model list, and then updateTable rebuilds
 * every row from it in list order, so the handlers fetch models by row index. update must be
 * called first to supply the app definition; there is no drag reordering and no change listener.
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
import javax.swing.JOptionPane;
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
     * A plain model made read-only by the override below, since edits go through the dialog.
     */
    private final DefaultTableModel mModel;
    private final AppBuilderTable mTable;
    /**
     * Created on the first right-click and refilled on each later one.
     */
    private JPopupMenu mPopupMenu;
    private DefaultUnitConverter mUnitConverter;

    private static final String URL_KEYMAN_DEVELOPER = "https://keyman.com/developer";

    public LexicalModelsTablePanel(Settings settings, String infoStringId) {
        super(settings);

        setLayout(new BorderLayout());

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        add(topPanel, BorderLayout.PAGE_START);

        JPanel infoPanel = new JPanel();
        // Three columns: a 6dlu margin, a growing label column and a 12dlu margin, with the label
        // placed in cell (2, 2).
        FormLayout layout = new FormLayout("6dlu, 10dlu:grow, 12dlu", "12dlu, pref, 2dlu");
        infoPanel.setLayout(layout);
        LinkLabel lblInfo = new LinkLabel(getString(infoStringId));
        // The label links only to the developer site.
        lblInfo.setWebsiteLink(URL_KEYMAN_DEVELOPER);
        infoPanel.add(lblInfo, "2, 2, 1, 1");
        topPanel.add(infoPanel, BorderLayout.PAGE_START);

        JPanel buttonsPanel = buildButtonPanel();
        JButton btnAdd = new JButton();
        btnAdd.setText(getString("Lexical_Models_Add_Button"));
        btnAdd.addActionListener(e -> addLexicalModel());
        buttonsPanel.add(btnAdd);
        topPanel.add(buttonsPanel, BorderLayout.PAGE_END);

        String[] columnNames = new String[] {
            getString("Lexical_Model_Name"),
            getString("Lexical_Model_ID"),
            getString("Version"),
            getString("Language")
        };
        mModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column)
            {
                return false;
            }
        };
        mTable = new AppBuilderTable(mModel, getSettings());

        JScrollPane scrollPane = new JScrollPane(mTable);
        // Bottom padding is 0 dialog units here, while the top is 4 and each side 3.
        scrollPane.setBorder(SwingUtils.createLineBorderWithPadding(dialogUnitYToPixels(4),
            dialogUnitXToPixels(3), dialogUnitYToPixels(0), dialogUnitXToPixels(3),
            Color.LIGHT_GRAY));

        // Preferred widths in dialog units for name, ID, version and language.
        mTable.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(80));
        mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(50));
        mTable.getColumnModel().getColumn(2).setPreferredWidth(dialogUnitXToPixels(30));
        mTable.getColumnModel().getColumn(3).setPreferredWidth(dialogUnitXToPixels(100));

        mTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                // A double left-click edits the model under the pointer; -1 from rowAtPoint means
                // no row, so nothing opens.
                JTable table = (JTable) me.getSource();
                Point p = me.getPoint();
                int row = table.rowAtPoint(p);
                if (row >= 0 && me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1) {
                    LexicalModel model = getLexicalModels().get(row);
                    editLexicalModel(model);
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // The popup is rebuilt on each right-click to reflect the current selection.
                if (SwingUtilities.isRightMouseButton(e)) {
                    updatePopupMenu();
                    showPopupMenu(mPopupMenu, e);
                }
            }
        });

        // Bindings in this map fire while the table or any of its descendants has focus.
        InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = mTable.getActionMap();
        actionMap.put(SwingUtils.addDeleteKeyStrokes(inputMap), new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSelectedLexicalModels();
            }
        });
        // Enter edits the first selected model.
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
        }
        else {
            mPopupMenu.removeAll();
        }

        // With nothing selected, the menu ends up empty.
        int row = mTable.getSelectedRow();
        if (row >= 0) {
            JMenuItem mniEditItem = new JMenuItem(getString("Edit"));
            mPopupMenu.add(mniEditItem);
            makeMenuItemBold(mniEditItem);
            mniEditItem.addActionListener(e -> editSelectedLexicalModel());

            mPopupMenu.addSeparator();

            JMenuItem mniDeleteItem = new JMenuItem(getString("Delete"));
            mPopupMenu.add(mniDeleteItem);
            mniDeleteItem.addActionListener(e -> deleteSelectedLexicalModels());
        }
    }

    private void addLexicalModel() {
        // No model is passed to the dialog here. On success the table is rebuilt and the
        // definition is marked modified.
        LexicalModelDialog dlg = new LexicalModelDialog(getRootWindow(), getAppDefinition(), null,
            getSettings());
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            updateTable();
            getAppDefinition().setModified(true);
        }
    }

    private void editSelectedLexicalModel() {
        // Uses the first selected row as the index into the model list.
        int row = mTable.getSelectedRow();
        LexicalModel keyboard = getLexicalModels().get(row);
        editLexicalModel(keyboard);
    }

    private void editLexicalModel(LexicalModel model) {
        // A cancelled dialog leaves the table and the modified flag unchanged.
        LexicalModelDialog dlg = new LexicalModelDialog(getRootWindow(), getAppDefinition(), model,
            getSettings());
        dlg.setVisible(true);
        if (dlg.isSuccessful()) {
            updateTable();
            getAppDefinition().setModified(true);
        }
    }

    private void deleteSelectedLexicalModels() {
        int firstSelectedRow = mTable.getSelectedRow();
        if (firstSelectedRow >= 0) {

            // Models are gathered first and removed together with removeAll, only after the user
            // confirms.
            LexicalModels modelsToRemove = new LexicalModels();
            String modelNames = "";
            for (int rowToRemove : mTable.getSelectedRows()) {
                // Selected indices past the end of the list are skipped.
                if (rowToRemove < getLexicalModels().size()) {
                    LexicalModel lexicalModel = getLexicalModels().get(rowToRemove);
                    modelsToRemove.add(lexicalModel);
                    if (StringUtils.isNotBlank(modelNames)) {
                        modelNames += ", ";
                    }
                    // A named model shows its name, with the id in parentheses only when the two
                    // differ: "English (en-basic)", but "en" when name and id are both "en". An
                    // unnamed model shows its id, and items are joined with ", ".
                    if (lexicalModel.hasLexicalModelName()) {
                        modelNames += lexicalModel.getLexicalModelName();
                        if (!lexicalModel.getLexicalModelName().equals(lexicalModel.getLexicalModelId())) {
                            modelNames += " (" + lexicalModel.getLexicalModelId() + ")";
                        }
                    }
                    else {
                        modelNames += lexicalModel.getLexicalModelId();
                    }
                }
            }
            String msg = StringUtils.format(getString("Lexical_Models_Remove_Confirm"),
                modelNames);
            int result = showYesNoDialog(msg);
            if (result == JOptionPane.YES_OPTION) {
                getLexicalModels().removeAll(modelsToRemove);

                updateTable();

                // make sure the row is within the max allowed
                firstSelectedRow = Math.min(firstSelectedRow, mTable.getRowCount() - 1);
                // Example: with four rows and the last row (3) deleted, min(3, 2) selects row 2.
                // Deleting every row gives -1, and nothing is selected.
                if (firstSelectedRow >= 0) {
                    mTable.setRowSelectionInterval(firstSelectedRow, firstSelectedRow);
                }

                getAppDefinition().setModified();
            }
        }
    }

    private void updateTable() {
        // All rows are cleared, then one row is added per lexical model in list order.
        mModel.setNumRows(0);

        for (LexicalModel model : getLexicalModels()) {
            Object[] obj = new Object[4];
            obj[0] = model.getLexicalModelName();
            obj[1] = model.getLexicalModelId();
            obj[2] = model.getLexicalModelVersion();

            // Shows "name [id]" when both exist and the id alone when only the id exists;
            // otherwise it shows the name as it stands.
            String lang = model.getLanguageName();
            if (StringUtils.isNotBlank(lang) && model.hasLanguageId()) {
                lang += " [" + model.getLanguageId() + "]";
            }
            else if (model.hasLanguageId()) {
                lang = model.getLanguageId();
            }
            obj[3] = lang;

            mModel.addRow(obj);
        }

        // Row heights are refreshed once all rows are added.
        TableUtils.updateRowHeights(mTable);
    }

    @Override
    public void update(AppDefinition app) {
        // Sets the definition that getLexicalModels reads, then rebuilds the rows.
        setAppDefinition(app);

        updateTable();
    }

    private LexicalModels getLexicalModels() {
        return getAppDefinition().getAppConfig().getLexicalModels();
    }

    @Override
    protected int dialogUnitXToPixels(int dluX) {
        // Handles horizontal conversion only; vertical sizes use the inherited
        // dialogUnitYToPixels.
        return getUnitConverter().dialogUnitXAsPixel(dluX, this);
    }

    private DefaultUnitConverter getUnitConverter() {
        // The converter instance is fetched on first use and kept for later calls.
        if (mUnitConverter == null) {
            mUnitConverter = DefaultUnitConverter.getInstance();
        }
        return mUnitConverter;
    }
}
