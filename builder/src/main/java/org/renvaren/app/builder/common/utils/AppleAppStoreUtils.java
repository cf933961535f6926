/*
 * Turns an app's bundle ID into its App Store page URL by querying the public iTunes lookup
 * service and parsing the JSON reply with Gson. Returns null for a blank ID, an empty download,
 * malformed JSON or zero results.
 */
package org.renvaren.app.builder.common.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.renvaren.app.lib.common.utils.StringUtils;

public class AppleAppStoreUtils {
    static private final String LOOKUP_URL = "https://itunes.apple.com/lookup?bundleId=";
    static private final String APP_STORE_URL = "https://apps.apple.com/app/id";

    static public String getAppStoreUrl(String bundleId)  {
        String result = null;
        if (StringUtils.isNotBlank(bundleId)) {
            String json = HttpUtils.downloadContent(LOOKUP_URL + bundleId, "application/json");
            if (StringUtils.isNotBlank(json)) {
                try {
                    AppleAppStoreLookupResponse response = new Gson().fromJson(json, AppleAppStoreLookupResponse.class);
                    if (response != null && response.resultCount > 0 && response.results != null && response.results.length > 0) {
                        // Only the first match is used; a trackId of 123 gives a URL ending in
                        // "id123".
                        result = APP_STORE_URL + response.results[0].trackId;
                    }
                } catch (JsonSyntaxException e) {
                    result = null;
                }
            }
        }
        return result;
    }
}
