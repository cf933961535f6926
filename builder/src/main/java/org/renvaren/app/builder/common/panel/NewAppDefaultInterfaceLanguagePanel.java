/*
 * Wizard page that wraps a DefaultInterfaceLanguagePanel, where the user chooses the new app's
 * default interface language. update() passes the app definition to the inner panel. On Next, the
 * language now held in the app's translation mappings is looked up among its interface languages,
 * and its writing system is enabled.
 */
package org.renvaren.app.builder.common.panel;

import java.awt.BorderLayout;

import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.InterfaceLanguages;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;

/**
 * This class defines the contents of the Specify Default Interface Language page on the New App dialog.
 */
public class NewAppDefaultInterfaceLanguagePanel extends BaseWizardPage
{
    private final DefaultInterfaceLanguagePanel mDefaultPanel;

    public NewAppDefaultInterfaceLanguagePanel(Settings settings, AppDefinition app)
    {
        super(settings);
        setAppDefinition(app);
        setLayout(new BorderLayout());

        // Create the UI elements.
        mDefaultPanel = new DefaultInterfaceLanguagePanel(getSettings(), null);
        // Top and left margins of 6 dialog units, converted to pixels; no right or bottom margin.
        mDefaultPanel.setBorder(new EmptyBorder(dialogUnitYToPixels(6), dialogUnitXToPixels(6), 0, 0));
        add(mDefaultPanel, BorderLayout.CENTER);
    }

    @Override
    public String getPageTitle()
    {
        return getString("App_New_App_Default_Interface_Language_Page_Title");
    }

    @Override
    public String getPageSubtitle()
    {
        return getString("App_New_App_Default_Interface_Language_Page_Subtitle");
    }

    @Override
    public void update()
    {
        if (getAppDefinition() != null)
        {
            mDefaultPanel.update(getAppDefinition());
        }
    }

    @Override
    protected boolean onNextButtonClick()
    {
        // make sure the writing system is enabled
        String defaultLang = getMappings().getLanguage();
        WritingSystem ws = getInterfaceLanguages().getWritingSystem(defaultLang);
        // A language with no matching writing system is skipped, and Next is still allowed.
        if (ws != null)
        {
            ws.setEnabled(true);
        }
        return true;
    }

    private TranslationMappings getMappings()
    {
        return getAppConfig().getTranslationMappings();
    }

    private InterfaceLanguages getInterfaceLanguages()
    {
        return getAppConfig().getInterfaceLanguages();
    }
}
