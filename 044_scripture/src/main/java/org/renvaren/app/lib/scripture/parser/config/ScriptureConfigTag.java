/*
 * Resolves configuration tag text to enum constants. Each constant carries a full tag and a short
 * tag, which is empty when the constant has none. A static map, filled once when the class
 * initializes, indexes both forms so that fromString is a single exact lookup. matchesTag instead
 * compares text against one constant's own two tags without using the map.
 */
package org.renvaren.app.lib.scripture.parser.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

public enum ScriptureConfigTag {
    /**
     * Returned by fromString for null or unrecognized text, so callers receive a constant rather
     * than null.
     */
    UNKNOWN("unknown", ""),
    A("a", ""),
    B("b", ""),
    I("i", ""),
    U("u", ""),
    /**
     * The second argument is the short alias: "v" resolves to ABBREV just as "abbrev" does.
     */
    ABBREV("abbrev", "v"),
    API_KEY("api-key", ""),
    APP_KEY("app-key", ""),
    ASSISTANT("assistant", ""),
    AUDIO("audio", ""),
    AUDIO_CHAPTERS("audio-chapters", ""),
    AUDIO_IMAGE_FILENAME("audio-image-filename", ""),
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

    private final String mTag;
    /**
     * An empty value means the constant has no short form; hasShortTag treats blank values the
     * same way.
     */
    private final String mShortTag;

    ScriptureConfigTag(final String tag, final String shortTag) {
        mTag = tag;
        mShortTag = shortTag;
    }

    public String getTag() {
        return mTag;
    }

    public String getShortTag() {
        return mShortTag;
    }

    /**
     * The static block uses this to decide whether to index the short form as well, so blank short
     * tags never become map keys.
     */
    public boolean hasShortTag() {
        return StringUtils.isNotBlank(mShortTag);
    }

    /**
     * Case-sensitive equality, tried on the full tag first and then on the short tag; e.g.
     * CHAPTER_NUMBERS matches both "chapter-numbers" and "cn".
     */
    public boolean matchesTag(final String tag) {
        return ((mTag.equals(tag)) ||
                ((mShortTag != null) && mShortTag.equals(tag)));
    }

    /**
     * Matching is exact and case-sensitive, so "cn" gives CHAPTER_NUMBERS while "CN" or " cn"
     * gives UNKNOWN.
     */
    public static ScriptureConfigTag fromString(final String text) {
        final ScriptureConfigTag tag = (text != null) ? mlookup.get(text) : null;
        return (tag != null) ? tag : ScriptureConfigTag.UNKNOWN;
    }

    // Lookup by both the full tag and the short tag (if any)
    private static final Map<String, ScriptureConfigTag> mlookup;
    /**
     * Enum constants are created before this block runs, so allOf sees every constant.
     */
    static
    {
        mlookup = new HashMap<String, ScriptureConfigTag>();
        // If two constants ever share a key, put replaces the earlier entry and the later constant
        // in declaration order wins.
        for (ScriptureConfigTag t : EnumSet.allOf(ScriptureConfigTag.class)) {
            mlookup.put(t.getTag(), t);
            if (t.hasShortTag()) {
                mlookup.put(t.getShortTag(), t);
            }
        }
    }
}
