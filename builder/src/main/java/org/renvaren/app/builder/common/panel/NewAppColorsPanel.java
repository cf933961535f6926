/*
 * Page where the user picks a color scheme from a table; the choice is applied to the app being
 * created. update() loads the app into the table while mPauseListeners is set. save(), run on
 * Next, writes the selected scheme name to the app config and replaces its color definitions
 * through addDefaultColors. A blank selection leaves the config untouched.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.ColorSchemesTablePane;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This class defines the contents of the Select Colors page on the New App dialog.
 */
public class NewAppColorsPanel extends BaseWizardPage
{
    /**
     * Set while update() repopulates the table, so any save() call in that window is ignored.
     */
    private boolean mPauseListeners = false;
    private ColorSchemesTablePane mTable;

    public NewAppColorsPanel(Settings settings, AppDefinition app)
    {
        super(settings);
        setAppDefinition(app);
        FormLayout layout = new FormLayout(
            "12dlu, 50dlu:grow, 20dlu",
            "12dlu, pref, 6dlu, 15dlu, 50dlu:grow, 6dlu");
        setLayout(layout);

        // Create the UI elements.
        JLabel lblInfo = buildMultiLineLabel(getString("App_New_App_Colors_Page_Info"));
        add(lblInfo, "2, 2, 1, 1");
        mTable = new ColorSchemesTablePane(settings);
        add(mTable, "2, 4, 1, 2");
    }

    @Override
    public String getPageTitle()
    {
        return getString("App_New_App_Colors_Page_Title");
    }

    @Override
    public String getPageSubtitle()
    {
        return getString("App_New_App_Colors_Page_Subtitle");
    }

    @Override
    public void save()
    {
        if(!mPauseListeners)
        {
            String colorScheme = mTable.getSelectedColorScheme();
            if (StringUtils.isNotBlank(colorScheme))
            {
                getAppDefinition().getAppConfig().setColorScheme(colorScheme);
                // Remove existing color settings from the new app and populate it with settings from the new theme
                getAppDefinition().getAppConfig().getColorDefs().clear();
                getAppDefinition().addDefaultColors();
            }
        }
    }

    @Override
    public void update()
    {
        if (getAppDefinition() != null)
        {
            mPauseListeners = true;
            mTable.setAppDefinition(getAppDefinition());
            mTable.updateTable();
            mPauseListeners = false;
        }
    }

    @Override
    public boolean onNextButtonClick()
    {
        save();
        // Next is always allowed, even when no scheme is selected.
        return true;
    }
}
