package org.renvaren.app.lib.scripture.config;

import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.common.config.DownloadMode;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.MediaAccessMethod;
import org.renvaren.app.lib.common.config.PlayPauseButtonSize;
import org.renvaren.app.lib.common.config.PlayPauseButtonStyle;
import org.renvaren.app.lib.common.media.StorageLocation;

/**
 * Default features for the app, for epub, and for book collections.
 */
public class DefaultFeatures {

	/**
	 * The buttons of the text selection toolbar in their default order, as read by
	 * SelectedTextToolbarButton.parseOrder.
	 */
	public static final String DEFAULT_TEXT_SELECT_TOOLBAR_ORDER =
			"play-audio,repeat-audio,image,share,highlight,note,bookmark,copy,compare-versions,ask-assistant";

	/**
	 * Each row is {programs, name, default value}. The programs column is matched by substring, so
	 * "S" selects the row for Scripture App Builder and "R" for Readers App Builder; "-" only pads
	 * the two-letter code. A name may appear twice, once as "S-" and once as "-R", so each program
	 * gets its own default without a clash.
	 */
	private static final String[][] DEFAULT_FEATURES = {
			// Note: "SR" = for Scripture App Builder and Readers App Builder; "S-" = only Scripture App Builder; "-R" = only Readers App Builder.

			// -- General --
			{"SR","app-layout-direction","ltr"},		// ltr or rtl
			// -- Search --
			{"SR","search","true"},						// [true|false] whether to allow searching by text
			{"SR","search-input-buttons","true"},		// [true|false] whether to show buttons below the search input
			{"SR","search-whole-words-show","true"},	// [true|false] whether to show the whole words checkbox
			{"SR","search-whole-words-default","true"},	// [true|false] whether the whole words checkbox defaults to being checked
			{"SR","search-accents-show","false"},		// [true|false] whether to show the accents checkbox
			{"SR","search-accents-default","false"},	// [true|false] whether the accents checkbox defaults to being checked
			{"SR","search-accents-to-remove","\\u0300 \\u0301 \\u0302 á>a à>a è>e é>e"},
														// The accents to remove or replace when removing accents in searching.  Space separated items.
														// This can be either the unicode value ("\\u0300"), which will remove the accent 
														// or a character followed by a ">" followed by the new character.
			// -- Start at reference --
			{"SR","start-at-reference","",},			// "", [Book] [Chapter]:[Verse], or "verse-of-the-day"
			{"SR","start-at-reference-always","false"},	// [true|false] Whether the start at reference always applies on device start.  Otherwise last book and chapter viewed is used.
			// -- Splash screen --
			{"SR","splash-screen","false"},				// [true|false] whether to show the splash screen on launch
			{"SR","splash-screen-duration","800"},		// The time in milliseconds to show the splash screen before transitioning to the app UI. Set to 0 for a manual dismissal.
			{"SR","splash-screen-ios","false"},			// [true|false] whether to show the splash screen on iOS
			{"SR","splash-screen-duration-ios","800"},	// In milliseconds - on iOS you must set this to 1 for a manual dismissal.  The duration must not be 0.

			// -- Annotations --
			{"S-","annotation-bookmarks","true"},		// [true|false] whether the user can create bookmarks
			{"S-","annotation-notes","true"},			// [true|false] whether the user can create notes
			{"S-","annotation-highlights","true"},		// [true|false] whether the user can highlight text
			{"S-","annotation-share","true"},			// [true|false] whether the user can share text
			{"S-","annotation-share-email","",},		// "", or an email address
			{"S-","annotation-share-subject","",},		// The email subject
			{"S-","annotation-max-select","20"},		// The maximum number of text positions that the user can select before sharing or creating an annotation 
			{"-R","annotation-bookmarks","false"},		// [true|false] whether the user can create bookmarks
			{"-R","annotation-notes","false"},			// [true|false] whether the user can create notes
			{"-R","annotation-highlights","false"},		// [true|false] whether the user can highlight text
			{"-R","annotation-share","false"},			// [true|false] whether the user can share text
			// -- History --
			{"S-","history","true"},					// [true|false] Whether the history button and functions are available.
			{"-R","history","false"},					// [true|false] Whether the history button and functions are available.

			// -- Book selector --
			{"SR","book-select","list"},				// "list", "booknames" or "bookabbr" or "" or blank to show nothing: this lists the books for the user to select the book to navigate to
			{"SR","book-group-titles","true"},			// [true|false] whether to show book category as headings in the book list
			{"S-","book-show-glossary","true"},			// "true" or "false": show as one of the items in the book list if it exists as a book in the text collection
			// -- Text Viewer --
			{"SR","book-swipe-between-books","true"},	// true or false: whether to swipe between books
			{"SR","pinch-zoom","true"},					// true or false: whether to pinch to increase text size
			{"SR","text-size-min","10"},				// The minimum text size.
			{"SR","text-size-max","60"},				// The maximum text size.
			{"SR","full-screen-double-tap","true"},		// true or false: whether double tapping goes into full screen, one back again
			{"SR","text-font-size-slider","true"},		// true or false: show the font size slider
			{"SR","text-line-height-slider","true"},	// true or false: show the line height slider
			// -- Audio --
			{"SR","audio-allow-turn-on-off","true"},	// [true|false] whether the user can turn audio on or off
			{"SR","audio-turn-on-at-startup","false"},	// [true|false] whether audio is turned on at startup if it can be turned off (otherwise audio starts off)
			{"SR","audio-phrase-end-chars",". ? ! : ; ,"},	// characters that indicate the end of a phrase
			{"SR","audio-goto-next-chapter","true"},	// [true|false] whether to start playing at the next chapter when the current one ends 
			{"SR","audio-goto-next-book","false"},		// [true|false] whether to start playing at the next book when the current one ends
			{"SR","audio-pause-on-phone-call","true"},	// [true|false] whether to pause when a phone call starts
			{"SR","audio-search-all","true"},			// [true|false] whether to search in all available audio files, otherwise only in the active ones
			{"SR","audio-storage-location",StorageLocation.MEDIA_STORE.getText()},		// Where to store audio files
			{"SR","audio-storage-location-webm",StorageLocation.APP_SPECIFIC.getText()},// Where to store audio files which are in webm format
			{"SR","audio-no-media-file","false"},		// [true|false]
			{"SR","audio-seekbar-style",AudioSeekBarStyle.SHOW_IF_NO_TIMING_INFO.getText()},	// Whether to show the audio slider
			{"SR","audio-highlight-phrase","true"},		// Whether to highlight text when playing audio
			{"SR","audio-speed","1.0"},					// The default audio speed.
			{"SR","audio-access-method",MediaAccessMethod.DOWNLOAD.getText()},	// stream or download
			{"SR","audio-download-mode",DownloadMode.ALWAYS_PROMPT.getText()},// how audio files are downloaded
			{"SR","audio-play-button-size",PlayPauseButtonSize.NORMAL.getText()},	// size of the play button
			{"SR","audio-play-button-style",PlayPauseButtonStyle.ARROW.getText()},	// style of the play button
			{"SR","audio-repeat-mode-button","true"},	// [true|false] Show the play/repeat mode button?
			{"SR","audio-repeat-mode-hint","true"},		// [true|false] Show a hint when clicking the audio repeat mode button for the first time in a session?
			{"SR","audio-repeat-selection-button","true"},// [true|false] Show the button in the text selection popup to play just the selection?
			{"SR","audio-repeat-selection-wait-time","2000"},// Milliseconds of silence before playing the selection again
			{"SR","audio-download-manager","true"},		// [true|false] Whether to show the manage download screen option in audio.
			{"S-","text-select-play-audio","true"},		// [true|false] Whether to show the play audio button in the text select popup
			{"-R","text-select-play-audio","false"},	// [true|false] Whether to show the play audio button in the text select popup
			// -- Video --
			{"SR","video-allow-fullscreen","true"},		// [true|false] whether there is a toggle button for fullscreen in the video player
			{"SR","video-show-titles","true"},			// [true|false] whether to show titles the parts of a multipart video player
			{"SR","video-full-screen-width","true"},	// [true|false] make all video fullscreen width, ignoring the size-* features
			{"SR","video-youtube-related-same-channel","true"},	// [true|false] should YouTube videos end with an overlay with related videos from the same channel only?
			{"SR","video-access-method",MediaAccessMethod.STREAM.getText()},		// [stream|download]
			{"SR","video-storage-location",StorageLocation.APP_SPECIFIC.getText()},		// Where to store video files.

			// -- Book Item Styles --
			{"S-","show-chapter-numbers","true"},		// [true|false] whether to show chapter numbers
			{"S-","show-verse-numbers","true"},			// [true|false] whether to show verse numbers in the scripture text
			{"S-","chapter-number-format","drop-cap"},	// format of the chapter number, e.g. drop-cap
			{"SR","verse-layout","paragraphs"},			// layout of the verses, e.g. paragraphs
			{"S-","wj-enabled","false"},				// print Words of Jesus?
			{"SR","show-red-letters","true"},			// show words-of-Jesus in red letters
			{"SR","show-glossary-words","true"},		// [true|false] whether to show glossary words as links in the scripture text
			{"SR","show-illustrations","false"},		// [true|false]
			{"SR","zoom-illustrations","true"},			// [true|false]
			{"SR","resize-illustrations","true"},		// [true|false]
			{"SR","resize-illustrations-width","480"},	// pixels
			{"SR","backgrounds-crop","true"},			// [true|false]
			{"SR","backgrounds-resize","true"},			// [true|false]
			{"SR","backgrounds-resize-width","1080"},	// pixels
			{"S-","scripture-refs-display","popup"},	// none, popup, inline, or in place of
			{"S-","scripture-refs-display-from-popup","popup"},	// none, popup, inline, or in place of
			{"SR","show-chapter-number-on-app-bar","true"},	// [true|false] whether to show the current chapter number on the app toolbar when there are no chapter drop down menus 
			{"SR","show-chapter-selector","true"},		// [true|false] whether to show the chapter selector dropdown menus at the top in the app bar.  If hidden, verse selector is also hidden.
			{"S-","show-chapter-selector-after-book","true"},	// [true|false] whether to show the chapter selector dropdown box after the book button instead of on extreme right side
			{"S-","show-verse-selector","true"},		// [true|false] whether to show the verse selector (only if the chapter selector is not hidden)
			{"SR","display-images-in-bible-text","normal"},	// how to show images within the Bible text: normal = inline; bigger = paragraph size; popup = hyperlink pops-up the image; link = text link goes to a separate page showing the image
			{"SR","display-videos-in-bible-text","normal"},	// how to show videos within the Bible text: normal = inline; bigger = paragraph size; popup = hyperlink pops-up the video; link = link goes to a separate page showing the video
			{"S-","show-single-border-two-panes","true"},	// [true|false] if false, draw a border around each pane in the two pane view, otherwise the panes in Two Pane interface with a single border in between them
			// -- Hidden things --
			{"-R","show-chapter-numbers","false"},		// not applicable
			{"-R","show-verse-numbers","false"},		// not applicable
			{"-R","chapter-number-format","none"},
			{"-R","show-chapter-selector-after-book","false"},	// not applicable
			{"-R","show-verse-selector","false"},		// not applicable
			{"S-","hide-empty-verses","true"},				// [true|false] hide any verses that have no contents?
			{"SR","hide-empty-chapters","true"},			// [true|false] hide any chapters that have no contents?
			{"S-","hide-verse-number-1","true"},			// [true|false] don't show a verse number 1
			// -- Verse of the Day and daily reminder --
			{"S-","verse-of-the-day","false"},			// [true|false] whether to support verse of the day for this program
			{"S-","verse-of-the-day-default","false"},	// [true|false] whether to show the daily verse setting as the default (otherwise default to none)
			{"S-","verse-of-the-day-time","12:00"},		// 24 hour time
			{"S-","verse-of-the-day-christmas-date","default"}, // "default" or ddMMMyy (13Jun76)
			{"S-","verse-of-the-day-easter-date","western"},	// "oriental", "western", or ddMMMyy (13Jun76)
			{"S-","verse-of-the-day-book-collection",""},	// "" or book collection ID
			{"S-","verse-of-the-day-style","default"},	// "default" or "expand"
			{"SR","daily-reminder","false"},			// [true|false] whether to support daily reminder for this program
			{"SR","daily-reminder-default","false"},	// [true|false] whether to show the daily reminder as the default (otherwise default to none)
			{"SR","daily-reminder-time","07:30"},		// 24 hour time

			// -- Text on image --
			{"S-","text-on-image","false"},				// [true|false] include text on image Button/menu item
			{"S-","text-on-image-video","false"},		// [true|false] include in text on image option for videos?
			{"S-","text-on-image-watermark-width","20"},// watermark logo width in percent of image width
			{"S-","text-on-image-watermark-margin","1"},// watermark logo distance from sides in percent of image width
			{"S-","text-on-image-watermark-position","bottom-right"},// See ImagePosition class for the possible values.

			// -- Layout Configurations --
			{"S-","layout-config-change-nav-drawer-menu","true"},
			{"S-","layout-config-change-toolbar-button","true"},
			{"S-","layout-config-change-viewer-button","true"},
			{"S-","layout-config-first-launch","false"},

			// -- Security --
			{"SR","security-prevent-screenshots","false"},	// [true|false] whether to prevent screenshots

			// -- Settings --
			{"SR","settings-app-layout-direction","false"},			// [true|false] whether to show app layout direction on the settings page
			{"SR","settings-book-selection","true"},				// [true|false] whether to show book selection (e.g. list) on the settings page
			{"SR","settings-interface-language","true"},			// [true|false] whether to show interface language selection on the settings page
			{"S-","settings-red-letters","false"},					// [true|false] whether to show enable red letters on the settings page
			{"SR","settings-daily-reminder","false"},				// [true|false] whether to show enable daily reminder on the settings page
			{"SR","settings-daily-reminder-time","false"},			// [true|false] whether to show daily reminder time on the settings page
			{"S-","settings-verse-of-the-day","false"},				// [true|false] whether to show enable verse of the day on the settings page
			{"S-","settings-verse-of-the-day-time","false"},		// [true|false] whether to show verse of the day time on the settings page
			{"S-","settings-verse-of-the-day-book-collection","false"},	// [true|false] whether to show verse of the day book collection on the settings page
			{"SR","settings-display-images-in-bible-text","true"},	// [true|false] whether to show how to display images in bible text on the settings page
			{"SR","settings-display-videos-in-bible-text","true"},	// [true|false] whether to show how to display videos in bible text on the settings page
			{"SR","settings-show-border","true"},				// [true|false] whether to show window appearance (border around panes) on the settings page
			{"S-","settings-verse-numbers","true"},			// [true|false] whether to show verse number settings on the settings page
			{"S-","settings-verse-layout","true"},				// [true|false] whether to show verse layout on the settings page
			{"S-","settings-verse-selection","true",},			// [true|false] whether to show verse selection settings on the settings page
			{"S-","settings-glossary-links","true"},			// [true|false] whether to show the glossary links settings on the settings page
			{"SR","settings-audio-highlight-phrase","true"},	// [true|false] whether to show the highlight spoken phrase setting on the settings page
			{"SR","settings-audio-speed","true"},				// [true|false] whether to show the audio speed settings on the settings page
			{"SR","settings-audio-download-mode","true"},		// [true|false] whether to show the audio download mode setting on the settings page
			{"SR","settings-audio-access-method","true"},		// [true|false] whether to show the audio download-for-offline-use button on the settings page
			{"SR","settings-video-access-method","true"},		// [true|false] whether to show how to access videos setting on the settings page
			{"SR","settings-keep-screen-on","true"},			// [true|false] whether to show the keep screen on setting on the settings page
			{"SR","settings-share-usage-data","true"},			// [true|false] whether to show the share usage data setting on the settings page
			{"SR","share-app-link","false"},					// [true|false] whether to show the share app link on the settings page
			{"SR","share-download-app-link","false"},			// [true|false] whether to show the share download app link on the settings page
			{"SR","share-download-app-link-url","",},			// "", or the Google Play URL or none
			{"SR","share-apk-file","true"},						// [true|false] whether to show the share APK file on the settings page
			{"SR","settings-resize-keyboard","true"},			// [true|false] whether to show the "resize when keyboard pops up" setting

			{"S-","user-accounts","false"},
			{"S-","user-account-data-deletion-url","",},
	};

	/**
	 * Rows here have only {name, value}, with no programs column, so the same epub defaults apply
	 * to every program and are read with indexes 0 and 1 rather than 1 and 2.
	 */
	private static final String[][] DEFAULT_EPUB_FEATURES = {
		// -- Book Item Styles --
			{"epub-toc-book-names","true"},				// [true|false] whether to put book names as top-level items in the table of contents even if the file has none
			{"epub-toc-chapter-numbers","true"},		// [true|false] whether to put chapter numbers in the table of contents even if the file has none
			{"epub-toc-section-headings","true"},		// [true|false] whether to put Section Headings in the table of contents even if the file has none
	};

	/**
	 * Same three-column layout as DEFAULT_FEATURES, filtered by program in
	 * addDefaultBookCollectionFeatures.
	 */
	private static final String[][] DEFAULT_BOOK_COLLECTION_FEATURES = {
			// -- References Task --
			{"SR","show-scripture-refs","true"},		// [true|false] whether to show scripture references as hyperlinks
			{"SR","ref-chapter-verse-separator",":"},	// The character to use to separate the chapter number from the verse numbers
			{"SR","ref-verse-range-separator","-"},		// The character to use to separate the verse numbers of a range
			{"SR","ref-verse-list-separator",","},		// The character to use to separate list items
			{"SR","ref-chapter-range-separator","—"},			// Chapter range separator
			{"SR","ref-chapter-list-separator",";"},			// Chapter list separator
			{"SR","ref-extra-material",""},			// Any extra characters to recognize that a scripture reference follows.
			{"S-","ref-parse-introductions","false"},	// [true|false] Whether to parse scripture references in introductions
			{"S-","ref-parse-glossary","false"},		// [true|false] Whether to parse scripture references in glossary items
			// -- Footnotes Task and Cross Refs Task --
			{"SR","show-footnotes","true"},				// [true|false] whether to show footnotes in this book collection
			{"SR","footnote-caller-type","default"},	// default (a), numeric, none, custom (uses defined caller symbol), chapterVerse
			{"SR","footnote-caller-symbol",""},			// Any single character or "" - ignored if footnote-caller-type is default
			{"SR","footnote-caller-no-caller-to-auto","true"},	// [true|false] whether to use automatic book collection settings when there are no caller entries
			// -- Cross-Reference Task --
			{"SR","show-cross-refs","true"},			// [true|false] whether to show cross references in this book collection
			{"SR","crossref-caller-type","default"},	// default (a), numeric, none, custom (uses defined caller symbol), chapterVerse
			{"SR","crossref-caller-symbol",""},			// Any single character or "" - ignored if crossref-caller-type is default
			{"SR","crossref-caller-no-caller-to-auto","true"},	// [true|false] whether to use automatic book collection settings when there are no caller entries
			// -- Numerals Task --
			{"SR","numerals-type","default"},			// default (hindi), latin (English & European), hindi (traditional Arabic), arabic, cjk, or custom - defined in config.xml
			// -- Tools Task --
			{"SR","bc-allow-copy-text","true"},			// [true|false] offer Copy Text in the text selection popup menu
			{"SR","bc-allow-long-press-select","true"},	// [true|false] allow the long-press feature to start text selection
			{"SR","bc-allow-share-text","true"},		// Allow sharing the text?
			{"S-","bc-allow-text-on-image","true"},		// [true|false] whether to allow any 'Text on image' button for this book collection
			{"S-","bc-allow-text-on-image-edit-text","true"},// [true|false] whether to allow Edit Text option in the 'Text on image' button for this book collection
			{"S-","bc-allow-verse-of-the-day","true"},	// [true|false] whether to allow Verse of the day this book collection
			{"SR","bc-allow-share-audio","false"},		// [true|false] whether to allow sharing audio
			{"SR","bc-allow-share-video","false"},		// [true|false] whether to allow sharing video
			// -- Layout Task --
			{"SR","bc-layout-allow-single-pane","true"},	// [true|false] whether to allow Single-Pane layout
			{"S-","bc-layout-allow-two-pane","true"},		// [true|false] whether to allow Two-Pane layout
			{"S-","bc-layout-allow-verse-by-verse","true"},	// [true|false] whether to allow Verse by Verse layout
			{"SR","bc-layout-selector-single-pane","true"},	// Show single-pane in the layout selector
			{"S-","bc-layout-selector-two-pane-1","true"},	// [true|false] Show in the two pane layout selector
			{"S-","bc-layout-selector-two-pane-2","true"},	// [true|false] Show in the two pane layout selector
			{"S-","bc-layout-selector-verse-by-verse-1","true"},// [true|false] Show in the verse by verse layout selector
			{"S-","bc-layout-selector-verse-by-verse-2","true"},// [true|false] Show in the verse by verse layout selector
			{"SR","bc-layout-restricted","false"},			// [true|false] Whether all book collections are restricted to Single-Pane layout. Overrides Layout features definitions.
			// -- Study Bible Layout feature on --
			{"S-","study-bible-explanatory-text-box","false"},	// [true|false] whether to show the explanatory text boxes above the sidebars? 
			{"S-","study-bible-explanatory-text-collapsible","false"},	// [true|false] whether to show the explanatory text boxes above the sidebars as collapsible titles?
			{"S-","study-bible-sidebars-collapsible","true"},	// [true|false] whether to show the sidebars as collapsible titles?
			{"S-","study-bible-footnote-keyword-links","true"},	// [true|false] whether to highlight keywords with links to a popup when they appear in the study Bible footnote sidebar?
	};
	
	public static final int DEFAULT_STORY_IMAGE_MAX_HEIGHT = 45;
	
	/**
	 * Adds the app-level defaults for the config's own program using add, not addOrModify.
	 */
	public static void addDefaultFeatures(Config config) {
		Features features = config.getFeatures();
		addDefaultFeatures(config.getProgram(), features, false);
	}

	/**
	 * Uses the program passed in rather than the config's own, and calls addOrModify so that
	 * existing features can be reset to this program's defaults.
	 */
	public static void addOrModifyDefaultFeatures(Config config, AppBuilderProgram program) {
		Features features = config.getFeatures();
		addDefaultFeatures(program, features, true);
	}

	/**
	 * Builds a fresh Features holding only the app-level defaults for the given program.
	 */
	public static Features getDefaultFeatures(AppBuilderProgram program) {
		Features features = new Features();
		addDefaultFeatures(program, features, false);
		return features;
	}
	
	/**
	 * Shared loop for the app-level defaults. allowModify chooses between addOrModify and add on
	 * the target Features.
	 */
	private static void addDefaultFeatures(AppBuilderProgram program, Features features, boolean allowModify) {
		// Any program other than RAB, including null, is treated as SAB. Exactly one of fSAB and
		// fRAB is therefore true, so an "SR" row is always included and an "S-" or "-R" row only
		// for its own program.
		boolean fSAB = program == AppBuilderProgram.RAB ? false : true;
		boolean fRAB = program == AppBuilderProgram.RAB ? true : false;
		// loop through the list of default features
		for (String[] feature: DEFAULT_FEATURES) {
			String programs = feature[0];
			// A row needs the letter of the current program in its programs column. For example,
			// with RAB the row {"-R","history","false"} is included and {"S-","history","true"} is
			// skipped.
			boolean fInclude = (fSAB && programs.contains("S")) || (fRAB && programs.contains("R"));
			if (fInclude) {
				if (allowModify)
					features.addOrModify(feature[1], feature[2]);
				else
					features.add(feature[1], feature[2]);
			}
		}
	}

	/**
	 * Adds the book-collection defaults for the program, with the same RAB versus non-RAB
	 * filtering as the app-level defaults, always through add.
	 */
	public static void addDefaultBookCollectionFeatures(AppBuilderProgram program, Features features) {
		boolean fSAB = program == AppBuilderProgram.RAB ? false : true;
		boolean fRAB = program == AppBuilderProgram.RAB ? true : false;
		// loop through the list of default features
		for (String[] feature: DEFAULT_BOOK_COLLECTION_FEATURES) {
			String programs = feature[0];
			boolean fInclude = (fSAB && programs.contains("S")) || (fRAB && programs.contains("R"));
			if (fInclude)
				features.add(feature[1], feature[2]);
		}
	}

	public static Features getDefaultBookCollectionFeatures(AppBuilderProgram program) {
		Features features = new Features();
		addDefaultBookCollectionFeatures(program, features);
		return features;
	}
	
	/**
	 * Adds the epub defaults with no program filtering.
	 */
	public static void addDefaultEpubFeatures(Features features) {
		// loop through the list of default features
		for (String[] feature: DEFAULT_EPUB_FEATURES) {
			features.add(feature[0], feature[1]);
		}
	}
}
