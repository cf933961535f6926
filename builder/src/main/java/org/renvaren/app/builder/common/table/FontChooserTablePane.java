/*
 * Shows the app's text font families in a four-column table whose first column is an editable
 * checkbox, and keeps a shared list of selected families in step with it. setAppDefinition loads
 * the family list and setSelectedFontFamilies hands over the selection list; both must be set
 * before updateTable rebuilds the rows or a checkbox is changed, since both paths read them
 * directly. Ticking a box, by mouse or by the space key over the selected rows, reaches
 * tableChanged, which adds or removes that family in the selection list and then notifies the app
 * change listener. A right click offers a menu item that asks the font chooser listener to
 * validate the first selected family. updateTable also asks that listener for a missing-character
 * count to fill the Characters column.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.components.AppChangeListener;
import org.renvaren.app.builder.common.components.FontChooserListener;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * Handles a pane with a table of fonts including whether they have been
 * selected or not
 */
public class FontChooserTablePane extends BaseScrollPane
        implements TableModelListener {

    private final AppBuilderTable mTable;
    private final FontsTableModel mModel;
    /**
     * Families in row order: table row i shows element i, because updateTable adds one row per
     * family in list order. tableChanged, toggleSelectedRows and validateFont therefore index this
     * list with row numbers. Set by setAppDefinition.
     */
    private List<String> mAllFontFamilies;
    /**
     * The caller's own list, held by reference and changed in place by tableChanged, so the caller
     * sees each tick without any copy back.
     */
    private List<String> mSelectedFontFamilies;
    private AppChangeListener mAppChangeListener = null;
    private FontChooserListener mFontChooserListener = null;
    /**
     * Created on the first right click and reused afterwards; updatePopupMenu rebuilds its items
     * each time.
     */
    private JPopupMenu mPopupMenu;

    /**
     * Construct the table panel
     *
     * @param settings
     */
    public FontChooserTablePane(Settings settings) {
        super(settings);

        // The model is built first because buildTableModel registers this pane as its listener.
        // initTable runs last because it sizes the columns that the table creates from the model's
        // four column names.
        mModel = buildTableModel();
        mTable = new AppBuilderTable(mModel, settings);
        setViewportView(mTable);
        setBorder(createLineBorderWithPadding(12, 6, 3, 6, Color.LIGHT_GRAY));

        initTable(mTable);
    }

    /**
     * Add rows and columns to table
     *
     * @param table the table to initialize
     */
    private void initTable(JTable table) {

        // Extra width goes to the last column, Characters. The checkbox column is pinned at 50
        // dialog units because its preferred, minimum and maximum widths are all the same.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        TableColumnModel colModel = table.getColumnModel();
        colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(50));
        colModel.getColumn(0).setMinWidth(dialogUnitXToPixels(50));
        colModel.getColumn(0).setMaxWidth(dialogUnitXToPixels(50));
        colModel.getColumn(0).setCellRenderer(new TableCheckBoxCellRenderer());

        colModel.getColumn(1).setPreferredWidth(dialogUnitXToPixels(50));
        colModel.getColumn(2).setPreferredWidth(dialogUnitXToPixels(150));
        colModel.getColumn(3).setPreferredWidth(dialogUnitXToPixels(100));

        // This map applies when the table or any component inside it, such as a cell editor, has
        // focus. Space then flips every selected row.
        InputMap inputMap = table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = table.getActionMap();

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
        actionMap.put("toggle", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                toggleSelectedRows();
            }
        });

        // The menu is rebuilt on every right click, so its contents match the selection at that
        // moment.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    updatePopupMenu();
                    showPopupMenu(mPopupMenu, e);
                }
            }
        });
    }

    /**
     * Four columns with localized names and no rows; rows come only from updateTable. Registering
     * this pane as the model's listener is what routes checkbox edits into tableChanged.
     */
    public FontsTableModel buildTableModel() {
        int colCount = 4;
        String[] columnNames = new String[colCount];
        columnNames[0] = getString("Selected");
        columnNames[1] = getString("Font_Family");
        columnNames[2] = getString("Font_Name");
        columnNames[3] = getString("Characters");
        FontsTableModel model = new FontsTableModel(columnNames, 0);
        model.addTableModelListener(this);

        return model;
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // Row insertions and removals, such as those from updateTable's setNumRows and addRow,
        // carry column TableModelEvent.ALL_COLUMNS (-1). The column check skips them, so
        // rebuilding the table never touches the selection or fires the change listener; a
        // single-cell update does pass.
        int row = e.getFirstRow();
        int column = e.getColumn();
        TableModel model = mTable.getModel();
        if (model != null && column >= 0 && row >= 0) {
            Object data = model.getValueAt(row, column);
            if (column == 0) { // selected
                // Ignores a row past the end of the family list. Within range, the list changes
                // and the listener is called only when the checkbox value differs from the
                // family's current membership, so setting a box to the value it already has does
                // nothing.
                if (row < mAllFontFamilies.size()) {
                    String fontFamily = mAllFontFamilies.get(row);
                    boolean selected = (boolean) data;
                    if (mSelectedFontFamilies.contains(fontFamily) != selected) {
                        if (selected) {
                            mSelectedFontFamilies.add(fontFamily);
                        } else {
                            mSelectedFontFamilies.remove(fontFamily);
                        }
                        callChangeListener();
                    }
                }
            }
        }
    }

    /**
     * Passes the whole app definition rather than the changed family; nothing is sent when no
     * listener is set.
     */
    private void callChangeListener() {
        if (mAppChangeListener != null) {
            mAppChangeListener.onChangesEdited(getAppDefinition());
        }
    }

    /**
     * Each selected row flips on its own: with one ticked and one clear row selected, the first
     * becomes clear and the second ticked. Each setValueAt on column 0 fires tableChanged, which
     * updates the selection list and calls the change listener once per row.
     */
    private void toggleSelectedRows() {
        int firstSelectedRow = mTable.getSelectedRow();
        if (firstSelectedRow >= 0) {
            int[] selectedRows = mTable.getSelectedRows();
            for (int row : selectedRows) {
                String fontFamily = mAllFontFamilies.get(row);
                boolean selected = mSelectedFontFamilies.contains(fontFamily);
                mTable.setValueAt(!selected, row, 0);
            }
        }
    }

    /**
     * The menu is emptied first so items never pile up. The validate item is added only when a row
     * is selected; otherwise the emptied menu is what gets shown.
     */
    private void updatePopupMenu() {
        if (mPopupMenu == null) {
            mPopupMenu = new JPopupMenu();
        } else {
            mPopupMenu.removeAll();
        }

        int row = mTable.getSelectedRow();
        if (row >= 0) {
            JMenuItem mniValidateFont = new JMenuItem(getString("Characters_Validate_Font_Button"));
            mPopupMenu.add(mniValidateFont);
            mniValidateFont.addActionListener(e -> validateFont());
        }
    }

    /**
     * Validates only the first selected row's family, passing true where updateTable passes false.
     * Nothing happens when no font chooser listener is set.
     */
    private void validateFont() {
        int firstSelectedRow = mTable.getSelectedRow();
        if (firstSelectedRow >= 0) {
            String fontFamily = mAllFontFamilies.get(firstSelectedRow);
            if (mFontChooserListener != null) {
                mFontChooserListener.onValidateFont(fontFamily, true);
            }
        }
    }

    /**
     * Update table based on the font families of the app
     */
    public void updateTable() {
        // Needs both family lists set first. Every row is rebuilt from scratch, so the checkboxes
        // show the selection list as it is at call time.
        int colCount = 4;

        // update table
        FontsTableModel model = mModel;
        model.setNumRows(0);
        for (String fontFamily : mAllFontFamilies) {
            Object[] rowObject = new Object[colCount];
            boolean selected = mSelectedFontFamilies.contains(fontFamily);
            rowObject[0] = selected;
            rowObject[1] = fontFamily;
            rowObject[2] = getAppDefinition().getAppConfig().getFonts().getDisplayNameForFamily(fontFamily);
            if (mFontChooserListener != null) {
                // The count decides the Characters text: 0 gives the all-characters message and 1
                // the single-character message. Any other value, for example 3, is formatted into
                // the plural message. With no listener the column stays empty.
                int missingChars = mFontChooserListener.onValidateFont(fontFamily, false);
                if (missingChars == 0) {
                    rowObject[3] = getString("Fonts_Font_Chooser_Displays_All_Characters");
                } else if (missingChars == 1) {
                    rowObject[3] = getString("Fonts_Font_Chooser_Missing_One_Character");
                } else {
                    rowObject[3] = StringUtils.format(getString("Fonts_Font_Chooser_Missing_Characters"),
                            missingChars);
                }
            } else {
                rowObject[3] = "";
            }
            model.addRow(rowObject);
        }

        // Row heights are recomputed after all rows have been replaced.
        TableUtils.updateRowHeights(mTable);
    }

    /**
     * Caches the app's text family names, which fix the row order. The table is not rebuilt here,
     * so updateTable must follow.
     */
    public void setAppDefinition(AppDefinition app) {
        super.setAppDefinition(app);
        mAllFontFamilies = app.getAppConfig().getFonts().getTextFamilyNames();
    }

    public void setSelectedFontFamilies(List<String> list) {
        mSelectedFontFamilies = list;
    }

    /**
     * The data part of the table
     */
    private static class FontsTableModel extends DefaultTableModel {

        FontsTableModel(String[] colNames, int numRows) {
            super(colNames, numRows);
        }

        /**
         * Only column 0 can be edited, so edits, and the tableChanged events they cause, come only
         * from the checkbox column.
         */
        @Override
        public boolean isCellEditable(int row, int col) {
            return col == 0;
        }

        @Override
        public Class<?> getColumnClass(int col) {
            // Reporting Boolean for column 0 makes JTable use its checkbox editor and renderer for
            // that column; every other column is text.
            if (col == 0) {
                return Boolean.class;
            } else {
                return String.class;
            }
        }
    }

    /**
     * Set the listener used when something changes in the data. (Used when
     * things change through this pane or if things change in another pane but
     * this pane depends on something from that other pane.)
     *
     * @param listener
     */
    public void setAppChangeListener(AppChangeListener listener) {
        mAppChangeListener = listener;
    }

    /**
     * Set the listener used to check characters in fonts
     *
     * @param listener
     */
    public void setFontChooserListener(FontChooserListener listener) {
        mFontChooserListener = listener;
    }

    /**
     * Renderer for the checkbox cell of the table so that we can handle
     * background colors correctly
     */
    private static class TableCheckBoxCellRenderer extends DefaultTableCellRenderer {

        /**
         * Renderer for the checkbox cell of the table
         */
        TableCheckBoxCellRenderer() {
            super();
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            if (isSelected) {
                // cell (and perhaps other cells) are selected
                setBackground(table.getSelectionBackground());
                setBorder(null);
            } else {
                // cell not selected
                setBackground(table.getBackground());
                setBorder(null);
            }

            // The returned component is the table's default renderer for the column's class, not
            // this label. For column 0, typed Boolean by FontsTableModel, that is JTable's
            // checkbox renderer, called with the same selection and focus flags.
            return table.getDefaultRenderer(table.getColumnClass(column))
                    .getTableCellRendererComponent(table, value, isSelected,
                            hasFocus, row, column);

        }

    }
}
