/*
 * Extends the shared data-safety answers with the ones that apply when a dictionary app lets users
 * propose words or comment on entries. The base class fills its answers first. The contribution
 * path then marks personal data as collected and sets each collected data type with the same usage
 * answers. Responses are keyed by a question id and a response id, and the per-type usage
 * questions use ids prefixed with that type's response id.
 */
package org.renvaren.app.builder.dictionary;

import org.renvaren.app.builder.common.publish.DataSafetyItems;
import org.renvaren.app.builder.common.publish.DataSafetyManager;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.Features;

public class DabDataSafetyManager extends DataSafetyManager {

    public DabDataSafetyManager(Settings settings) {
        super(settings);
    }

    @Override
    public void buildDataSafetyForApp(AppDefinition app) {
        super.buildDataSafetyForApp(app);
        Features features = app.getAppConfig().getFeatures();
        if (features.hasFeature("propose-word") || features.hasFeature("comment-entry")) {
            addDataSafetyForContributions(features);
        }
    }

    private void addDataSafetyForContributions(Features features) {
        DataSafetyItems dsItems = getDataSafetyItems();
        dsItems.setResponseValue("PSL_DATA_COLLECTION_COLLECTS_PERSONAL_DATA", "", "true");
        // Without the user-accounts feature, no account creation method is declared.
        if (!features.getBooleanValue("user-accounts")) {
            dsItems.setResponseValue("PSL_SUPPORTED_ACCOUNT_CREATION_METHODS", "PSL_ACM_NONE",
                    "true");
        }
        // Encryption in transit is answered true only when the send method is exactly "firebase";
        // any other or absent method gives false.
        boolean firebaseUpload = "firebase".equals(features.getValue("contribute-send-method"));
        dsItems.setResponseValue("PSL_DATA_COLLECTION_ENCRYPTED_IN_TRANSIT", "",
                Boolean.toString(firebaseUpload));
        addOptionalItem(dsItems, "PSL_DATA_TYPES_PERSONAL", "PSL_NAME");
        addOptionalItem(dsItems, "PSL_DATA_TYPES_PERSONAL", "PSL_PHONE");
        addOptionalItem(dsItems, "PSL_DATA_TYPES_PERSONAL", "PSL_OTHER_PERSONAL");
        addOptionalItem(dsItems, "PSL_DATA_TYPES_IDENTIFIERS", "PSL_DEVICE_ID");
        addOptionalItem(dsItems, "PSL_DATA_TYPES_APP_ACTIVITY", "PSL_USER_GENERATED_CONTENT");
        if (features.hasFeature("contribute-audio")) {
            addOptionalItem(dsItems, "PSL_DATA_TYPES_AUDIO", "PSL_AUDIO");
        }
        if (features.hasFeature("contribute-photo")) {
            addOptionalItem(dsItems, "PSL_DATA_TYPES_PHOTOS_AND_VIDEOS", "PSL_PHOTOS");
        }
    }

    /**
     * Marks a data type as collected, then answers its usage questions: collected only, not
     * ephemeral, and used for app functionality. User control is set to optional only when it has
     * not already been answered as required, so an earlier "required" answer is not overridden.
     */
    private void addOptionalItem(DataSafetyItems dsItems, String questionId, String responseId) {
        dsItems.setResponseValue(questionId, responseId, "true");
        // For example, responseId PSL_NAME gives keys such as
        // PSL_DATA_USAGE_RESPONSES:PSL_NAME:PSL_DATA_USAGE_EPHEMERAL.
        String prefix = "PSL_DATA_USAGE_RESPONSES:" + responseId + ":";
        dsItems.setResponseValue(prefix + "PSL_DATA_USAGE_COLLECTION_AND_SHARING",
                "PSL_DATA_USAGE_ONLY_COLLECTED", "true");
        dsItems.setResponseValue(prefix + "PSL_DATA_USAGE_EPHEMERAL", "", "false");
        String required = dsItems.getResponseValue(prefix + "DATA_USAGE_USER_CONTROL",
                "PSL_DATA_USAGE_USER_CONTROL_REQUIRED");
        if (!"true".equals(required)) {
            dsItems.setResponseValue(prefix + "DATA_USAGE_USER_CONTROL",
                    "PSL_DATA_USAGE_USER_CONTROL_OPTIONAL", "true");
        }
        dsItems.setResponseValue(prefix + "DATA_USAGE_COLLECTION_PURPOSE",
                "PSL_APP_FUNCTIONALITY", "true");
    }

}
