/*
 * Gives a dictionary app configuration its built-in feature settings. A table of name and value
 * pairs, with every value held as a string, is copied into the config's feature collection by
 * addDefaultFeatures. A separate list of names is set to true by addNewAppFeatures. Each name in
 * that list has the value "false" in the table, so addNewAppFeatures can change its value only if
 * it runs after addDefaultFeatures.
 */
package org.renvaren.app.lib.dictionary.config;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.DownloadMode;
import org.renvaren.app.lib.common.config.MediaAccessMethod;

public class DefaultFeatures {
	/**
	 * Each row is {feature name, default value}. Booleans and numbers are stored as text, such as
	 * "800" for the splash duration, and some rows default to the empty string. The two audio rows
	 * take their text from the MediaAccessMethod and DownloadMode enum constants, so they match
	 * those types' text form.
	 */
	private static final String[][] DEFAULT_FEATURES = new String[][] {
		{"app-layout-direction", "ltr"},
		{"search", "true"},
		{"replace-underscore-space", "true"},
		{"format-homonym-number", "subscript"},
		{"modify-single-entry-styles", "true"},
		{"summary-gloss-part-of-speech", "true"},
		{"browse-semantic-domains", "false"},
		{"semantic-domain-trait", "semantic-domain-ddp4"},
		{"semantic-domain-names-lang", "en"},
		{"semantic-domain-show-counts", "true"},
		{"semantic-domain-descriptions", "true"},
		{"semantic-domain-search", "true"},
		// Games of learning
		{"flashcards", "false"},
		{"word-games-quiz", "false"},
		{"word-games-pairs", "false"},
		{"word-games-missing-letters", "false"},
		{"word-games-word-search", "false"},
		{"word-games-spell-word", "false"},
		{"publication", ""},
		{"propose-word", "false"},
		{"comment-entry", "false"},
		{"contribute-text", "true"},
		{"contribute-audio", "true"},
		{"contribute-photo", "true"},
		{"contribute-send-method", "share"},
		{"contribute-firebase-url", ""},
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
		{"security-prevent-screenshots",  "false"},
		{"share-app-link", "false"},
		{"share-apk-file", "true"},
		{"share-entry", "false"},
		{"settings-interface-language", "true"},
		{"settings-keep-screen-on", "true"},
		{"settings-share-usage-data", "true"},
		{"settings-audio-download-mode", "true"},
		{"settings-audio-access-method", "true"},
		{"settings-resize-keyboard", "true"},
	};

	/**
	 * All seven names here (flashcards, the five word games and share-entry) default to "false" in
	 * DEFAULT_FEATURES.
	 */
	private static final String[] NEW_APP_FEATURES = new String[] {
		// The games of learning and entry sharing are on by default in new apps.
		"flashcards", "word-games-quiz", "word-games-pairs", "word-games-missing-letters",
		"word-games-word-search", "word-games-spell-word",
		"share-entry"
	};
	
	public static void addDefaultFeatures(AppConfig appConfig) {
		// Index 0 is taken as the name and index 1 as the value, so every row needs at least two
		// elements. A shorter row would throw ArrayIndexOutOfBoundsException.
		for (String[] pair : DEFAULT_FEATURES)
			appConfig.getFeatures().add(pair[0], pair[1]);
	}

	public static void addNewAppFeatures(AppConfig appConfig) {
		// Passes true for every listed name through setBooleanValue, not through add, and never
		// reads the default table.
		for (String feat : NEW_APP_FEATURES)
			appConfig.getFeatures().setBooleanValue(feat, true);
	}
}
