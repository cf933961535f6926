package org.renvaren.app.builder.common.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * A combobox for choosing an Illustration.
 */
public class IllustrationComboBox extends JComboBox<String> {
    private AppDefinition mApp;

    /**
     * Constructor
     */
    public IllustrationComboBox() {
        updateItems();
    }

    /**
     * Sets the app definition for the combobox.
     * @param app the app definition
     */
    public void setAppDefinition(AppDefinition app) {
        mApp = app;
        updateItems();
    }

    /**
     * One item per illustration, in order, so a combo index is also an Images index.
     */
    private void updateItems() {
        this.removeAllItems();
        if (mApp != null) {
            Images images = getIllustrations();
            for (Image image : images) {
                String itemName = image.getFilename();
                this.addItem(itemName);
            }
        }
    }

    /**
     * Sets the selected image. If the file name is blank, set the selection to the first entry.
     * @param filename the file name
     */
    public void setSelectedImageFilename(String filename) {
        Images images = StringUtils.isNotBlank(filename) ? getIllustrations() : null;
        // With a non-blank filename, the app definition must already be set, because
        // getIllustrations dereferences mApp.
        if ((images != null) && StringUtils.isNotBlank(filename)) {
            Image image = images.getImageFromFilename(filename);
            int index = images.indexOf(image);
            this.setSelectedIndex(index);
        } else if (this.getItemCount() > 0) {
            this.setSelectedIndex(0);
        }
    }

    /**
     * Gets the selected image filename.
     * @return the selected filename
     */
    public String getSelectedImageFilename() {
        int index = this.getSelectedIndex();
        String result;
        if (index < 0) {
            result = "";
        } else {
            Images images = getIllustrations();
            // Relies on the combo holding exactly one item per illustration, in order.
            Image image = images.get(index);
            result = image.getFilename();
        }
        return result;
    }

    private Images getIllustrations() {
        return mApp.getAppConfig().getIllustrations();
    }
}
