/*
 * Records which Firebase services an app uses as features keyed by fixed names, plus a web API
 * key. The static helpers read values from the project_info object of a JSON document. A service
 * counts as used only when its feature value reads as true, so callers enable one by setting that
 * name in the collection from getFeatures(). The static helpers parse the JSON again on each call
 * and share getFirebaseProjectInfo.
 */
package org.renvaren.app.lib.common.config;

import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.utils.StringUtils;

public class FirebaseConfig {

    // Firebase services, stored as features
    public static final String FIREBASE_ANALYTICS = "firebase-analytics";
    public static final String FIREBASE_CRASHLYTICS = "firebase-crashlytics";
    public static final String FIREBASE_DATABASE = "firebase-database";
    public static final String FIREBASE_MESSAGING = "firebase-messaging";
    public static final String FIREBASE_IN_APP_MESSAGING = "firebase-in-app-messaging";

    // Android config filename
    public static final String ANDROID_CONFIG_FILENAME = "google-services.json";

    // iOS config filename
    public static final String IOS_CONFIG_FILENAME = "GoogleService-Info.plist";

    // PWA/Web config filename
    public static final String PWA_CONFIG_FILENAME = "firebase-config.js";

    // Firebase minimum SDK version
    public static final Integer FIREBASE_MIN_SDK_VERSION = 19;

    /**
     * Returned directly by getFeatures, so changes made through it are what the isUsing methods
     * read.
     */
    private final Features mFeatures;
    private String mWebApiKey;

    public FirebaseConfig() {
        mFeatures = new Features();
    }

    public boolean isUsingFirebase() {
        // True when any one of the five service features reads as true; a feature stored as
        // "false" does not count.
        return hasFeature(FIREBASE_ANALYTICS) || hasFeature(FIREBASE_CRASHLYTICS) || hasFeature(FIREBASE_DATABASE) || hasFeature(FIREBASE_MESSAGING) || hasFeature(FIREBASE_IN_APP_MESSAGING);
    }

    public boolean isUsingFirebaseAnalytics() { return hasFeature(FIREBASE_ANALYTICS); }
    public boolean isUsingFirebaseCrashlytics() { return hasFeature(FIREBASE_CRASHLYTICS); }
    public boolean isUsingFirebaseDatabase() { return hasFeature(FIREBASE_DATABASE); }
    public boolean isUsingFirebaseMessaging() { return hasFeature(FIREBASE_MESSAGING); }
    public boolean isUsingFirebaseInAppMessaging() { return hasFeature(FIREBASE_IN_APP_MESSAGING); }

    public Features getFeatures() {
        return mFeatures;
    }
    public boolean hasFeature(String featureName) { return mFeatures.hasFeature(featureName); }

    public String getWebApiKey() {
        return mWebApiKey;
    }
    public boolean hasWebApiKey() { return StringUtils.isNotBlank(mWebApiKey); }
    public void setWebApiKey(String apiKey) { mWebApiKey = apiKey; }

    public static String getFirebaseProjectId(String json) {
        return getFirebaseProjectInfo(json, "project_id");
    }
    public static String getFirebaseProjectNumber(String json) {
        return getFirebaseProjectInfo(json, "project_number");
    }
    public static String getFirebaseDatabaseUrl(String json) {
        return getFirebaseProjectInfo(json, "firebase_url");
    }
    public static String getFirebaseProjectInfo(String json, String key) {
        // A blank input or a document without project_info gives an empty string; a missing key
        // gives whatever JsonObject.getValueAsString returns for it.
        String result = "";
        if (StringUtils.isNotBlank(json)) {
            JsonParser parser = new JsonParser();
            JsonObject jsonObj = parser.parse(json);
            // The parse result is used without a null check, so the parser must return an object
            // for any non-blank input.
            JsonObject projObj = jsonObj.getValueAsObject("project_info");
            if (projObj != null) {
                result = projObj.getValueAsString(key);
            }
        }
        return result;
    }
}
