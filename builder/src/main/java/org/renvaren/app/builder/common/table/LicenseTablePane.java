/*
 * Reads license texts from a file named in the settings and lists their titles in a one-column,
 * single-selection table, with a blank first row. updateTable reloads the file each time and then
 * rebuilds the rows. getSelectedLicense maps rows back with an offset of one, so the blank row
 * stands for no license. Nothing is loaded until updateTable is called.
 */
package org.renvaren.app.builder.common.table;

import java.awt.Color;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.renvaren.app.builder.common.components.AppBuilderTable;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.TableUtils;
import org.renvaren.app.lib.common.config.License;
import org.renvaren.app.lib.common.config.Licenses;
import org.renvaren.app.lib.common.utils.StringUtils;

public class LicenseTablePane extends BaseScrollPane {
    /**
     * Replaced on every updateTable; entry i is shown in table row i + 1.
     */
    private Licenses mLicenses;
    private final AppBuilderTable mTable;

    public LicenseTablePane(Settings settings, ListSelectionListener listener) {
        super(settings);

        JPanel panelColors = new JPanel();
        panelColors.setLayout(new BoxLayout(panelColors, BoxLayout.Y_AXIS));

        final String colName = "Name";
        DefaultTableModel model = new DefaultTableModel(new String[] { colName }, 0) {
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

        if (listener != null) {
            mTable.getSelectionModel().addListSelectionListener(listener);
        }
    }

    public void updateTable() {
        DefaultTableModel model = (DefaultTableModel) mTable.getModel();
        model.setNumRows(0);

        // The blank first row lets the user choose no license; getSelectedLicense returns null for
        // it.
        Object[] objs = new Object[] { "" };
        model.addRow(objs);

        mLicenses = loadLicences();

        for (License license : mLicenses) {
            objs = new Object[] { license.getTitle() };
            model.addRow(objs);
        }
        TableUtils.updateRowHeights(mTable);
    }

    private Licenses loadLicences() {
        Licenses licenses = new Licenses();

        String licenseFilename = getSettings().getLicensesFilename();
        // A null result leaves the list empty, so only the blank row is shown.
        List<String> lines = FileUtils.readFileToStringList(licenseFilename);
        if (lines != null) {

            StringBuilder sb = new StringBuilder();

            String title = "";
            for (String line : lines) {
                // A line starting with "$" sets the title from the rest of the line, trimmed; a
                // line starting with eight dashes closes the current license; any other line is
                // body text. For example, "$MIT", "Permission is granted", "--------" gives title
                // "MIT" with that one-line text.
                if (line.startsWith("$")) {
                    // found title
                    title = line.substring(1).trim();
                    continue;
                }
                if (line.startsWith("--------")) {
                    // found end of license text
                    if (StringUtils.isBlank(title)) {
                        // use license text as title
                        title = sb.toString();
                    }
                    // A separator with no text before it still adds an entry, with an empty title
                    // and text.
                    licenses.add(title, sb.toString());
                    sb.setLength(0);
                    // Reset so the title does not carry over to the next license.
                    title = "";
                    continue;
                }
                // Newlines go only between lines, so the text has no trailing newline.
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(line);
            }
            // Text after the last separator still becomes a final license.
            if (sb.length() > 0) {
                // last license text didn't have an end marker, but still use it
                if (StringUtils.isBlank(title)) {
                    // use license text as title
                    title = sb.toString();
                }
                licenses.add(title, sb.toString());
            }
        }
        return licenses;
    }

    public License getSelectedLicense() {
        License license = null;
        int row = mTable.getSelectedRow();
        // Both row 0 and no selection (-1) give null.
        if (row > 0) {
            // row 0 is blank, so subtract one from row
            license = mLicenses.get(row - 1);
        }
        return license;
    }

}
