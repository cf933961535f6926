/*
 * Lists Paratext projects in a read-only, single-selection table and tracks the chosen project by
 * its folder path. updateProjects loads the full list and takes the first entry flagged as
 * selected. filterTable narrows the visible rows, and updateTable rebuilds rows from
 * mProjectsFiltered, then reselects the chosen project if it is still visible. Table selection
 * changes flow through a listener into mSelectedProjectFolderPath and into the selected flag of
 * every loaded project. getSelectedProject looks that path up in the full list, so a chosen
 * project hidden by the filter is still returned.
 */
package org.renvaren.app.builder.common.reader.table;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.reader.importing.ParatextProjectInfo;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

/** This scroll pane will contain the table of Paratext projects to choose to import. */
@SuppressWarnings("checkstyle:ClassFanOutComplexity")
public class ParatextProjectsTablePane extends BaseScrollPane {
    // region Inner Class
    /** Inner class to hold/wrap info for a project and a flag indicating whether project is selected */
    public static class ParatextProjectSelectionInfo {
        // region Member Variables
        private final ParatextProjectInfo mInfo;
        /**
         * This flag is rewritten for every loaded project whenever the table selection changes.
         */
        private boolean mSelected;
        // endregion

        public ParatextProjectSelectionInfo(ParatextProjectInfo info, boolean selected) {
            mInfo = info;
            mSelected = selected;
        }

        // region Public Methods
        public ParatextProjectInfo getProjectInfo() {
            return mInfo;
        }

        public String getProjectFolderPath() {
            return mInfo.getProjectFolderPath();
        }

        public String getProjectName() {
            return mInfo.getProjectName();
        }

        public String getProjectFullName() {
            return mInfo.getProjectFullName();
        }

        public String getLanguageName() {
            return mInfo.getLanguageName();
        }

        public String getLanguageCode() {
            return mInfo.getLanguageCode();
        }

        /**
         * Both parts give "Name [code]", the name alone gives "Name", the code alone gives
         * "[code]", and neither gives an empty string.
         */
        public String getLanguageDisplayName() {
            String result = "";
            if (StringUtils.isNotBlank(getLanguageName()) && StringUtils.isNotBlank(getLanguageCode()))
                result = getLanguageName() + " [" + getLanguageCode() + "]";
            else if (StringUtils.isNotBlank(getLanguageName()))
                result = getLanguageName();
            else if (StringUtils.isNotBlank(getLanguageCode()))
                result = "[" + getLanguageCode() + "]";
            return result;
        }

        public boolean isSelected() {
            return mSelected;
        }

        public void setSelected(boolean selected) {
            mSelected = selected;
        }
        // endregion
    }
    // endregion

    // region Member Variables
    private final DefaultTableModel mModel;
    private final AppBuilderTable mTable;
    private final List<ParatextProjectSelectionInfo> mProjects;
    /**
     * Model row i is entry i of this list, because updateTable adds rows in list order.
     */
    private List<ParatextProjectSelectionInfo> mProjectsFiltered;
    /**
     * The folder path is the identity used for the chosen project. An empty string means none has
     * been chosen.
     */
    private String mSelectedProjectFolderPath = "";
    // endregion

    // region Constructor
    public ParatextProjectsTablePane(Settings settings) {
        super(settings);

        mProjects = new ArrayList<>();
        mProjectsFiltered = new ArrayList<>();

        mModel = buildTableModel();
        mTable = new AppBuilderTable(mModel, settings);
        setViewportView(mTable);
        setBorder(createLineBorderWithPadding(0, 0, dialogUnitYToPixels(3), 0, Color.LIGHT_GRAY));
        initTable();
    }
    // endregion

    // region Private Methods
    private DefaultTableModel buildTableModel() {
        DefaultTableModel model = new DefaultTableModel(new Object[] { getString("App_New_App_Paratext_Projects_Page_Project"),
                getString("App_New_App_Paratext_Projects_Page_Full_Name"), getString("Language") }, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // No cell can be edited, so choosing a project happens only through row selection.
                return false; // No columns are editable.
            }
        };
        return model;
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    private void initTable() {
        mTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        // Single selection allows at most one row to feed mSelectedProjectFolderPath.
        mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Update selected project folder path when row changes.
        mTable.getSelectionModel().addListSelectionListener(e -> updateSelectedProjectFromTable());

        // Set column widths...
        TableColumnModel colModel = mTable.getColumnModel();
        // The three columns are project name, full name and language display name.
        colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(60));
        colModel.getColumn(1).setPreferredWidth(dialogUnitXToPixels(140));
        colModel.getColumn(2).setPreferredWidth(dialogUnitXToPixels(100));

        InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Mapping Space to "none" disables the table's Space handling in this map, so Space does
        // not change the selection.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "none");
    }
    // endregion

    // region Public Methods
    public void updateProjects(List<ParatextProjectSelectionInfo> projects) {
        mProjects.clear();
        // The list is copied, but the selection-info objects are shared with the caller.
        mProjects.addAll(projects);

        // The path is reset first, then the first entry flagged as selected wins. If none is
        // flagged, the path stays empty and no row is selected.
        mSelectedProjectFolderPath = "";
        for (ParatextProjectSelectionInfo info : mProjects) {
            if (info.isSelected()) {
                mSelectedProjectFolderPath = info.getProjectFolderPath();
                break;
            }
        }

        mProjectsFiltered = new ArrayList<>(mProjects);
        updateTable();
    }

    /** Filter the table */
    public void filterTable(String find) {
        List<ParatextProjectSelectionInfo> filtered = new ArrayList<>();
        // find must not be null, and all five strings compared below must be non-null.
        String findLower = find.toLowerCase(Locale.ROOT);

        for (ParatextProjectSelectionInfo info : mProjects) {
            String folderPath = info.getProjectFolderPath().toLowerCase(Locale.ROOT);
            String projectName = info.getProjectName().toLowerCase(Locale.ROOT);
            String fullName = info.getProjectFullName().toLowerCase(Locale.ROOT);
            String languageName = info.getLanguageName().toLowerCase(Locale.ROOT);
            String languageCode = info.getLanguageCode().toLowerCase(Locale.ROOT);

            // A blank find keeps every project. Otherwise any case-insensitive substring match in
            // the folder path, names or language fields keeps it.
            if (StringUtils.isBlank(find) || folderPath.contains(findLower) || projectName.contains(findLower)
                    || fullName.contains(findLower) || languageName.contains(findLower) || languageCode.contains(findLower)) {
                filtered.add(info);
            }
        }

        // The filter may hide the chosen project. The rebuild then selects no row, but the path is
        // kept.
        mProjectsFiltered = filtered;
        updateTable();
    }

    /**
     * Returns null when no loaded project's folder path equals the stored path, which includes the
     * case of an empty path.
     */
    public ParatextProjectSelectionInfo getSelectedProject() {
        ParatextProjectSelectionInfo selected = null;
        for (ParatextProjectSelectionInfo info : mProjects) {
            if (info.getProjectFolderPath().equals(mSelectedProjectFolderPath)) {
                selected = info;
                break;
            }
        }
        return selected;
    }

    /** Give the table focus and give the first row focus. */
    public void focusFirstRow() {
        // Does nothing on an empty table. Otherwise it keeps any existing selection and selects
        // row 0 only when nothing is selected.
        if (mTable.getRowCount() > 0) {
            int row = mTable.getSelectedRow();

            if (row < 0) {
                row = 0;
                mTable.getSelectionModel().setSelectionInterval(row, row);
            }
            mTable.requestFocusInWindow();

            // Scroll at least the row header into view...
            Rectangle rect = mTable.getCellRect(row, 0, true);
            mTable.scrollRectToVisible(rect);
        }
    }
    // endregion

    // region Private Methods
    private void updateTable() {
        // Clearing rows can fire the selection listener with no selected row, which leaves the
        // stored path unchanged.
        mModel.setNumRows(0); // Clear.

        for (ParatextProjectSelectionInfo info : mProjectsFiltered) {
            mModel.addRow(new Object[] { info.getProjectName(), info.getProjectFullName(), info.getLanguageDisplayName() });
        }

        // Update selection...
        selectCurrentProjectRow();

        TableUtils.updateRowHeights(mTable);
    }

    private void selectCurrentProjectRow() {
        // Selects the first visible row whose path matches. The resulting selection event writes
        // the same path back through updateSelectedProjectFromTable.
        mTable.clearSelection();
        for (int row = 0; row < mProjectsFiltered.size(); row++) {
            ParatextProjectSelectionInfo info = mProjectsFiltered.get(row);
            if (info.getProjectFolderPath().equals(mSelectedProjectFolderPath)) {
                mTable.getSelectionModel().setSelectionInterval(row, row);
                break;
            }
        }
    }

    private void updateSelectedProjectFromTable() {
        // -1 means no selection. In that case the path is left as it is, so clearing or rebuilding
        // the table does not lose the choice.
        int row = mTable.getSelectedRow();

        if (row >= 0 && row < mProjectsFiltered.size()) {
            mSelectedProjectFolderPath = mProjectsFiltered.get(row).getProjectFolderPath();
        }

        // Ensure that only selected project is the one selected...
        for (ParatextProjectSelectionInfo info : mProjects) {
            // Runs even when no row is selected. Each project's flag becomes true only if its path
            // equals the stored path, so after a click only the clicked project stays flagged.
            info.setSelected(info.getProjectFolderPath().equals(mSelectedProjectFolderPath));
        }
    }
    // endregion
}
