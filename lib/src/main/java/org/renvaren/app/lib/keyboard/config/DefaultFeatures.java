/*
 * Copies a fixed table of feature name and string value pairs into a Config, adding each pair to
 * its feature collection in table order.
 */
package org.renvaren.app.lib.keyboard.config;

public class DefaultFeatures {

	// first column is name of feature, second column is value
	private static final String DEFAULT_FEATURES[][] = {
			{ "app-layout-direction",        "ltr"   },
			{ "splash-screen",               "false" },
			{ "splash-screen-duration",      "800"   },
			{ "splash-screen-ios",           "false" },
			{ "splash-screen-duration-ios",  "800"   },
			{ "show-illustrations",          "false" },
			{ "resize-illustrations",        "true"  },
			{ "resize-illustrations-width",  "480"   },
			{ "share-app-link",              "false" },
			{ "share-apk-file",              "true"  },
			{ "settings-interface-language", "true"  },
			{ "settings-keep-screen-on",     "true"  },
			{ "settings-share-usage-data",   "true"  }
	};

    public static void addDefaultFeatures(Config config) {
		for (String[] feature : DEFAULT_FEATURES) {
			// Booleans and numbers pass as text such as "false" or "800"; any parsing or duplicate
			// handling belongs to the features collection.
			config.getFeatures().add(feature[0], feature[1]);
		}
    }

}
