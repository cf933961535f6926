/*
 * Lists three install locations by localized name, in the order prefer-external, auto,
 * internal-only. It converts between the selected text and an AppInstallLocation by comparing
 * against getDisplayName case-insensitively, since the model stores only strings.
 */
package org.renvaren.app.builder.common.components;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.config.AppInstallLocation;
import org.renvaren.app.lib.common.utils.StringManager;

public class AppInstallLocationComboBox extends JComboBox<String> {
    public AppInstallLocationComboBox() {
        addItem(getDisplayName(AppInstallLocation.PREFER_EXTERNAL));
        addItem(getDisplayName(AppInstallLocation.AUTO));
        addItem(getDisplayName(AppInstallLocation.INTERNAL_ONLY));
    }

    /**
     * Looks up the localized label through StringManager. Any location without a case yields an
     * empty string, which matches no item.
     */
    private String getDisplayName(AppInstallLocation loc) {
        String result = "";
        switch (loc) {
            case AUTO:
                result = getString("App_Install_Location_Auto");
                break;
            case INTERNAL_ONLY:
                result = getString("App_Install_Location_Internal_Only");
                break;
            case PREFER_EXTERNAL:
                result = getString("App_Install_Location_Prefer_External");
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * When no item's text matches, the selection is left unchanged.
     */
    public void setSelectedInstallLocation(AppInstallLocation loc) {
        for (int i = 0; i < getItemCount(); i++) {
            String name = getItemAt(i);
            if (name.equalsIgnoreCase(getDisplayName(loc))) {
                setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Returns the first location whose label matches the selected text, falling back to
     * PREFER_EXTERNAL when none does.
     */
    public AppInstallLocation getSelectedInstallLocation() {
        AppInstallLocation result = AppInstallLocation.PREFER_EXTERNAL;
        String item = (String)getSelectedItem();
        for (AppInstallLocation loc : AppInstallLocation.values()) {
            if (item.equalsIgnoreCase(getDisplayName(loc))) {
                result = loc;
                break;
            }
        }
        return result;
    }

    /**
     * Shared lookup so that the constructor and both converters produce identical labels.
     */
    private String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }
}
