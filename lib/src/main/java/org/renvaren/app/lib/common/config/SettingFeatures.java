/*
 * An ordered list of SettingFeature entries, with helpers that build an entry from its name and
 * string ids and that move an entry to a new position.
 */
package org.renvaren.app.lib.common.config;

import java.util.ArrayList;

public class SettingFeatures extends ArrayList<SettingFeature>
{

    public SettingFeatures() {
    }

    public void add(String featureName, String nameStringId, String descStringId) {
        add(featureName, nameStringId, descStringId, true);
    }

    public void add(String featureName, String nameStringId, String descStringId, boolean canDisable) {
        SettingFeature sf = new SettingFeature();
        sf.setFeatureName(featureName);
        sf.setNameStringId(nameStringId);
        sf.setDescriptionStringId(descStringId);
        sf.setCanDisable(canDisable);
        add(sf);
    }

    /**
     * The entry lands before the item originally at index to. Removing first shifts later items
     * down, so to is reduced when moving forward: in [A,B,C,D,E], moving 1 to 4 gives [A,C,D,B,E].
     */
    public void reorder(int from, int to) {
        SettingFeature sf = remove(from);
        if (from < to) to--;
        add(to, sf);
    }

}
