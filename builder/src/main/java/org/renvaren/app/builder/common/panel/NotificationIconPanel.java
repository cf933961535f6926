/*
 * Builds a panel for an app's notification icons: help text with a website link, a generate
 * button, an add button and an image table tied to the "notification" collection. update() loads
 * that collection into the table and enables generation only when an adaptive icon is defined. A
 * successful generation calls update() again so the new images appear. update() and the generate
 * action use getAppDefinition() without a null check, so an app definition must be set before
 * either runs.
 */
package org.renvaren.app.builder.common.panel;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.renvaren.app.builder.common.components.LinkLabel;
import org.renvaren.app.builder.common.images.IconGenerator;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.table.ImageTablePane;
import org.renvaren.app.lib.common.config.ImageCollections;

public class NotificationIconPanel extends BasePanel {
    private ImageTablePane mNotificationIconTable;
    private JButton mGenerateFromAdaptiveIconButton;
    /**
     * Website opened by the third info line's link.
     */
    private static final String URL_ASSET_STUDIO_NOTIFICATION_ICON_GENERATOR = "http://romannurik.github.io/AndroidAssetStudio/icons-notification";

    public NotificationIconPanel(Settings settings) {
        super(settings);

        buildPanel();
    }

    private void buildPanel() {
        setLayout(new BorderLayout());

        JPanel topPanel = new JPanel(new BorderLayout());

        JPanel infoPanel = new JPanel();
        FormLayout layout = new FormLayout(
                "6dlu, 100dlu:grow, 12dlu",            // columns
                "12dlu, 12dlu, 0dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref"      // rows
        );
        infoPanel.setLayout(layout);
        String strId = "Images_Android_Notification_Icon_Title";
        JLabel lbl = buildBoldLabel(getString(strId));
        infoPanel.add(lbl, "2, 2, 1, 1");
        strId = "Images_Android_Notification_Icon_Info_1";
        lbl = buildMultiLineLabel(getString(strId));
        infoPanel.add(lbl, "2, 4, 1, 1");
        strId = "Images_Android_Notification_Icon_Info_2";
        lbl = buildMultiLineLabel(getString(strId));
        infoPanel.add(lbl, "2, 6, 1, 1");
        strId = "Images_Android_Notification_Icon_Info_3";
        LinkLabel lblInfo3 = new LinkLabel(getString(strId));
        infoPanel.add(lblInfo3, "2, 8, 1, 1");
        lblInfo3.setWebsiteLink(URL_ASSET_STUDIO_NOTIFICATION_ICON_GENERATOR);
        topPanel.add(infoPanel, BorderLayout.CENTER);

        JPanel buttonsPanel = buildButtonPanel();
        mGenerateFromAdaptiveIconButton = new JButton();
        mGenerateFromAdaptiveIconButton.setText(getString("Images_Generate_From_Adaptive_Icon_Button"));
        // Starts disabled. Only update() enables it, and only when the app's adaptive icon is
        // defined.
        mGenerateFromAdaptiveIconButton.setEnabled(false);
        mGenerateFromAdaptiveIconButton.addActionListener(e -> generateNotificationIconsFromAdaptiveIcon());
        buttonsPanel.add(mGenerateFromAdaptiveIconButton);
        JButton btnAdd = new JButton();
        btnAdd.setText(getString("Images_Add_Icon_Images"));
        // The lambda reads the table field at click time, so it works even though the table is
        // created further down.
        btnAdd.addActionListener((e) -> mNotificationIconTable.addImages());
        buttonsPanel.add(btnAdd);

        topPanel.add(buttonsPanel, BorderLayout.SOUTH);

        add(topPanel, BorderLayout.PAGE_START);

        // Uses the same "notification" collection name that update() reads from the image
        // collections.
        mNotificationIconTable = new ImageTablePane(getSettings(), "notification");
        add(mNotificationIconTable, BorderLayout.CENTER);
    }

    private void generateNotificationIconsFromAdaptiveIcon() {
        IconGenerator generator = new IconGenerator(getAppDefinition());
        boolean success = generator.generateNotificationIcons(getAppDefinition().getAppConfig().getAdaptiveIcon());
        // After a failed generation nothing is refreshed, so the table keeps its old content.
        if (success) {
            update();
        }
    }

    @Override
    public void update() {
        ImageCollections imgCollections = getAppDefinition().getAppConfig().getImageCollections();
        // Images and app definition are set before updateTable(), which rebuilds the table from
        // them.
        mNotificationIconTable.setImages(imgCollections.getImages("notification"));
        mNotificationIconTable.setAppDefinition(getAppDefinition());
        mNotificationIconTable.updateTable();

        // Re-checked on every update(), so the button follows changes to the adaptive icon.
        mGenerateFromAdaptiveIconButton.setEnabled(getAppDefinition().getAppConfig().getAdaptiveIcon().isDefined());
    }

}
