/*
 * Lists the tag names recognized in scripture configuration, each with a full name and an optional
 * short alias, and maps text back to a constant. A static map keyed by both kinds of name is
 * filled once when the enum class initializes. fromString reads that map and falls back to
 * UNKNOWN, while matchesTag compares one constant's names directly against the given text.
 */
package org.renvaren.app.lib.scripture.parser.config;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;

public enum ScriptureConfigTag {
    /**
     * fromString returns this for null or unrecognized text, and its own name "unknown" also maps
     * to it.
     */
    UNKNOWN("unknown", ""),
    A("a", ""),
    B("b", ""),
    I("i", ""),
    U("u", ""),
    /**
     * An empty second argument means no short alias, and only non-blank aliases are added to the
     * lookup map.
     */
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
    private final String mShortTag;

    /**
     * Holds every full tag and every non-blank short tag, so "sg" and "sub-group" both resolve to
     * SUB_GROUP. Keys must be unique across both kinds, because a later put would replace an
     * earlier entry.
     */
    private static final Map<String, ScriptureConfigTag> mlookup = new HashMap<>();
    static {
        // Java builds all enum constants before the rest of the static initialization runs, so
        // allOf sees the full set here, in declaration order.
        for (ScriptureConfigTag t : EnumSet.allOf(ScriptureConfigTag.class)) {
            mlookup.put(t.getTag(), t);
            if (t.hasShortTag()) {
                mlookup.put(t.getShortTag(), t);
            }
        }
    }

    //region Constructor(s)
    ScriptureConfigTag(final String tag, final String shortTag) {
        mTag = tag;
        mShortTag = shortTag;
    }
    //endregion

    //region Public method(s)
    public String getTag() {
        return mTag;
    }

    public String getShortTag() {
        return mShortTag;
    }

    public boolean hasShortTag() {
        return StringUtils.isNotBlank(mShortTag);
    }

    public boolean matchesTag(String tag) {
        // The comparison is exact and case-sensitive, so TIMING_FILENAME matches "timing-filename"
        // and "y" but not "Y".
        return (mTag.equals(tag) || ((mShortTag != null) && mShortTag.equals(tag)));
    }

    public static ScriptureConfigTag fromString(String text) {
        // Null text is handled before the map lookup. The lookup is exact, so "BOOK" or " book"
        // yields UNKNOWN rather than BOOK.
        ScriptureConfigTag tag = (text != null) ? mlookup.get(text) : null;
        return (tag != null) ? tag : ScriptureConfigTag.UNKNOWN;
    }
    //endregion
}
