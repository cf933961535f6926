/*
 * Holds string constants naming dictionary features and settings, so each name is spelled in one
 * place. The groups cover index filtering, entry display and sharing, user contributions, the
 * lexicon fingerprint, semantic-domain browsing, flashcards, and writing-system options. The class
 * has no state or methods, only public static final String fields.
 */
package org.renvaren.app.lib.dictionary.config;

public class DictionaryFeatureName {
	public static final String REPLACE_UNDERSCORE_BY_SPACE = "replace-underscore-space";
	public static final String FORMAT_HOMONYM_NUMBER = "format-homonym-number";
	public static final String OMIT_INDEX_ITEMS_STARTING_WITH = "omit-index-items-starting-with";
	public static final String OMIT_INDEX_ITEMS_STARTING_WITH_CHARS = "omit-index-items-starting-with-chars";
	public static final String OMIT_INDEX_ITEMS_STARTING_WITH_DIGIT = "omit-index-items-starting-with-digit";
	public static final String OMIT_INDEX_ITEMS_LONGER_THAN = "omit-index-items-longer-than";
	public static final String OMIT_INDEX_ITEMS_LONGER_THAN_NUMBER = "omit-index-items-longer-than-number";
	public static final String MODIFY_SINGLE_ENTRY_STYLES = "modify-single-entry-styles";
	public static final String SUMMARY_GLOSS_PART_OF_SPEECH = "summary-gloss-part-of-speech";
	public static final String SHARE_ENTRY = "share-entry";
	public static final String PUBLICATION = "publication";

	public static final String PROPOSE_WORD = "propose-word";
	public static final String COMMENT_ENTRY = "comment-entry";
	public static final String CONTRIBUTE_TEXT = "contribute-text";
	public static final String CONTRIBUTE_AUDIO = "contribute-audio";
	public static final String CONTRIBUTE_PHOTO = "contribute-photo";
	public static final String CONTRIBUTE_PRIVACY_NOTICE = "contribute-privacy-notice";
	public static final String CONTRIBUTE_COMMENT_INTRO = "contribute-comment-intro";
	public static final String CONTRIBUTE_PROPOSE_INTRO = "contribute-propose-intro";
	public static final String CONTRIBUTE_SEND_METHOD = "contribute-send-method";
	public static final String CONTRIBUTE_FIREBASE_URL = "contribute-firebase-url";
	/**
	 * These two hold single words without a hyphenated prefix, unlike the constants around them.
	 */
	public static final String CONTRIBUTE_SEND_SHARE = "share";
	public static final String CONTRIBUTE_SEND_FIREBASE = "firebase";

	public static final String LEXICON_FINGERPRINT = "lexicon-fingerprint";

	public static final String BROWSE_SEMANTIC_DOMAINS = "browse-semantic-domains";
	public static final String SEMANTIC_DOMAIN_TRAIT = "semantic-domain-trait";
	public static final String SEMANTIC_DOMAIN_NAMES_LANG = "semantic-domain-names-lang";
	public static final String SEMANTIC_DOMAIN_SHOW_COUNTS = "semantic-domain-show-counts";

	public static final String FLASHCARDS = "flashcards";

	public static final String WRITING_SYSTEM_SUMMARY_GLOSS = "summary-gloss";
	public static final String WRITING_SYSTEM_GENERATED_ALPHABET = "generated-alphabet";
}
