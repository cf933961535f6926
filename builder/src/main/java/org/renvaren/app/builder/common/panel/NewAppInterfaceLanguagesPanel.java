/*
 * Builds a wizard page with help text at the top and an InterfaceLanguagesTablePane filling the
 * rest. The page has no save() of its own. update() hands the current app definition to the table
 * and asks it to rebuild, so the table reflects the app only after update() runs.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.InterfaceLanguagesTablePane;
import org.renvaren.app.builder.common.utils.SwingUtils;
import org.renvaren.app.lib.common.AppDefinition;

public class NewAppInterfaceLanguagesPanel extends BaseWizardPage {
    private final InterfaceLanguagesTablePane mTablePane;
    private boolean mPauseListeners = false;

    public NewAppInterfaceLanguagesPanel(Settings settings, AppDefinition app) {
        super(settings);
        setAppDefinition(app);
        this.setLayout(new BorderLayout());

        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout(
                "12dlu, 6dlu, 50dlu:grow, 6dlu, 60dlu, 20dlu",
                "12dlu, pref, 3dlu"
        );
        infoPanel.setLayout(layout);
        JLabel lbl = buildMultiLineLabel(getString("App_New_App_Interface_Languages_Info"));
        infoPanel.add(lbl, "2, 2, 4, 1");

        this.add(infoPanel, BorderLayout.NORTH);

        // The app definition is given to the table in update(), not here, so the table shows the
        // current app only after the first update().
        mTablePane = new InterfaceLanguagesTablePane(getSettings(), null, false);
        // Padding is given in dialog units and converted to pixels, so it scales with the font.
        // The 12 dlu left edge lines the table up with the info panel's first column.
        mTablePane.setBorder(SwingUtils.createLineBorderWithPadding(dialogUnitYToPixels(6), dialogUnitXToPixels(12), dialogUnitYToPixels(3), dialogUnitXToPixels(6), Color.LIGHT_GRAY));
        this.add(mTablePane, BorderLayout.CENTER);
    }

    @Override
    public String getPageTitle() {
        return getString("App_New_App_Interface_Languages_Page_Title");
    }

    @Override
    public String getPageSubtitle() {
        return getString("App_New_App_Interface_Languages_Page_Subtitle");
    }

    @Override
    public void update() {
        // Without an app definition there is nothing to load, and the table is left as it was.
        if (getAppDefinition() != null) {
            mPauseListeners = true;
            mTablePane.setAppDefinition(getAppDefinition());
            mTablePane.updateTable();
            mPauseListeners = false;
        }
    }
}
