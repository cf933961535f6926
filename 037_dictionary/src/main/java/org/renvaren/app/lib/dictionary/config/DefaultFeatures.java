/*
 * Holds the built-in feature settings of a dictionary app as key/value string pairs and copies
 * them into an AppConfig's feature list, and a second method then switches on the features that
 * new apps get. Every value is stored as text: flags as "true" or "false", numbers such as
 * durations and widths as decimal strings, and the audio options as the text of their enum
 * constants.
 */
package org.renvaren.app.lib.dictionary.config;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.DownloadMode;
import org.renvaren.app.lib.common.config.MediaAccessMethod;

public class DefaultFeatures {
	/**
	 * Each row is {feature key, default value}, and rows are added in this order. Two keys,
	 * publication and contribute-firebase-url, default to an empty string.
	 */
	private static final String[][] DEFAULT_FEATURES = {
		// --- App features ---
		{"app-layout-direction", "ltr"},
		{"search", "true"},
		{"replace-underscore-space", "true"},
		{"format-homonym-number", "subscript"},
		{"modify-single-entry-styles", "true"},
		{"summary-gloss-part-of-speech", "true"},
		// Browse by semantic domains
		{"browse-semantic-domains", "false"},
		{"semantic-domain-trait", "semantic-domain-ddp4"},
		{"semantic-domain-names-lang", "en"},
		{"semantic-domain-show-counts", "true"},
		// Flash cards
		{"flashcards", "false"},
		{"publication", ""},
		// Word proposal and commenting (contribution layer)
		{"propose-word", "false"},
		{"comment-entry", "false"},
		{"contribute-text", "true"},
		{"contribute-audio", "true"},
		{"contribute-photo", "true"},
		{"contribute-send-method", "share"},
		{"contribute-firebase-url", ""},
		// Audio features
		{"audio-search-all", "true"},
		{"audio-access-method", MediaAccessMethod.STREAM.getText()},
		{"audio-download-mode", DownloadMode.AUTOMATIC.getText()},
		// Text features
		{"text-font-size-slider", "true"},
		{"text-line-height-slider", "false"},
		// Splash screen options
		{"splash-screen", "false"},
		{"splash-screen-duration", "800"},
		{"splash-screen-ios", "false"},
		{"splash-screen-duration-ios", "800"},
		// Picture options
		{"show-illustrations", "false"},
		{"resize-illustrations", "true"},
		{"resize-illustrations-width", "480"},
		// Security options
		{"security-prevent-screenshots", "false"},
		// Share options
		{"share-app-link", "false"},
		{"share-apk-file", "true"},
		{"share-entry", "false"},
		// Settings options
		{"settings-interface-language", "true"},
		{"settings-keep-screen-on", "true"},
		{"settings-share-usage-data", "true"},
		{"settings-audio-download-mode", "true"},
		{"settings-audio-access-method", "true"},
		{"settings-resize-keyboard", "true"},
	};

	// Features that are turned on for new apps.
	private static final String[] NEW_APP_FEATURES = {
		"flashcards",
		"share-entry",
	};

	public static void addDefaultFeatures(AppConfig config) {
		for (String[] featureVals : DEFAULT_FEATURES) {
			// Column 0 is the key and column 1 the value, so a row with fewer than two entries
			// would throw ArrayIndexOutOfBoundsException.
			config.getFeatures().add(featureVals[0], featureVals[1]);
		}
	}

	/**
	 * Turn on every feature in NEW_APP_FEATURES.
	 */
	public static void addNewAppFeatures(AppConfig config) {
		// Both listed features default to "false" in DEFAULT_FEATURES, so calling this after
		// addDefaultFeatures switches them to true for a new app.
		for (String featureKey : NEW_APP_FEATURES) {
			config.getFeatures().setBooleanValue(featureKey, true);
		}
	}
}
