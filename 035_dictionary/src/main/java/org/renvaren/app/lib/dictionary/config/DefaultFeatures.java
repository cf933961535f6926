/*
 * Seeds an AppConfig's feature table with built-in defaults. Each row of a fixed table is a
 * feature name and its value, and addDefaultFeatures hands every row, in table order, to the
 * config's feature collection. All values are strings, including flags and numbers, and the two
 * audio rows take their text from the MediaAccessMethod and DownloadMode constants.
 */
package org.renvaren.app.lib.dictionary.config;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.DownloadMode;
import org.renvaren.app.lib.common.config.MediaAccessMethod;

public class DefaultFeatures {

    /**
     * Column 0 is the feature name and column 1 its value: flags are "true" or "false", and
     * numbers such as "800" or "480" are stored as text.
     */
    private static final String[][] DEFAULT_FEATURES = {
            {"app-layout-direction", "ltr"},
            {"search", "true"},
            {"replace-underscore-space", "true"},
            {"format-homonym-number", "subscript"},
            {"modify-single-entry-styles", "true"},
            {"summary-gloss-part-of-speech", "true"},
            {"audio-search-all", "true"},
            {"audio-access-method", MediaAccessMethod.STREAM.getText()},
            {"audio-download-mode", DownloadMode.AUTOMATIC.getText()},
            {"text-font-size-slider", "true"},
            {"text-line-height-slider", "false"},
            {"splash-screen", "false"},
            {"splash-screen-duration", "800"},
            {"splash-screen-ios", "false"},
            {"splash-screen-duration-ios", "800"},
            {"show-illustrations", "false"},
            {"resize-illustrations", "true"},
            {"resize-illustrations-width", "480"},
            {"security-prevent-screenshots", "false"},
            {"share-app-link", "false"},                  // share app options
            {"share-apk-file", "true"},
            {"settings-interface-language", "true"},
            {"settings-keep-screen-on", "true"},
            {"settings-share-usage-data", "true"},
            {"settings-audio-download-mode", "true"},
            {"settings-audio-access-method", "true"},
    };

    public static void addDefaultFeatures(AppConfig appConfig) {
        for (String[] feature : DEFAULT_FEATURES) {
            // Reads feature[1] directly, so every row needs at least two entries or this throws
            // ArrayIndexOutOfBoundsException.
            appConfig.getFeatures().add(feature[0], feature[1]);
        }
    }
}
