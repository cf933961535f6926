/*
 * Lists script codes with names translated into the interface language, in a header-less,
 * single-selection table narrowed by a search string. filterLangCodes copies matching scripts from
 * the settings list into a second list, and updateTable rebuilds the rows from it, so table row i
 * is filtered entry i. The constructor only filters, so rows appear only after updateTable or
 * filterTable.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Color;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.langcodes.LangScript;
import org.renvaren.app.lib.common.langcodes.LangScripts;
import org.renvaren.app.lib.common.utils.StringUtils;

public class LanguageScriptsTablePane extends BaseScrollPane {

    private final LangScripts mLangScripts;
    private final LangScripts mLangScriptsFiltered;
    private final AppBuilderTable mTable;

    public LanguageScriptsTablePane(Settings settings, ListSelectionListener listener) {
        super(settings);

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

        mTable = new AppBuilderTable(model, settings);
        setViewportView(mTable);

        setBorder(createLineBorderWithPadding(6, 3, 0, 3, Color.LIGHT_GRAY));

        mTable.setTableHeader(null);
        mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        mTable.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(50));
        mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(200));

        if (listener != null) {
            mTable.getSelectionModel().addListSelectionListener(listener);
        }

        // The source list from the settings; filtering copies from it and never changes it.
        mLangScripts = getSettings().getLangScripts();
        mLangScriptsFiltered = new LangScripts();
        filterLangCodes("");
    }

    public void updateTable() {
        DefaultTableModel model = (DefaultTableModel) mTable.getModel();
        model.setNumRows(0);

        for (LangScript script : mLangScriptsFiltered) {
            // The code gets a leading space for padding; getSelectedLanguageScript reads from the
            // filtered list, not from the cell.
            Object[] objs = new Object[] { " " + script.getCode(), getScriptName(script) };
            model.addRow(objs);
        }
        TableUtils.updateRowHeights(mTable);
    }

    public LangScript getSelectedLanguageScript() {
        LangScript result = null;
        int row = mTable.getSelectedRow();
        // The row index is valid only while the rows were built from the current filtered list.
        if (row >= 0) {
            result = mLangScriptsFiltered.get(row);
        }
        return result;
    }

    private String getScriptName(LangScript script) {
        // The name is looked up on each call, so both the rows and the filtering follow the
        // current interface language.
        String interfaceLang = getSettings().getInterfaceLanguage();
        return script.getTranslations().getStringForLanguageOrDefaultOrFirst(interfaceLang);
    }

    private void filterLangCodes(String find) {
        mLangScriptsFiltered.clear();
        // Matches a case-insensitive substring of the code or the translated name; for example,
        // "lat" matches code "Latn". find must not be null.
        String findLower = find.toLowerCase();
        for (LangScript script : mLangScripts) {
            if (StringUtils.isBlank(find) || script.getCode().toLowerCase().contains(findLower)
                    || getScriptName(script).toLowerCase().contains(findLower)) {
                mLangScriptsFiltered.add(script);
            }
        }
    }

    public void filterTable(String find) {
        // Filters first and then rebuilds, so the rows match the filtered list.
        filterLangCodes(find);
        updateTable();
    }
}
