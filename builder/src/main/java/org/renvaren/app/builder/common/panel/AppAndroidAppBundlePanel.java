/*
 * Swing panel for the Android App Bundle build: it shows the target bundle filename, holds a build
 * button whose action is attached from outside, and has a checkbox that switches media asset packs
 * on or off for the current app definition. update() copies the app's state into the controls with
 * mPauseListeners set, so saveAppInfo() writes nothing while the panel is being filled. A user
 * click on the checkbox then writes the flag and marks the app modified only when the value
 * actually differs.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;

public class AppAndroidAppBundlePanel extends BasePanel {
    private final JLabel lblAppBundleFilename;
    private final JButton btnBuildAppBundle;
    private final JTextComponent lblAssetPacksInfo;
    private final JCheckBox chkAssetPacks;
    /**
     * True only inside update(); while it is set, saveAppInfo() returns without touching the app
     * definition.
     */
    private boolean mPauseListeners = false;

    public AppAndroidAppBundlePanel(Settings settings) {
        super(settings);
        FormLayout layout = new FormLayout(
                "6dlu, 12dlu, pref, 6dlu, pref, 12dlu, pref, 10dlu:grow, 12dlu",
                "12dlu, 12dlu, 1dlu, pref, 5dlu, pref, 14dlu, 12dlu, 1dlu, pref, 5dlu, 15dlu");
        setLayout(layout);

        ActionListener actionListener = e -> saveAppInfo();
        JLabel lbl;
        JTextComponent lblInfo;

        lbl = buildBoldLabel(getString("App_Bundle_Title"));
        this.add(lbl, "2, 2, 6, 1");
        lblInfo = buildTextAreaLabel(getString("App_Bundle_Info"));
        this.add(lblInfo, "2, 4, 7, 1");

        lbl = buildLabel(getString("Apk_Filename"));
        this.add(lbl, "3, 6, 1, 1");
        lblAppBundleFilename = buildBoldLabel("");
        this.add(lblAppBundleFilename, "5, 6, 1, 1");

        btnBuildAppBundle = new JButton(getString("Menu_Build_Android_App_Bundle"));
        // Stays disabled until setBuildAppBundleAction installs an action, because Swing's
        // setAction takes the enabled state from that action.
        btnBuildAppBundle.setEnabled(false);
        this.add(btnBuildAppBundle, "7, 6, 1, 1");

        // Asset pack info
        lbl = buildBoldLabel(getString("App_Bundle_Asset_Packs_Title"));
        this.add(lbl, "2, 8, 6, 1");
        lblAssetPacksInfo = buildTextAreaLabel("");
        this.add(lblAssetPacksInfo, "2, 10, 7, 1");
        chkAssetPacks = new JCheckBox(getString("App_Bundle_Media_Asset_Packs"), true);
        this.add(chkAssetPacks, "3, 12, 6, 1");

        // Add listeners
        chkAssetPacks.addActionListener(actionListener);
    }

    /**
     * setAction replaces the button caption with the action's name, so the localized caption is
     * saved first and restored afterwards.
     */
    public void setBuildAppBundleAction(Action action) {
        String text = btnBuildAppBundle.getText();
        btnBuildAppBundle.setAction(action);
        btnBuildAppBundle.setText(text);
    }

    private void saveAppInfo() {
        AppDefinition app = getAppDefinition();
        if (app != null && !mPauseListeners) {
            // save asset pack info
            boolean assetPacks = chkAssetPacks.isSelected();
            // An unchanged value never marks the app as modified, so re-selecting the stored state
            // leaves it clean.
            if (assetPacks != app.isAssetPacksEnabled()) {
                app.setAssetPacksEnabled(assetPacks);
                app.setModified(true);
            }
        }
    }

    @Override
    public void update() {
        AppDefinition app = getAppDefinition();
        if (app != null) {
            mPauseListeners = true;
            lblAppBundleFilename.setText(app.getTargetAndroidAppBundleFilename());
            chkAssetPacks.setSelected(app.isAssetPacksEnabled());
            updateAssetPacksInfo(app);
            mPauseListeners = false;
        }
    }

    private void updateAssetPacksInfo(AppDefinition app) {
        String info = getString("App_Bundle_Asset_Packs_Info");
        // When GeckoView is used for font handling, a second message is appended after a space,
        // formatted with the value 150.
        if (app.getAppConfig().getFonts().getFontHandling().isGeckoViewUsed()) {
            info += " " + getStringFormat("App_Bundle_Asset_Packs_GeckoView_Info", 150);
        }
        lblAssetPacksInfo.setText(info);
    }

}
