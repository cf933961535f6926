/*
 * Builds a wizard page that shows font-handling help text, a link, an optional picture and one
 * checkbox, and stores the checkbox state as the GeckoView flag in the app's font-handling config.
 * Each click on the checkbox writes straight through save(), and update() copies the stored flag
 * back into the checkbox while mPauseListeners is set.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.dialog.BaseWizardPage;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.font.FontHandling;

public class NewAppFontHandlingPanel extends BaseWizardPage {
    private final JCheckBox chkUseGeckoView;
    /**
     * True only while update() runs. save() writes nothing while it is set.
     */
    private boolean mPauseListeners = false;

    public NewAppFontHandlingPanel(Settings settings, AppDefinition app) {
        super(settings);
        setAppDefinition(app);

        // New App Font Handling Layout
        FormLayout layout = new FormLayout(
                "12dlu, 6dlu, 70dlu, 50dlu:grow, 6dlu, 48dlu, 20dlu",               // add columns
                "20dlu, pref, 6dlu, 12dlu, pref, 4dlu, 15dlu"          // add rows
        );
        setLayout(layout);

        // Saving on every click keeps the config equal to the checkbox, with no separate apply
        // step.
        ActionListener actionListener = e -> save();

        JLabel lbl = buildMultiLineLabel(getString("Fonts_Font_Handling_Info"));
        // FormLayout string constraints read "column, row, column span, row span", so this label
        // starts at column 2, row 2 and spans 5 columns.
        add(lbl, "2, 2, 5, 1");

        lbl = buildBoldLabel(getString("Fonts_GeckoView"));
        add(lbl, "2, 4, 3, 1");

        LinkLabel lblLink = new LinkLabel(String.format(getString("Fonts_GeckoView_Info"), 150));
        lblLink.setListener((link) -> FileUtils.viewWebsite("https://mozilla.github.io/geckoview/"));
        add(lblLink, "2, 5, 3, 1");

        JLabel picGeckoView = buildGeckoViewImage();
        // buildGeckoViewImage may return null, and then no picture is added. Otherwise it sits in
        // column 6 and spans rows 5 to 7, beside the link and the checkbox.
        if (picGeckoView != null) {
            add(picGeckoView, "6, 5, 1, 3");
        }

        chkUseGeckoView = new JCheckBox(getString("Fonts_Use_GeckoView"));
        chkUseGeckoView.addActionListener(actionListener);
        add(chkUseGeckoView, "3, 7, 5, 1");
    }

    @Override
    public String getPageTitle() {
        return getString("Fonts_Font_Handling");
    }

    @Override
    public String getPageSubtitle() {
        return getString("App_New_App_Font_Handling_Page_Subtitle");
    }

    @Override
    public void save() {
        if (!mPauseListeners) {
            FontHandling fontHandling = getAppConfig().getFonts().getFontHandling();
            // Changes the FontHandling object reached through getAppConfig() in place.
            fontHandling.setGeckoViewUsed(chkUseGeckoView.isSelected());
        }
    }

    @Override
    public void update() {
        // With no app definition there is no config to read, so the checkbox is left unchanged.
        if (getAppDefinition() != null) {
            mPauseListeners = true;

            FontHandling fontHandling = getAppConfig().getFonts().getFontHandling();
            chkUseGeckoView.setSelected(fontHandling.isGeckoViewUsed());

            mPauseListeners = false;
        }
    }

}
