/*
 * Lists the countries from the settings in a single-selection, headerless table of ISO code and
 * localized name. filterCountryList copies matching countries from the full list into
 * mCountryListFiltered, and updateTable turns that list into rows in the same order. Because of
 * that shared order, getSelectedCountry can index the filtered list by row. The constructor fills
 * the filtered list with every country but adds no rows; they appear once updateTable or
 * filterTable runs. Selection changes reach the listener passed to the constructor.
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
import org.renvaren.app.lib.common.country.Country;
import org.renvaren.app.lib.common.country.CountryList;
import org.renvaren.app.lib.common.utils.StringUtils;

public class CountryCodesTablePane extends BaseScrollPane {
    private final AppBuilderTable mTable;
    private final CountryList mCountryList;
    private final CountryList mCountryListFiltered;

    public CountryCodesTablePane(Settings settings, ListSelectionListener listener) {
        super(settings);
        JPanel panelColors = new JPanel();
        panelColors.setLayout(new BoxLayout(panelColors, BoxLayout.Y_AXIS));

        String[] columnNames = {"Code", getString("Name")};
        DefaultTableModel model = new DefaultTableModel(columnNames, 0) {
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        mTable = new AppBuilderTable(model, settings);
        setViewportView(mTable);
        setBorder(this.createLineBorderWithPadding(6, 3, 0, 3, Color.LIGHT_GRAY));
        mTable.setTableHeader(null);
        mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mTable.getColumnModel().getColumn(0).setPreferredWidth(dialogUnitXToPixels(50));
        mTable.getColumnModel().getColumn(1).setPreferredWidth(dialogUnitXToPixels(200));
        // A null listener is skipped; otherwise it hears selection changes and can read the choice
        // back through getSelectedCountry.
        if (listener != null)
            mTable.getSelectionModel().addListSelectionListener(listener);

        mCountryList = getSettings().getCountries();
        mCountryListFiltered = new CountryList();
        filterCountryList("");
    }

    public void updateTable() {
        DefaultTableModel model = (DefaultTableModel)mTable.getModel();
        // Removing all rows first also drops any selection.
        model.setNumRows(0);
        Object[] objs;
        String interfaceLang = getSettings().getInterfaceLanguage();
        for (Country country: mCountryListFiltered) {
            objs = new Object[2];
            objs[0] = " " + country.getIsoCode();
            objs[1] = country.getTranslations().getStringForLanguageOrDefaultOrFirst(interfaceLang);
            model.addRow(objs);
        }
        TableUtils.updateRowHeights(mTable);
    }

    public Country getSelectedCountry() {
        Country result = null;
        int row = mTable.getSelectedRow();
        // Returns null when no row is selected; otherwise the row index is also the filtered-list
        // index.
        if (row >= 0)
            result = mCountryListFiltered.get(row);
        return result;
    }

    private void filterCountryList(String find) {
        mCountryListFiltered.clear();
        // find must be non-null.
        String findLower = find.toLowerCase();
        for (Country country: mCountryList)
        {
            // A blank find keeps every country; otherwise a country matches when its lowercased
            // ISO code contains the text or containsTextIgnoreCase finds it in the translations,
            // e.g. "de" matches code "DE".
            if (StringUtils.isBlank(find) || country.getIsoCode().toLowerCase().contains(findLower) ||
                    country.getTranslations().containsTextIgnoreCase(findLower))
            {
                mCountryListFiltered.add(country);
            }
        }
    }

    public void filterTable(String find) {
        // Filtering alone leaves the rows untouched, so updateTable must follow it.
        filterCountryList(find);
        updateTable();
    }
}
