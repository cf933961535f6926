/*
 * Shared base for the publishing panels, with three helpers: find the store listing for the
 * current language, open an image file in a viewer dialog, and show a colored character count for
 * a text field.
 */
package org.renvaren.app.builder.common.publish;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.UIManager;

import org.renvaren.app.builder.common.dialog.ImageViewerDialog;
import org.renvaren.app.builder.common.panel.BasePanel;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.StoreListing;

public class PublishBasePanel extends BasePanel {

    public PublishBasePanel(Settings settings) {
        super(settings);
    }

    /**
     * Get the selected storelisting.
     *
     * @return The selected storelisting.
     */
    protected StoreListing getStoreListing() {
        if (!hasAppDefinition()) {
            return null;
        }
        AppDefinition app = getAppDefinition();
        String lang = app.getPublishing().getCurrentStoreListingLanguage();
        // When the app has no current store-listing language, the default language from settings
        // is used for the lookup instead.
        if (lang == null) {
            lang = getSettings().getDefaultStoreListingLanguage();
        }
        return hasAppDefinition() ? app.getPublishing().getStoreListings().getForLanguage(lang) : null;
    }

    protected void viewImageInViewer(String imageFilename) {
        // A missing file opens no dialog and produces no message.
        if (FileUtils.fileExists(imageFilename)) {
            ImageViewerDialog dlg = new ImageViewerDialog(getRootWindow(), getAppDefinition(), imageFilename, getSettings());
            dlg.setVisible(true);
        }
    }

    protected void updateCharCountLabel(JLabel label, String title, int maxLength) {
        // The normal color comes from the look and feel, so counts within the limit look like any
        // other label. Example: 100 of 100 shows normally, while 101 of 100 turns red.
        final Color goodColor = UIManager.getColor("Label.foreground");
        final Color badColor = Color.RED;
        int count = title.length();
        String txt = String.format(getString("Publish_X_Of_N_Characters"), count, maxLength);
        label.setText(txt);
        label.setForeground(count <= maxLength ? goodColor : badColor);
    }
}
