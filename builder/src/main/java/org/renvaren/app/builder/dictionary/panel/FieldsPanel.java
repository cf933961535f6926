/*
 * Shows one "Field configuration" tab holding an explanatory label above a FieldConfigTablePane.
 * The table is created once in the constructor with whatever getLexicon returns at that point;
 * update later refreshes it with the current lexicon whenever an app definition is present, and
 * for a LIFT lexicon first calls ensureLexiconLoaded before updateTable reads it.
 */
package org.renvaren.app.builder.dictionary.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.dictionary.LexiconSourceManager;
import org.renvaren.app.builder.dictionary.settings.DabSettings;
import org.renvaren.app.builder.dictionary.table.FieldConfigTablePane;

public class FieldsPanel extends BaseDabPanel {
    private FieldConfigTablePane mFieldsTable;

    public FieldsPanel(DabSettings settings) {
        super(settings);
        setLayout(new BorderLayout());

        JPanel pnlFields = buildFieldsPanel();
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setBorder(new EmptyBorder(3, 0, 0, 0));
        tabbedPane.addTab(getString("Field_Configuration"), pnlFields);
        add(tabbedPane, BorderLayout.CENTER);
    }

    private JPanel buildFieldsPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        JPanel topPanel = new JPanel(new BorderLayout());
        JPanel infoPanel = new JPanel();
        // The 6dlu and 12dlu columns are side margins and the rows give a 12dlu top gap, the
        // label's preferred height and a 3dlu gap; the constraint "2, 2, 3, 1" puts the label at
        // column 2, row 2, spanning three columns and one row.
        FormLayout layout = new FormLayout("6dlu, 60dlu, 70dlu, 10dlu:grow, 12dlu",
                "12dlu, pref, 3dlu");
        infoPanel.setLayout(layout);
        JLabel lblInfo = buildMultiLineLabel(getString("Field_Config_Info"));
        infoPanel.add(lblInfo, "2, 2, 3, 1");

        topPanel.add(infoPanel, BorderLayout.CENTER);
        panel.add(topPanel, BorderLayout.NORTH);
        mFieldsTable = new FieldConfigTablePane(getLexicon(), getSettings());
        panel.add(mFieldsTable, BorderLayout.CENTER);

        return panel;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.renvaren.app.builder.dictionary.panel.BaseDabPanel#update()
     */
    @Override
    public void update() {
        if (getAppDefinition() != null) {
            if (getLexicon().isLift()) {
                LexiconSourceManager.ensureLexiconLoaded(getLexicon());
            }
            mFieldsTable.updateTable(getLexicon());
        }
    }
}
