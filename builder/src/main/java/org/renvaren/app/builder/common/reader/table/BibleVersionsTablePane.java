/*
 * Lists Bible versions as a table of checkbox, language, display name and abbreviation, with a
 * text filter. updateTranslations copies and sorts the full list, filterTable picks the subset
 * shown, and updateTable rebuilds the model from that subset, so model row i is element i of
 * mTranslationsFiltered. Both lists hold the same BibleVersionInfo objects, so a checkbox change
 * that tableChanged makes on a shown row is seen in the full list, survives later filtering, and
 * is returned by getSelectedTranslations even while the row is hidden.
 */
package org.renvaren.app.builder.common.reader.table;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.reader.books.BiblesManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.BaseScrollPane;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.utils.StringUtils;

public class BibleVersionsTablePane extends BaseScrollPane implements TableModelListener {
    private final DefaultTableModel mModel;
    private final AppBuilderTable mTable;
    private final List<BibleVersionInfo> mTranslations = new ArrayList<>();
    /**
     * Rows currently shown; updateTranslations and filterTable replace it with a new list instead
     * of editing it.
     */
    private List<BibleVersionInfo> mTranslationsFiltered = new ArrayList<>();

    /**
     * Wraps a BookCollectionInfo, passing each getter through, and adds the selected flag that the
     * checkbox column edits.
     */
    public static class BibleVersionInfo {
        private final BiblesManager.BookCollectionInfo mInfo;
        private boolean mSelected;

        public BibleVersionInfo(BiblesManager.BookCollectionInfo info, boolean selected) {
            mInfo = info;
            mSelected = selected;
        }

        public String getFolderName() {
            return mInfo.getFolderName();
        }

        public String getFolderPath() {
            return mInfo.getFolderPath();
        }

        public String getDisplayName() {
            return mInfo.getDisplayName();
        }

        public String getDefaultName() {
            return mInfo.getDefaultName();
        }

        public String getDefaultDescription() {
            return mInfo.getDefaultDescription();
        }

        public String getDefaultId() {
            return mInfo.getDefaultId();
        }

        public String getDefaultAbbrev() {
            return mInfo.getDefaultAbbrev();
        }

        public BiblesManager.BookCollectionInfo getBookCollectionInfo() {
            return mInfo;
        }

        public String getLanguageCode() {
            return mInfo.getLanguageCode();
        }

        public String getLanguageDisplayName() {
            return mInfo.getLanguageDisplayName();
        }

        public boolean isSelected() {
            return mSelected;
        }

        public void setSelected(boolean selected) {
            mSelected = selected;
        }
    }

    public BibleVersionsTablePane(Settings settings) {
        super(settings);
        mModel = buildTableModel();
        mTable = new AppBuilderTable(mModel, settings);
        setViewportView(mTable);
        setBorder(createLineBorderWithPadding(0, 0, dialogUnitYToPixels(3), 0, Color.LIGHT_GRAY));
        initTable();
    }

    private DefaultTableModel buildTableModel() {
        DefaultTableModel model = new DefaultTableModel(new Object[] {
                getString("App_New_App_Additional_Versions_Page_Select"),
                getString("Language"),
                getString("App_New_App_Additional_Versions_Page_Bible_Version"),
                getString("App_New_App_Additional_Versions_Page_Abbreviation")
        }, 0) {
            @Override
            public Class<?> getColumnClass(int column) {
                return (column == 0) ? Boolean.class : String.class;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                // Only the checkbox column is editable; language, name and abbreviation cells
                // cannot be changed from the table.
                return (column == 0);
            }
        };
        model.addTableModelListener(this);
        return model;
    }

    private void initTable() {
        mTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        TableColumnModel colModel = mTable.getColumnModel();
        colModel.getColumn(0).setPreferredWidth(dialogUnitXToPixels(40));
        colModel.getColumn(0).setMinWidth(dialogUnitXToPixels(30));
        colModel.getColumn(0).setMaxWidth(dialogUnitXToPixels(40));
        colModel.getColumn(0).setCellRenderer(new BaseScrollPane.TableCheckBoxCellRenderer());
        colModel.getColumn(1).setPreferredWidth(dialogUnitXToPixels(60));
        colModel.getColumn(2).setPreferredWidth(dialogUnitXToPixels(160));
        colModel.getColumn(3).setPreferredWidth(dialogUnitXToPixels(60));

        InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = mTable.getActionMap();
        // Space flips every highlighted row while focus is on the table or a component inside it.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
        actionMap.put("toggle", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleSelectedRows();
            }
        });
    }

    /**
     * Copies the given list, so later changes to the caller's list do not affect this pane. The
     * sort ignores case on the language display name, so "english" comes before "French", and it
     * is stable, so versions of one language keep their given order. Any earlier filter is dropped
     * and every version is shown.
     */
    public void updateTranslations(List<BibleVersionInfo> translations) {
        mTranslations.clear();
        mTranslations.addAll(translations);
        mTranslations.sort((info1, info2) -> String.CASE_INSENSITIVE_ORDER.compare(
                info1.getLanguageDisplayName(), info2.getLanguageDisplayName()));
        mTranslationsFiltered = new ArrayList<>(mTranslations);
        updateTable();
    }

    /**
     * Keeps a version when find is blank or when its lower-cased text occurs in any of seven
     * fields, from folder name to display name. Locale.ROOT keeps the match independent of the
     * default locale; for example "GRE" becomes "gre" and matches a language shown as "Greek".
     * find and every field must be non-null, since toLowerCase runs on each before the test.
     */
    public void filterTable(String find) {
        List<BibleVersionInfo> filtered = new ArrayList<>();
        String findLower = find.toLowerCase(Locale.ROOT);
        for (BibleVersionInfo info : mTranslations) {
            String folderName = info.getFolderName().toLowerCase(Locale.ROOT);
            String language = info.getLanguageDisplayName().toLowerCase(Locale.ROOT);
            String languageCode = info.getLanguageCode().toLowerCase(Locale.ROOT);
            String abbrev = info.getDefaultAbbrev().toLowerCase(Locale.ROOT);
            String name = info.getDefaultName().toLowerCase(Locale.ROOT);
            String description = info.getDefaultDescription().toLowerCase(Locale.ROOT);
            String displayName = info.getDisplayName().toLowerCase(Locale.ROOT);
            if (StringUtils.isBlank(find)
                    || folderName.contains(findLower)
                    || language.contains(findLower)
                    || languageCode.contains(findLower)
                    || abbrev.contains(findLower)
                    || name.contains(findLower)
                    || description.contains(findLower)
                    || displayName.contains(findLower)) {
                filtered.add(info);
            }
        }
        mTranslationsFiltered = filtered;
        updateTable();
    }

    public int getFilteredCount() {
        return mTranslationsFiltered.size();
    }

    /**
     * Scans the full list, so checked versions hidden by the current filter are still returned, in
     * language order.
     */
    public List<BibleVersionInfo> getSelectedTranslations() {
        List<BibleVersionInfo> selected = new ArrayList<>();
        for (BibleVersionInfo info : mTranslations) {
            if (info.isSelected()) {
                selected.add(info);
            }
        }
        return selected;
    }

    /**
     * Does nothing on an empty table; with no highlighted row it highlights row 0, then focuses
     * the table and scrolls the first highlighted row into view.
     */
    public void focusFirstRow() {
        if (mTable.getRowCount() <= 0) {
            return;
        }
        int row = mTable.getSelectedRow();
        if (row < 0) {
            row = 0;
            mTable.getSelectionModel().setSelectionInterval(row, row);
        }
        mTable.requestFocusInWindow();
        Rectangle rect = mTable.getCellRect(row, 0, true);
        mTable.scrollRectToVisible(rect);
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        int row = e.getFirstRow();
        int column = e.getColumn();
        // Header events have row -1 and the rows added or removed by updateTable carry column -1,
        // so only checkbox cell edits reach a version; Boolean.TRUE.equals treats a null value as
        // unchecked.
        if (row < 0 || column != 0) {
            return;
        }
        if (row < mTranslationsFiltered.size()) {
            Object value = mTable.getModel().getValueAt(row, column);
            mTranslationsFiltered.get(row).setSelected(Boolean.TRUE.equals(value));
        }
    }

    /**
     * Skips indices outside the filtered list; each setValueAt fires a cell event through which
     * tableChanged sets the flag.
     */
    private void toggleSelectedRows() {
        int[] selectedRows = mTable.getSelectedRows();
        for (int row : selectedRows) {
            if (row < 0 || row >= mTranslationsFiltered.size()) {
                continue;
            }
            BibleVersionInfo info = mTranslationsFiltered.get(row);
            boolean selected = info.isSelected();
            mTable.setValueAt(!selected, row, 0);
        }
    }

    /**
     * Checkboxes come from each version's stored flag, so a choice made before a filter change
     * shows again when the row returns.
     */
    private void updateTable() {
        mModel.setNumRows(0);
        for (BibleVersionInfo info : mTranslationsFiltered) {
            mModel.addRow(new Object[] {
                    info.isSelected(),
                    info.getLanguageDisplayName(),
                    info.getDisplayName(),
                    info.getDefaultAbbrev()
            });
        }
        TableUtils.updateRowHeights(mTable);
    }
}
