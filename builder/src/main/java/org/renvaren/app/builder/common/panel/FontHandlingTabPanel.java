/*
 * Shows font-handling information and one checkbox that stores whether GeckoView is used in the
 * app configuration's font-handling settings. update copies the stored value into the checkbox
 * with mPauseListeners set, so the change made from code is not written back. A user click goes
 * through the action listener to save, which writes the checkbox state back. Any link in the link
 * label opens the GeckoView website.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.font.FontHandling;
import org.renvaren.app.lib.common.utils.StringUtils;

public class FontHandlingTabPanel extends BasePanel {

    private final JCheckBox chkUseGeckoView;

    /**
     * Set during update, so save ignores the action events caused by setting the checkbox from
     * code.
     */
    private boolean mPauseListeners = false;

    public FontHandlingTabPanel(Settings settings) {
        super(settings);

        // Column 7 is reserved for the optional GeckoView picture, with column 8 as its right
        // gutter; column 5 absorbs extra width.
        FormLayout layout = new FormLayout(
                "6dlu, " + // 1 left gap
                        "12dlu, " + // 2 info and heading start
                        "120dlu, " + // 3 checkbox start
                        "10dlu, " + // 4 content gap
                        "10dlu:grow, " + // 5 content horizontal growth
                        "6dlu, " + // 6 right edge gap
                        "48dlu, " + // 7 picture width
                        "20dlu", // 8 picture area right gutter
                "12dlu, " + // 1 top gap
                        "pref, " + // 2 info text
                        "6dlu, " + // 3 gap
                        "12dlu, " + // 4 GeckoView heading
                        "1dlu, " + // 5 gap
                        "pref, " + // 6 GeckoView text
                        "4dlu, " + // 7 gap
                        "15dlu"); // 8 checkbox

        setLayout(layout);

        ActionListener actionListener = e -> save();

        JLabel lbl1 = buildMultiLineLabel(getString("Fonts_Font_Handling_Info"));
        // The info text spans columns 2 through 7, running across the picture column.
        add(lbl1, "2, 2, 6, 1");

        JLabel lbl3 = buildBoldLabel(getString("Fonts_GeckoView"));
        add(lbl3, "2, 4, 3, 1");

        LinkLabel lblLink = new LinkLabel(
                StringUtils.format(getString("Fonts_GeckoView_Info"), Integer.valueOf(150)));
        // Every link in this label opens the same GeckoView site, whichever link was clicked.
        lblLink.setListener(link -> FileUtils.viewWebsite("https://mozilla.github.io/geckoview/"));
        add(lblLink, "2, 6, 4, 1");

        JLabel picGeckoView = buildGeckoViewImage();
        // The picture is optional; when buildGeckoViewImage returns null, column 7 stays empty.
        // When present, it spans rows 6 to 8, beside the text and the checkbox.
        if (picGeckoView != null)
            add(picGeckoView, "7, 6, 1, 3");

        chkUseGeckoView = new JCheckBox(getString("Fonts_Use_GeckoView"));
        chkUseGeckoView.addActionListener(actionListener);
        // The checkbox starts at column 3, indented from the heading in column 2.
        add(chkUseGeckoView, "3, 8, 5, 1");
    }

    protected void save() {
        // Writes nothing while no app definition is loaded or while update is copying values in.
        if (getAppDefinition() != null && !mPauseListeners) {
            FontHandling fontHandling = getAppConfig().getFonts().getFontHandling();
            if (chkUseGeckoView != null)
                fontHandling.setGeckoViewUsed(chkUseGeckoView.isSelected());
            else
                fontHandling.setGeckoViewUsed(false);
            enableOrDisableControls();
        }
    }

    @Override
    public void update() {
        // Set before touching the checkbox and cleared at the end, so the new selection is not
        // saved straight back.
        mPauseListeners = true;

        FontHandling fontHandling = getAppConfig().getFonts().getFontHandling();
        if (chkUseGeckoView != null)
            chkUseGeckoView.setSelected(fontHandling.isGeckoViewUsed());

        enableOrDisableControls();

        mPauseListeners = false;
    }

    private void enableOrDisableControls() {
        // nothing to enable or disable
    }

    private void viewSupportWebsite(String link) {
        FileUtils.viewWebsite(getSettings().getWebsiteUrl() + "/support");
    }

}
