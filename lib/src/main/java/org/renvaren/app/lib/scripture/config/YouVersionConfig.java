/*
 * Holds an app key in plain and encrypted form, plus a feature map whose FEATURE_ADD_BIBLES_IN_APP
 * entry is what isAddBiblesInAppEnabled reports.
 */
package org.renvaren.app.lib.scripture.config;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.utils.StringUtils;

public class YouVersionConfig {

    private String mAppKey = "";
    private String mAppKeyEncrypted = "";
    private final Features mFeatures = new Features();

    /*----------------------------------------------------------------------------------------------
     Constants
    ----------------------------------------------------------------------------------------------*/


    public static final String FEATURE_ADD_BIBLES_IN_APP = "add-bibles-in-app";

    /*----------------------------------------------------------------------------------------------
     Public Methods
    ----------------------------------------------------------------------------------------------*/

    public String getAppKey() {
        return mAppKey;
    }

    public String getAppKeyEncrypted() {
        return mAppKeyEncrypted;
    }

    public boolean hasAppKey() {
        // Only the plain key is checked; a set encrypted key on its own still gives false.
        return StringUtils.isNotBlank(getAppKey());
    }

    public void setAppKey(String s) {
        // Null becomes an empty string, so getAppKey never returns null and isNotBlank always has
        // a string to test.
        mAppKey = s != null ? s : "";
    }

    public void setAppKeyEncrypted(String s) {
        mAppKeyEncrypted = s != null ? s : "";
    }

    public boolean isAddBiblesInAppEnabled() {
        // Reads the flag from mFeatures, which callers fill through getFeatures(); nothing in this
        // class sets it.
        return mFeatures.hasFeature(FEATURE_ADD_BIBLES_IN_APP);
    }

    public Features getFeatures() {
        return mFeatures;
    }
}
