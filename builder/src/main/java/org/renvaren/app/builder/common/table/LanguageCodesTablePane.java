/*
 * Lists language codes and names in a header-less, single-selection table that can be narrowed by
 * a search string. The full list comes from the settings or from the caller. filterLangCodes
 * copies the matching entries into a second list, and updateTable rebuilds the rows from that
 * list, so table row i is filtered entry i. The constructor only filters, so rows appear only once
 * updateTable or filterTable is called. Selection changes go to the listener given to the
 * constructor.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.langcodes.LangCodeInfo;
import org.renvaren.app.lib.common.langcodes.LangCodes;
import org.renvaren.app.lib.common.utils.StringUtils;

public class LanguageCodesTablePane extends BaseScrollPane {

    /**
     * The source list; this class never changes it.
     */
    private LangCodes mLangCodes;
    /**
     * The entries shown, in the same order as the table rows; selection lookups index into it.
     */
    private LangCodes mLangCodesFiltered;
    private AppBuilderTable mTable;

    public LanguageCodesTablePane(Settings settings, ListSelectionListener listener) {
        super(settings);

        // Takes the codes from the settings; the other constructor takes them from the caller.
        initTable(listener, getSettings().getLangCodes());
    }

    public LanguageCodesTablePane(Settings settings, ListSelectionListener listener, LangCodes langCodes) {
        super(settings);

        initTable(listener, langCodes);
    }

    private void initTable(ListSelectionListener listener, LangCodes langCodes) {
        JPanel panelColors = new JPanel();
        panelColors.setLayout(new BoxLayout(panelColors, BoxLayout.Y_AXIS));

        final String colName = "Code";
        final String colColorName = "Name";
        DefaultTableModel model = new DefaultTableModel(new String[] { colName, colColorName }, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // all cells are not editable
                return false;
            }
        };

        mTable = new AppBuilderTable(model, getSettings());
        setViewportView(mTable);

        setBorder(createLineBorderWithPadding(6, 3, 0, 3, Color.LIGHT_GRAY));

        mTable.setTableHeader(null);
        mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        mTable.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(50));
        mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(200));

        // With a null listener, selection changes are simply not reported.
        if (listener != null) {
            mTable.getSelectionModel().addListSelectionListener(listener);
        }

        mLangCodes = langCodes;
        mLangCodesFiltered = new LangCodes();
        // An empty search keeps every code, but no rows exist until updateTable runs.
        filterLangCodes("");
    }

    public void updateTable() {
        DefaultTableModel model = (DefaultTableModel) mTable.getModel();
        model.setNumRows(0);

        for (LangCodeInfo info : mLangCodesFiltered) {
            // The code is shown with a leading space for padding; callers get codes from the
            // filtered list, not from the cell text.
            Object[] objs = new Object[] { " " + info.getLangCode(), info.getLangName() };
            model.addRow(objs);
        }
        TableUtils.updateRowHeights(mTable);
    }

    public LangCodeInfo getSelectedLanguageCode() {
        LangCodeInfo result = null;
        int row = mTable.getSelectedRow();
        if (row >= 0) {
            // Reads from the filtered list, so the result is right only while the rows were built
            // from the current filter.
            result = mLangCodesFiltered.get(row);
        }
        return result;
    }

    public void setSelectedLanguageCode(String languageCode) {
        if (StringUtils.isBlank(languageCode)) {
            mTable.clearSelection();
            return;
        }
        for (int i = 0; i < mLangCodesFiltered.size(); i++) {
            LangCodeInfo info = mLangCodesFiltered.get(i);
            // The match is exact and case-sensitive, and only among the filtered entries, so a
            // code hidden by the filter clears the selection; a match is scrolled into view.
            if (languageCode.equals(info.getLangCode())) {
                mTable.getSelectionModel().setSelectionInterval(i, i);
                Rectangle rect = mTable.getCellRect(i, 0, true);
                mTable.scrollRectToVisible(rect);
                return;
            }
        }
        mTable.clearSelection();
    }

    public void focusFirstRow() {
        if (mTable.getRowCount() <= 0) {
            // there are no rows
            return;
        }

        int row = mTable.getSelectedRow();
        // An existing selection is kept; row 0 is selected only when nothing is selected.
        if (row < 0) {
            row = 0;
            mTable.getSelectionModel().setSelectionInterval(row, row);
        }

        // give the table keyboard focus
        mTable.requestFocusInWindow();

        // scroll to show the first cell of the row
        Rectangle rect = mTable.getCellRect(row, 0, true);
        mTable.scrollRectToVisible(rect);
    }

    public void setEnterAction(Action action) {
        // The action is stored under a fixed key, so a later call replaces the earlier action.
        InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = mTable.getActionMap();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "languageTableEnter");
        actionMap.put("languageTableEnter", action);
    }

    private void filterLangCodes(String find) {
        mLangCodesFiltered.clear();
        // Matches a case-insensitive substring of the code or the name; for example, "eng" keeps
        // both code "eng" and name "English". find must not be null, since it is lowercased before
        // the blank check.
        String findLower = find.toLowerCase();
        for (LangCodeInfo info : mLangCodes) {
            if (StringUtils.isBlank(find) || info.getLangCode().toLowerCase().contains(findLower)
                    || info.getLangName().toLowerCase().contains(findLower)) {
                mLangCodesFiltered.add(info);
            }
        }
    }

    public void filterTable(String find) {
        // Filters first and then rebuilds, keeping the filtered list and the rows in step.
        filterLangCodes(find);
        updateTable();
    }
}
