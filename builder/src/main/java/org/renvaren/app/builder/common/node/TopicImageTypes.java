/*
 * Holds the image-type keys that tree nodes return from getImageType, one lowercase,
 * underscore-separated string per topic; PublishingNode, PublishingPwaNode, StylesNode,
 * UserAccountsNode and VideoNode each return one of these constants. All 50 values are distinct,
 * so a key maps to exactly one topic.
 */
package org.renvaren.app.builder.common.node;

/**
 * Declared final with only a private constructor, so it can be neither subclassed nor
 * instantiated; members are read statically, as in TopicImageTypes.TOPIC_STYLES.
 */
public final class TopicImageTypes {
	/**
	 * The shown nodes refer to these by constant name, so a new topic needs a new constant whose
	 * value is not already taken.
	 */
	public static final String TOPIC_ANALYTICS = "analytics";
	public static final String TOPIC_ANDROID = "android";
	public static final String TOPIC_BOOK_NAVIGATION = "book_navigation";
	public static final String TOPIC_BOTTOM_NAVIGATION = "bottom_navigation";
	public static final String TOPIC_CHANGES = "changes";
	public static final String TOPIC_COLORS = "colors";
	public static final String TOPIC_DRAWER = "drawer";
	public static final String TOPIC_FIREBASE = "firebase";
	public static final String TOPIC_FONTS = "fonts";
	public static final String TOPIC_INTERFACE = "interface";
	public static final String TOPIC_IOS = "ios";
	public static final String TOPIC_LINK = "link";
	public static final String TOPIC_NOTIFICATIONS = "notifications";
	public static final String TOPIC_ONBOARDING = "onboarding";
	public static final String TOPIC_PWA = "pwa";
	public static final String TOPIC_SEMANTIC_DOMAINS = "semantic_domains";
	public static final String TOPIC_SHARE = "share";
	public static final String TOPIC_STORE = "store";
	public static final String TOPIC_STYLES = "styles";
	public static final String TOPIC_USER = "user";
	public static final String TOPIC_VIDEO = "video";
	public static final String TOPIC_DATABASE = "database";
	public static final String TOPIC_FIELDS = "fields";
	public static final String TOPIC_ENTRIES = "entries";
	public static final String TOPIC_RADIO = "radio";
	public static final String TOPIC_ICONS = "icons";
	public static final String TOPIC_SECURITY = "security";
	public static final String TOPIC_COLLECTIONS = "collections";
	public static final String TOPIC_CONTENTS = "contents";
	public static final String TOPIC_PUBLISHING = "publishing";
	public static final String TOPIC_ABOUT = "about";
	public static final String TOPIC_GENERIC = "generic";
	public static final String TOPIC_FORMATTING = "formatting";
	public static final String TOPIC_LEXICON = "lexicon";
	public static final String TOPIC_INDEXES = "indexes";
	public static final String TOPIC_GRAPHICS = "graphics";
	public static final String TOPIC_PLANS = "plans";
	public static final String TOPIC_KEYBOARD = "keyboard";
	/**
	 * TOPIC_IMAGE and TOPIC_TEXT_IMAGE, like TOPIC_APP and TOPIC_APP_LAUNCH, are separate keys
	 * even though one value ends or begins with the other.
	 */
	public static final String TOPIC_TEXT_IMAGE = "text_image";
	public static final String TOPIC_AUDIO = "audio";
	public static final String TOPIC_IMAGE = "image";
	public static final String TOPIC_ANNOTATIONS = "annotations";
	public static final String TOPIC_FLASHCARDS = "flashcards";
	public static final String TOPIC_EPUB = "epub";
	public static final String TOPIC_DOCUMENTS = "documents";
	public static final String TOPIC_FEEDS = "feeds";
	public static final String TOPIC_WRITING_SYSTEM = "writing_system";
	public static final String TOPIC_ASSISTANT = "assistant";
	public static final String TOPIC_APP = "app";
	public static final String TOPIC_APP_LAUNCH = "app_launch";
	
	/**
	 * Private and empty, it exists only to stop instances being created.
	 */
	private TopicImageTypes() {}
}
