/*
 * Shows colour scheme names, localized where a translation exists. The given list is kept so that
 * a combo index maps back to the raw scheme name.
 */
package org.renvaren.app.builder.common.components;

import java.util.List;

import javax.swing.JComboBox;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class ColorSchemeComboBox extends JComboBox<String> {
    private final List<String> mColorSchemes;

    public ColorSchemeComboBox(List<String> colorSchemes) {
        mColorSchemes = colorSchemes;
        for (String colorScheme : colorSchemes) {
            String displayName = getDisplayName(colorScheme);
            addItem(displayName);
        }
    }

    /**
     * Spaces become underscores in the key, so "Dark Blue" looks up "Color_Scheme_Dark_Blue". A
     * result that still starts with the key prefix is taken as having no translation, and the raw
     * name is shown instead.
     */
    private String getDisplayName(String colorScheme) {
        String str = getString("Color_Scheme_" + colorScheme.replaceAll(" ", "_"));
        if (str.startsWith("Color_Scheme_"))
            str = colorScheme;
        return str;
    }

    private String getString(String id) {
        return StringManager.INSTANCE.getString(id);
    }

    /**
     * A blank name selects the first item. Otherwise a name with no matching item leaves the
     * selection unchanged.
     */
    public void setSelectedColorScheme(String colorScheme) {
        if  (StringUtils.isNotBlank(colorScheme)) {
            for (int i = 0; i < getItemCount(); i++) {
                String name = getItemAt(i);
                if (name.equalsIgnoreCase(getDisplayName(colorScheme))) {
                    setSelectedIndex(i);
                    break;
                }
            }
        } else {
            setSelectedIndex(0);
        }
    }

    /**
     * Returns the raw scheme name at the selected position rather than the displayed label.
     */
    public String getSelectedColorScheme() {
        int index = getSelectedIndex();
        return mColorSchemes.get(index);
    }
}
