/*
 * Names each configuration tag by a long text tag and, for some constants, a short alias, and
 * resolves either spelling back to the constant. One static table holds both spellings and is
 * filled once after all constants exist. fromString reads that table and falls back to UNKNOWN
 * rather than null. matchesTag compares against one constant directly, without the table.
 */
package org.renvaren.app.lib.scripture.parser.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

public enum ScriptureConfigTag {
	UNKNOWN("unknown", ""),
	A("a", ""),
	B("b", ""),
	I ("i", ""),
	U ("u", ""),
	ABBREV("abbrev", "v"),
	API_KEY("api-key", ""),
	APP_KEY("app-key", ""),
	ASSISTANT("assistant", ""),
	AUDIO("audio", ""),
	AUDIO_CHAPTERS("audio-chapters", ""),
	AUDIO_IMAGE_FILENAME("audio-image-filename", ""),
	AUDIO_SECTION("audio-section", ""),
	AUDIO_SECTIONS("audio-sections", ""),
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
	CLIENT_ID("client-id", ""),
	CLIENT_SECRET("client-secret", ""),
	CONTEXT("context", ""),
	COUNT("count", "ct"),
	COVER_FILENAME("cover-filename", ""),
	CONTENTS_FILENAME("contents-filename", ""),
	EPUB("epub", ""),
	FCBH_AUDIO("fcbh-audio", ""),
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

	private final String mTag;
	/**
	 * Short alias, such as "cn" for chapter-numbers; constants without an alias pass an empty
	 * string here.
	 */
	private final String mShortTag;

	ScriptureConfigTag(String tag, String shortTag) {
		this.mTag = tag;
		this.mShortTag = shortTag;
	}

	public String getTag() {
		return mTag;
	}

	public String getShortTag() {
		return mShortTag;
	}

	/**
	 * The static block uses this to decide whether the alias also gets its own key in the lookup
	 * table.
	 */
	public boolean hasShortTag() {
		return StringUtils.isNotBlank(mShortTag);
	}

	/**
	 * Accepts either spelling, so for CHAPTER_NUMBERS both "chapter-numbers" and "cn" return true;
	 * comparison is exact and case-sensitive.
	 */
	public boolean matchesTag(String in) {
		return mTag.equals(in) || (mShortTag != null && mShortTag.equals(in));
	}

	/**
	 * Long tags and short aliases share one key space; none of the listed aliases equals another
	 * constant's long tag, so no entry overwrites another.
	 */
	private static final Map<String, ScriptureConfigTag> mlookup = new HashMap<>();

	/**
	 * This block must come after the field above, because static initializers run in textual order
	 * and the map would still be null if the loop ran first.
	 */
	static
	{
		for (ScriptureConfigTag t : EnumSet.allOf(ScriptureConfigTag.class)) {
			mlookup.put(t.getTag(), t);
			if (t.hasShortTag())
				mlookup.put(t.getShortTag(), t);
		}
	}

	/**
	 * Null and unmatched text both yield UNKNOWN, so "cn" and "chapter-numbers" give
	 * CHAPTER_NUMBERS, while "xyz" gives UNKNOWN, just as "unknown" does.
	 */
	public static ScriptureConfigTag fromString(String instr) {
		ScriptureConfigTag tag = instr != null ? mlookup.get(instr) : null;
		return tag != null ? tag : UNKNOWN;
	}
}
