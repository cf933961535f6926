/*
 * Holds one drop-down list choice as a stored value plus translated display names;
 * getValueOrDisplayName falls back to the first display name when the value is blank.
 */
package org.renvaren.app.lib.common.users;

import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;

public class UserDetailListItem {

    private String mValue;
    private Translations mDisplayName;

    public UserDetailListItem(String value, String displayName) {
        mValue = value;
        mDisplayName = new Translations();

        // A blank display name leaves the translations empty instead of storing a DEFAULT entry
        // with no text, so a later getFirstText does not find an empty name.
        if (StringUtils.isNotBlank(displayName))
            mDisplayName.addOrModify(Translations.DEFAULT, displayName);
    }

    public String getValue() {
        return mValue;
    }

    public boolean hasValue() {
        return StringUtils.isNotBlank(mValue);
    }

    public void setValue(String value) {
        mValue = value;
    }

    public Translations getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String name) {
        mDisplayName.addOrModify(Translations.DEFAULT, name);
    }

    /** The value stored for the item: its value, or its first display name if it has none. */
    public String getValueOrDisplayName() {
        return hasValue() ? mValue : mDisplayName.getFirstText();
    }
}
