package org.renvaren.app.lib.scripture.parser.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

/**
 * This enumeration provides the various Scripture config tags, its full tag,
 * and its short tag (if it has one).
 */
public enum ScriptureConfigTag
{

	/** For an unknown tag */
	UNKNOWN("unknown", ""),

	A("a", ""),
	B("b", ""),
	I("i", ""),
	U("u", ""),

	ABBREV("abbrev", "v"),
	API_KEY("api-key", ""),
	APP_KEY("app-key", ""),
	ASSISTANT("assistant", ""),
	AUDIO("audio", ""),
	AUDIO_CHAPTERS("audio-chapters", ""),
	AUDIO_IMAGE_FILENAME("audio-image-filename", ""),
	AUDIO_STORY_BOOK("audio-story-book", ""),
	BACKGROUND_FILENAME("background-filename", ""),
	BASE_URL("base-url", ""),
	BOOK("book", ""),
	BOOKS("books", ""),
	BOOK_COLLECTION_NAME("book-collection-name", ""),
	BOOK_COLLECTION_ABBREV("book-collection-abbrev", ""),
	BOOK_COLLECTION_DESCRIPTION("book-collection-description", ""),
	BOOK_CONTEXT("book-context", ""),
	BOOK_DETAILS("book-details", ""),
	BOOK_DETAILS_FILENAME("book-details-filename", "bd"),
	BOOK_TAB("book-tab", ""),
	BOOK_TABS("book-tabs", ""),
	BOOKSHELF("bookshelf", ""),
	CANON_NAME("canon-name", ""),
	CHAPTER_NUMBERS("chapter-numbers", "cn"),
	CONTEXT("context", ""),
	COUNT("count", "ct"),
	COVER_FILENAME("cover-filename", ""),
	CONTENTS_FILENAME("contents-filename", ""),
	EPUB("epub", ""),
	FILE("file", ""),
	FONT_CHOICE("font-choice", ""),
	FONT_CHOICE_FAMILY("font-choice-family", ""),
	FOOTER("footer", ""),
	GROUP("group", "g"),
	HEADING("heading", ""),
	IMAGE_FILENAME("image-filename", ""),
	IMAGE_MOTION("image-motion", ""),
	KEYBOARD_ID("keyboard-id", ""),
	LANGUAGE_CODE("language-code", ""),
	LAYOUT("layout", ""),
	LAYOUTS("layouts", ""),
	LAYOUT_COLLECTION("layout-collection", ""),
	LINE_HEIGHT("line-height", ""),
	MARKER("marker", ""),
	MODEL("model", ""),
	NAME("name", "n"),
	NUMERAL_SYSTEM("numeral-system", ""),
	PAGE("page", ""),
	PLAN("plan", ""),
	PORTIONS("portions", ""),
	PROMPT("prompt", ""),
	PROVIDER("provider", ""),
	RADIO_STATION("radio-station", ""),
	RESOURCE_COLLECTION("resource-collection", ""),
	RESOURCE_COLLECTION_CONFIG("resource-collection-config", ""),
	ROLE("role", ""),
	SONG_INDEX_BY_NUMBER_FILENAME("song-index-by-number-filename", ""),
	SONG_INDEX_BY_TITLE_FILENAME("song-index-by-title-filename", ""),
	SOURCE("source", ""),
	STREAM_URL("stream-url", ""),
	STYLES_INFO("styles-info", ""),
	SUB_GROUP("sub-group", "sg"),
	TAB_TYPE("tab-type", ""),
	TASK("task", ""),
	TASKS("tasks", ""),
	TEXT_DIRECTION("text-direction", ""),
	TEXT_FONT("text-font", ""),
	TEXT_SIZE("text-size", ""),
	TIMING_FILENAME("timing-filename", "y"),
	TITLE("title", ""),
	VERSE_MAPPING("verse-mapping", ""),
	VERSE_NUMBER_STYLE("verse-number-style", "");

	/** For matching Scripture config tag to {@link ScriptureConfigTag} enum value */
	private static final Map<String, ScriptureConfigTag> mlookup = new HashMap<>();
	static {
		// Both the full and short tags map to the same value. Every key must be unique across both
		// sets, or a later value silently overwrites an earlier one.
		for (ScriptureConfigTag t : EnumSet.allOf(ScriptureConfigTag.class)) {
			mlookup.put(t.getTag(), t);
			// Values with a blank short tag add no short key, so the empty string never maps to
			// any of them.
			if (t.hasShortTag())
				mlookup.put(t.getShortTag(), t);
		}
	}

	/** The config tag */
	private final String mTag;

	/** The short (abbreviated) config tag */
	private final String mShortTag;

	/**
	 * Creates a new instance of <code>ScriptureConfigTag</code>
	 */
	ScriptureConfigTag(final String tag, final String shortTag) {
		mTag = tag;
		mShortTag = shortTag;
	}

	/**
	 * Returns the config tag.
	 */
	public String getTag() {
		return mTag;
	}

	/**
	 * Returns the short (abbreviated) config tag.
	 */
	public String getShortTag() {
		return mShortTag;
	}

	/**
	 * Returns true if this enum has a short (abbreviated) variant of the tag.
	 */
	public boolean hasShortTag()
	{
		return StringUtils.isNotBlank(mShortTag);
	}

	/**
	 * Returns true if the given tag is the full length or short tag.
	 */
	public boolean matchesTag(final String tag)
	{
		// Exact, case-sensitive comparison. A value with an empty short tag also matches the empty
		// string.
		return mTag.equals(tag) || (mShortTag != null && mShortTag.equals(tag));
	}

	/**
	 * Gets the enum state from string
	 */
	public static ScriptureConfigTag fromString(final String text) {
		// The lookup is case-sensitive. Null or any text without an exact match gives UNKNOWN,
		// never null, and "unknown" itself also maps to UNKNOWN.
		final ScriptureConfigTag tag = (text != null ? mlookup.get(text) : null);
		return (tag != null ? tag : UNKNOWN);
	}
}
