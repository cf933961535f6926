/*
 * Lists each resource collection config as a row with its id, its title and two check boxes, one
 * for whether it is available and one for whether it is displayed. update stores the library and
 * config, then rebuilds the rows from the config's collection list in order, so row i stands for
 * collection config i. The pane listens to its own model. Ticking a box writes the new value back
 * into the matching config, and the listener keeps the rule that a displayed collection is also
 * available by changing the other box, which raises another model event that is handled the same
 * way.
 */
package org.renvaren.app.builder.common.reader.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.resources.ResourceCollection;
import org.renvaren.app.lib.scripture.resources.ResourceCollectionConfig;
import org.renvaren.app.lib.scripture.resources.ResourceConfig;

public class ResourceConfigTablePane extends BaseScrollPane implements TableModelListener {
    private final AppBuilderTable mTable;
    private final DefaultTableModel mModel;
    /**
     * Both this and mLibrary stay null until update is called, and updateTable and tableChanged
     * read them.
     */
    private ResourceConfig mResourceConfig;
    private AppLibrary mLibrary;

    public ResourceConfigTablePane(Settings settings) {
        super(settings);
        mModel = buildTableModel();
        mTable = new AppBuilderTable(mModel, settings);
        setViewportView(mTable);
        initTable(mTable);
    }

    private void initTable(JTable table) {
        // Only the last column absorbs width changes, so the narrow id column keeps its size.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        TableColumnModel colModel = table.getColumnModel();
        // The id column is held between 30 and 40 dialog units wide.
        colModel.getColumn(0).setPreferredWidth(this.dialogUnitXToPixels(40));  // ID
        colModel.getColumn(0).setMinWidth(this.dialogUnitXToPixels(30));  // ID
        colModel.getColumn(0).setMaxWidth(this.dialogUnitXToPixels(40));  // ID
        colModel.getColumn(1).setPreferredWidth(this.dialogUnitXToPixels(150)); // Resource Collection
        colModel.getColumn(1).setCellRenderer(new TextTableCellRenderer());
        colModel.getColumn(2).setPreferredWidth(this.dialogUnitXToPixels(75)); // Available
        colModel.getColumn(3).setPreferredWidth(this.dialogUnitXToPixels(75)); // Displayed

        table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        table.getActionMap();
    }

    public DefaultTableModel buildTableModel() {
        String[] columnNames = new String[4];
        columnNames[0] = getString("ID");
        columnNames[1] = getString("Resource_Collection");
        columnNames[2] = getString("Available");
        columnNames[3] = getString("Displayed");

        // Returning Boolean for the last two columns makes JTable draw and edit them as check
        // boxes; only those two are editable, so id and title cannot be changed.
        DefaultTableModel model = new DefaultTableModel(columnNames, 0) {
            @Override
            public Class<?> getColumnClass(int column) {
                if (column == 2 || column == 3)
                    return Boolean.class;
                return String.class;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                return (column == 2 || column == 3);
            }

        };
        // Listening to its own model sends every check box change to tableChanged.
        model.addTableModelListener(this);
        return model;
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        int row = e.getFirstRow();
        int column = e.getColumn();
        TableModel model = mTable.getModel();
        if (model != null) {
            // Row insertions and deletions from updateTable report the column as -1, so rebuilding
            // the table never writes back into the configs.
            if (column >= 0 && row >= 0) {
                Object data = model.getValueAt(row, column);
                if (column == 2) {
                    // The bound check ignores rows beyond the config's collection list.
                    if (row < mResourceConfig.getCollectionConfigList().size()) {
                        ResourceCollectionConfig collectionConfig = mResourceConfig.getCollectionConfig(row);
                        boolean available = ((Boolean) data).booleanValue();
                        // Comparing with the stored value first ends the chain of events: once the
                        // other column is changed below, its own event updates the config once and
                        // the next check finds nothing to change.
                        if (collectionConfig.isAvailable() != available) {
                            collectionConfig.setAvailable(available);
                            // A collection that is not available cannot be displayed
                            if (!available && collectionConfig.isDisplayed()) {
                                // Example: unticking Available on a displayed row stores available
                                // false, then this call fires a column 3 event that sets displayed
                                // false on the same config.
                                model.setValueAt(false, row, 3);
                            }
                        }
                    }
                } else if (column == 3) {
                    if (row < mResourceConfig.getCollectionConfigList().size()) {
                        ResourceCollectionConfig collectionConfig = mResourceConfig.getCollectionConfig(row);
                        boolean displayed = ((Boolean) data).booleanValue();
                        if (collectionConfig.isDisplayed() != displayed) {
                            collectionConfig.setDisplayed(displayed);
                            // A displayed collection must also be available
                            if (displayed && !collectionConfig.isAvailable()) {
                                // Ticking Displayed on an unavailable row fires a column 2 event
                                // that marks the config available; that event sees displayed true
                                // with available now true and changes nothing else.
                                model.setValueAt(true, row, 2);
                            }
                        }
                    }
                }
            }
        }
    }

    public void updateTable() {
        DefaultTableModel model = mModel;
        // Rows are cleared and re-added in config list order, which tableChanged relies on to map
        // a row back to its config.
        model.setNumRows(0);
        for (ResourceCollectionConfig collectionConfig : mResourceConfig.getCollectionConfigList()) {
            Object[] rowObject = new Object[4];
            ResourceCollection rc = mLibrary.getResourceCollections().getFromId(collectionConfig.getId());
            // An id with no matching collection in the library still gets a row, titled with the
            // localized not-found text in parentheses.
            String title = (rc != null) ? rc.getTitle() : "(" + getString("Not_Found") + ")";
            rowObject[0] = collectionConfig.getId();
            rowObject[1] = title;
            rowObject[2] = collectionConfig.isAvailable();
            rowObject[3] = collectionConfig.isDisplayed();
            model.addRow(rowObject);
        }
        TableUtils.updateRowHeights(mTable);
    }

    public void update(AppLibrary library, ResourceConfig resourceConfig) {
        mLibrary = library;
        mResourceConfig = resourceConfig;
        // The library's resource collection config update runs before the rows are rebuilt, so the
        // table is built from the config after that call.
        library.updateResourceCollectionConfig();
        updateTable();
    }

    /**
     * Centers its own content, then sets its own background to the selection or table colour and
     * clears its border, but returns the component from the table's default renderer for the
     * column's class rather than itself.
     */
    private static class TableCheckBoxCellRenderer extends DefaultTableCellRenderer {
        TableCheckBoxCellRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            if (isSelected) {
                setBackground(table.getSelectionBackground());
                setBorder(null);
            } else {
                setBackground(table.getBackground());
                setBorder(null);
            }
            return table.getDefaultRenderer(table.getColumnClass(column))
                    .getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }
}
