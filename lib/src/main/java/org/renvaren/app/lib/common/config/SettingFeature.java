/*
 * A mutable record for one settings feature: its name, string ids for its title and description,
 * an enabled flag that starts false and a can-disable flag that starts true. SettingFeatures
 * builds these records and keeps them in order.
 */
package org.renvaren.app.lib.common.config;

public class SettingFeature {

    private String mFeatureName;
    private String mNameStringId;
    private String mDescriptionStringId;
    private boolean mEnabled;
    private boolean mCanDisable = true;

    public String getFeatureName() { return mFeatureName; }

    public void setFeatureName(String featureName) { mFeatureName = featureName; }

    public String getNameStringId() { return mNameStringId; }

    public void setNameStringId(String id) { mNameStringId = id; }

    public String getDescriptionStringId() { return mDescriptionStringId; }

    public void setDescriptionStringId(String id) { mDescriptionStringId = id; }

    public boolean isEnabled() { return mEnabled; }

    public void setEnabled(boolean enabled) { mEnabled = enabled; }

    public boolean canDisable() { return mCanDisable; }

    public void setCanDisable(boolean value) { mCanDisable = value; }
}
