/*
 * Fills in answers for an app store data-safety questionnaire from one app's configuration.
 * buildDataSafetyForApp first reloads a template of question and response rows from
 * data_safety.csv in the settings' info directory. It then works out flags from the app config
 * (analytics, user accounts, register-mode security, Branch deep linking, Crashlytics) and
 * overwrites the values of rows matched by question id and response id. saveToCsvFile writes the
 * held rows back out as comma-joined lines. Both methods share mDataSafetyItems, so saving after a
 * build writes the built answers. Each new build throws away earlier edits, because loading clears
 * the rows first.
 */
package org.renvaren.app.builder.common.publish;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.FirebaseConfig;
import org.renvaren.app.lib.common.config.SecurityMode;
import org.renvaren.app.lib.common.users.InputType;
import org.renvaren.app.lib.common.users.UserDetailField;
import org.renvaren.app.lib.common.users.UserDetailFields;
import org.renvaren.app.lib.common.utils.StringUtils;

public class DataSafetyManager {

    private final Settings mSettings;
    /**
     * Single row collection owned by this manager: filled by loadFromCsvFile, edited by
     * buildDataSafetyForApp, read by saveToCsvFile, and exposed to callers through
     * getDataSafetyItems.
     */
    private final DataSafetyItems mDataSafetyItems;

    public DataSafetyManager(Settings settings) {
        mSettings = settings;
        mDataSafetyItems = new DataSafetyItems();
    }

    public void loadFromCsvFile() {
        // Clearing happens before the read, so a missing or unreadable file (readFileToStringList
        // returning null) leaves the collection empty rather than holding rows from an earlier
        // load.
        getDataSafetyItems().clear();
        String filename = FileUtils.fileSep(getSettings().getInfoDir(), "data_safety.csv");
        List<String> itemLines = FileUtils.readFileToStringList(filename);
        if (itemLines != null) {
            getDataSafetyItems().loadFromCsvStringList(itemLines);
        }
    }

    /**
     * Each row becomes one line of five fields in a fixed order: question id, response id, value,
     * answer requirement and label. The result is whatever FileUtils.writeToFile reports.
     */
    public boolean saveToCsvFile(String filename) {

        List<String> itemLines = new ArrayList<String>();

        for (DataSafetyItem item : getDataSafetyItems()) {

            String itemLine = item.getQuestionId() + "," + item.getResponseId() + "," + item.getResponseValue() + ","
                    + item.getAnswerRequirement() + "," + item.getHumanFriendlyLabel();
            itemLines.add(itemLine);
        }

        return FileUtils.writeToFile(itemLines, filename);
    }

    /**
     * Always starts from a freshly loaded template. Any row this method does not touch keeps the
     * value read from the CSV, so the template supplies the defaults for every unanswered
     * question.
     */
    public void buildDataSafetyForApp(AppDefinition app) {

        loadFromCsvFile();

        DataSafetyItems dsItems = getDataSafetyItems();

        boolean hasAnalytics = hasAnalytics(app);
        // Read from the "settings-share-usage-data" feature. It only matters when analytics is on,
        // where it picks the optional rather than the required user-control answer.
        boolean canUserTurnOffAnalytics = app.getAppConfig().getFeatures().getBooleanValue("settings-share-usage-data");
        boolean hasUserAccounts = app.getAppConfig().getFeatures().getBooleanValue("user-accounts");
        // Registration data is reported only when the security mode is exactly REGISTER; any other
        // mode skips the registration-field loop below.
        boolean hasRegistrationScreen = (app.getAppConfig().getSecurity().getMode() == SecurityMode.REGISTER);
        boolean hasDeepLinking = app.getAppConfig().getDeepLinking().isUsingBranch();

        FirebaseConfig fbConfig = app.getAppConfig().getFirebaseConfig();

        boolean collectOrShareUserData = false;
        // Any one of analytics, user accounts, a registration screen, Branch deep linking or crash
        // reporting counts as collecting or sharing user data, and this flag drives the top-level
        // answer and the account-creation answer below.
        if (hasAnalytics || hasUserAccounts || hasRegistrationScreen || hasDeepLinking || fbConfig.isUsingFirebaseCrashlytics()) {
            collectOrShareUserData = true;
        }

        // The flag becomes the literal "true" or "false" text, matching the value format of the
        // CSV rows.
        dsItems.setResponseValue("PSL_DATA_COLLECTION_COLLECTS_PERSONAL_DATA", "", getBooleanString(collectOrShareUserData));

        // encryption in transit
        if (collectOrShareUserData) {
            // Written only when something is collected. Otherwise the encryption answer stays as
            // the template had it, and is not forced to false.
            dsItems.setResponseValue("PSL_DATA_COLLECTION_ENCRYPTED_IN_TRANSIT", "", "true");
        }

        // Other data types.
        dsItems.setResponseValue("PSL_DATA_TYPES_SEARCH_AND_BROWSING", "PSL_WEB_BROWSING_HISTORY", "false");
        // These blanket false values run before the per-response answers further down. For any
        // response that both touch, the later specific setResponseValue call decides the final
        // value, so this block must stay ahead of them.
        dsItems.setMultipleResponseValues("PSL_DATA_TYPES_EMAIL_AND_TEXT", "false");
        dsItems.setMultipleResponseValues("PSL_DATA_TYPES_PHOTOS_AND_VIDEOS", "false");
        dsItems.setMultipleResponseValues("PSL_DATA_TYPES_AUDIO", "false");
        dsItems.setMultipleResponseValues("PSL_DATA_TYPES_HEALTH_AND_FITNESS", "false");
        dsItems.setMultipleResponseValues("PSL_DATA_TYPES_CONTACTS", "false");
        dsItems.setMultipleResponseValues("PSL_DATA_TYPES_CALENDAR", "false");
        dsItems.setMultipleResponseValues("PSL_DATA_TYPES_FINANCIAL", "false");
        dsItems.setMultipleResponseValues("PSL_DATA_TYPES_FILES_AND_DOCS", "false");
        dsItems.setMultipleResponseValues("PSL_DATA_TYPES_PERSONAL", "false");

        // location
        dsItems.setMultipleResponseValues("PSL_DATA_TYPES_LOCATION", "false");

        // App Activity
        dsItems.setMultipleResponseValues("PSL_DATA_TYPES_APP_PERFORMANCE", "false");
        dsItems.setMultipleResponseValues("PSL_DATA_TYPES_APP_ACTIVITY", "false");

        // Analytics: user interaction and approximate location
        dsItems.setResponseValue("PSL_DATA_TYPES_APP_ACTIVITY", "PSL_USER_INTERACTION", getBooleanString(hasAnalytics));
        if (hasAnalytics) {
            // Usage rows are keyed as "PSL_DATA_USAGE_RESPONSES:<response id>:<aspect>". For user
            // interaction the answers are: collected only, not ephemeral, analytics purpose, and
            // user control taken from canUserTurnOffAnalytics.
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_USER_INTERACTION:PSL_DATA_USAGE_COLLECTION_AND_SHARING", "PSL_DATA_USAGE_ONLY_COLLECTED", "true");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_USER_INTERACTION:PSL_DATA_USAGE_EPHEMERAL", "", "false");
            if (canUserTurnOffAnalytics) {
                dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_USER_INTERACTION:DATA_USAGE_USER_CONTROL", "PSL_DATA_USAGE_USER_CONTROL_OPTIONAL", "true");
            } else {
                dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_USER_INTERACTION:DATA_USAGE_USER_CONTROL", "PSL_DATA_USAGE_USER_CONTROL_REQUIRED", "true");
            }
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_USER_INTERACTION:DATA_USAGE_COLLECTION_PURPOSE", "PSL_ANALYTICS", "true");
        }
        // Approximate location follows the same analytics flag and receives the same four usage
        // answers as user interaction, including the optional-or-required choice.
        dsItems.setResponseValue("PSL_DATA_TYPES_LOCATION", "PSL_APPROX_LOCATION", getBooleanString(hasAnalytics));
        if (hasAnalytics) {
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_APPROX_LOCATION:PSL_DATA_USAGE_COLLECTION_AND_SHARING", "PSL_DATA_USAGE_ONLY_COLLECTED", "true");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_APPROX_LOCATION:PSL_DATA_USAGE_EPHEMERAL", "", "false");
            if (canUserTurnOffAnalytics) {
                dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_APPROX_LOCATION:DATA_USAGE_USER_CONTROL", "PSL_DATA_USAGE_USER_CONTROL_OPTIONAL", "true");
            } else {
                dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_APPROX_LOCATION:DATA_USAGE_USER_CONTROL", "PSL_DATA_USAGE_USER_CONTROL_REQUIRED", "true");
            }
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_APPROX_LOCATION:DATA_USAGE_COLLECTION_PURPOSE", "PSL_ANALYTICS", "true");
        }

        boolean usesCrashlytics = fbConfig.isUsingFirebaseCrashlytics();
        dsItems.setResponseValue("PSL_DATA_TYPES_APP_PERFORMANCE", "PSL_CRASH_LOGS", getBooleanString(usesCrashlytics));
        if (usesCrashlytics) {
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_CRASH_LOGS:PSL_DATA_USAGE_COLLECTION_AND_SHARING", "PSL_DATA_USAGE_ONLY_COLLECTED", "true");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_CRASH_LOGS:PSL_DATA_USAGE_EPHEMERAL", "", "false");
            // Crash logs always get the required user-control answer, because no opt-out setting
            // is consulted for Crashlytics.
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_CRASH_LOGS:DATA_USAGE_USER_CONTROL", "PSL_DATA_USAGE_USER_CONTROL_REQUIRED", "true");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_CRASH_LOGS:DATA_USAGE_COLLECTION_PURPOSE", "PSL_ANALYTICS", "true");
        }

        // Registration Account Information
        if (hasUserAccounts) {
            // user accounts
            dsItems.setResponseValue("PSL_SUPPORTED_ACCOUNT_CREATION_METHODS", "PSL_ACM_USER_ID_PASSWORD", "true");
            // Each deletion URL is written only when it is not blank. A blank account-deletion URL
            // leaves that row as loaded from the template.
            String accountDeletionUrl = app.getAppConfig().getFeatures().getValue("user-account-account-deletion-url");
            if (StringUtils.isNotBlank(accountDeletionUrl)) {
                dsItems.setResponseValue("PSL_ACCOUNT_DELETION_URL", "", accountDeletionUrl);
            }
            String dataDeletionUrl = app.getAppConfig().getFeatures().getValue("user-account-data-deletion-url");
            // The presence of a data-deletion URL decides between DATA_DELETION_YES and
            // DATA_DELETION_NO. Exactly one of the two is set to true on this branch.
            if (StringUtils.isNotBlank(dataDeletionUrl)) {
                dsItems.setResponseValue("PSL_DATA_DELETION_URL", "", dataDeletionUrl);
                dsItems.setResponseValue("PSL_SUPPORT_DATA_DELETION_BY_USER", "DATA_DELETION_YES", "true");
            } else {
                dsItems.setResponseValue("PSL_SUPPORT_DATA_DELETION_BY_USER", "DATA_DELETION_NO", "true");
            }

            // default user-details fields
            dsItems.setResponseValue("PSL_DATA_TYPES_PERSONAL", "PSL_NAME", "true");
            // With user accounts, name and email are always reported. Each gets two purpose
            // responses, app functionality and account management, both set to true.
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_NAME:PSL_DATA_USAGE_COLLECTION_AND_SHARING", "PSL_DATA_USAGE_ONLY_COLLECTED", "true");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_NAME:PSL_DATA_USAGE_EPHEMERAL", "", "false");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_NAME:DATA_USAGE_USER_CONTROL", "PSL_DATA_USAGE_USER_CONTROL_OPTIONAL", "true");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_NAME:DATA_USAGE_COLLECTION_PURPOSE", "PSL_APP_FUNCTIONALITY", "true");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_NAME:DATA_USAGE_COLLECTION_PURPOSE", "PSL_ACCOUNT_MANAGEMENT", "true");

            dsItems.setResponseValue("PSL_DATA_TYPES_PERSONAL", "PSL_EMAIL", "true");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_EMAIL:PSL_DATA_USAGE_COLLECTION_AND_SHARING", "PSL_DATA_USAGE_ONLY_COLLECTED", "true");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_EMAIL:PSL_DATA_USAGE_EPHEMERAL", "", "false");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_EMAIL:DATA_USAGE_USER_CONTROL", "PSL_DATA_USAGE_USER_CONTROL_OPTIONAL", "true");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_EMAIL:DATA_USAGE_COLLECTION_PURPOSE", "PSL_APP_FUNCTIONALITY", "true");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_EMAIL:DATA_USAGE_COLLECTION_PURPOSE", "PSL_ACCOUNT_MANAGEMENT", "true");

        } else {
            // no user accounts
            if (collectOrShareUserData) {
                // PSL_ACM_NONE is set only when there are no accounts but some data is still
                // collected. When nothing is collected, the account-creation question is left as
                // loaded.
                dsItems.setResponseValue("PSL_SUPPORTED_ACCOUNT_CREATION_METHODS", "PSL_ACM_NONE", "true");
            }
        }

        // Registration Screen
        if (hasRegistrationScreen) {
            UserDetailFields fields = app.getAppConfig().getSecurity().getUserDetails();
            // If the "register-allow-skip" feature is present, every registration field counts as
            // optional, whatever its own required setting.
            boolean canSkip = app.getAppConfig().getSecurity().getFeatures().hasFeature("register-allow-skip");
            for (UserDetailField field : fields) {
                // Example: a field marked required gives isRequired false when skipping is
                // allowed, so addDataSafetyForRegistration picks the optional user-control answer.
                boolean isRequired = field.isRequired() && !canSkip;
                if (field.getInputType() == InputType.CHECKBOX) {
                    // checkbox fields are not reported
                } else {
                    // Classification takes the first match in the order name, email, phone, other.
                    // It uses the title, case-insensitive, or the field code. A field titled
                    // "Email or username" therefore counts as PSL_NAME, because "username"
                    // contains "name" and that test runs first.
                    if (field.getTitle().containsTextIgnoreCase("name") || field.getFieldCode().contains("name")) {
                        addDataSafetyForRegistration(dsItems, "PSL_NAME", isRequired);
                    } else if (field.getTitle().containsTextIgnoreCase("email") || field.getFieldCode().contains("email")) {
                        addDataSafetyForRegistration(dsItems, "PSL_EMAIL", isRequired);
                    } else if (field.getTitle().containsTextIgnoreCase("phone") || field.getFieldCode().contains("phone")) {
                        addDataSafetyForRegistration(dsItems, "PSL_PHONE", isRequired);
                    } else {
                        addDataSafetyForRegistration(dsItems, "PSL_OTHER_PERSONAL", isRequired);
                    }
                }
            }
        }

        if (hasDeepLinking) {
            // Deep Linking using Branch
            dsItems.setResponseValue("PSL_DATA_TYPES_IDENTIFIERS", "PSL_DEVICE_ID", "true");
            // Branch device ids are marked both collected and shared. Both the collection purposes
            // and the sharing purposes each get the same four answers below.
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_DEVICE_ID:PSL_DATA_USAGE_COLLECTION_AND_SHARING", "PSL_DATA_USAGE_ONLY_COLLECTED", "true");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_DEVICE_ID:PSL_DATA_USAGE_COLLECTION_AND_SHARING", "PSL_DATA_USAGE_ONLY_SHARED", "true");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_DEVICE_ID:PSL_DATA_USAGE_EPHEMERAL", "", "false");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_DEVICE_ID:DATA_USAGE_USER_CONTROL", "PSL_DATA_USAGE_USER_CONTROL_OPTIONAL", "true");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_DEVICE_ID:DATA_USAGE_COLLECTION_PURPOSE", "PSL_APP_FUNCTIONALITY", "true");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_DEVICE_ID:DATA_USAGE_COLLECTION_PURPOSE", "PSL_ANALYTICS", "true");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_DEVICE_ID:DATA_USAGE_COLLECTION_PURPOSE", "PSL_ADVERTISING", "true");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_DEVICE_ID:DATA_USAGE_COLLECTION_PURPOSE", "PSL_PERSONALIZATION", "true");

            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_DEVICE_ID:DATA_USAGE_SHARING_PURPOSE", "PSL_APP_FUNCTIONALITY", "true");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_DEVICE_ID:DATA_USAGE_SHARING_PURPOSE", "PSL_ANALYTICS", "true");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_DEVICE_ID:DATA_USAGE_SHARING_PURPOSE", "PSL_ADVERTISING", "true");
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:PSL_DEVICE_ID:DATA_USAGE_SHARING_PURPOSE", "PSL_PERSONALIZATION", "true");
        }
    }

    /**
     * Marks one personal data type as collected only, not ephemeral, for developer communications.
     * The required flag picks which user-control response is set to true. Called once per
     * non-checkbox registration field, so several fields of the same kind repeat the same writes.
     */
    private void addDataSafetyForRegistration(DataSafetyItems dsItems, String responseId, boolean required) {
        dsItems.setResponseValue("PSL_DATA_TYPES_PERSONAL", responseId, "true");
        dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:" + responseId + ":PSL_DATA_USAGE_COLLECTION_AND_SHARING", "PSL_DATA_USAGE_ONLY_COLLECTED", "true");
        dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:" + responseId + ":PSL_DATA_USAGE_EPHEMERAL", "", "false");
        if (required) {
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:" + responseId + ":DATA_USAGE_USER_CONTROL", "PSL_DATA_USAGE_USER_CONTROL_REQUIRED", "true");
        } else {
            dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:" + responseId + ":DATA_USAGE_USER_CONTROL", "PSL_DATA_USAGE_USER_CONTROL_OPTIONAL", "true");
        }
        dsItems.setResponseValue("PSL_DATA_USAGE_RESPONSES:" + responseId + ":DATA_USAGE_COLLECTION_PURPOSE", "PSL_DEVELOPER_COMMUNICATIONS", "true");
    }

    private String getBooleanString(boolean value) {
        return value ? "true" : "false";
    }

    /**
     * Analytics counts only when it is enabled and also has providers. Enabled with no providers
     * yields false, which also clears the analytics-driven rows above.
     */
    private boolean hasAnalytics(AppDefinition app) {
        return app.getAppConfig().getAnalytics().isEnabled() && app.getAppConfig().getAnalytics().hasProviders();
    }

    private Settings getSettings() {
        return mSettings;
    }

    public DataSafetyItems getDataSafetyItems() {
        return mDataSafetyItems;
    }
}
