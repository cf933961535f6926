/*
 * Narrows a list of song items to those matching a search query by number, title or song text.
 * filter normalizes the query and keeps each item that passes any of the three tests. Song text
 * comes from a map that is built from the book's chapters on first use and then reused. The query
 * and every compared value go through the same normalize step, so case and accents do not affect a
 * match.
 */
package org.renvaren.app.lib.scripture.misc;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.SongItem;
import org.renvaren.app.lib.scripture.library.SongItems;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;
import org.renvaren.app.lib.scripture.writer.TextWriter;

public class SongFilter {
    private final BookCollection mBookCollection;
    private final Book mBook;
    private final TextWriter mWriter;
    /**
     * Filled once by getSongContents and never reset, so changes to the book after the first text
     * lookup are not seen.
     */
    private Map<Integer, String> mSongContents = null;

    //region Constructor(s)
    public SongFilter(BookCollection collection,
                      Book book,
                      TextWriter writer) {
        mBookCollection = collection;
        mBook = book;
        mWriter = writer;
    }
    //endregion

    //region Public method(s)
    public SongItems filter(SongItems songItems, String filterText) {
        // With a null list or a blank query, the input list itself is returned, not a new list.
        SongItems items = songItems;

        if ((songItems != null) && StringUtils.isNotBlank(filterText)) {
            // The query is trimmed before normalizing, so " Amen " searches for "amen".
            filterText = normalize(filterText.trim());
            items = new SongItems();
            for (SongItem item : songItems) {
                if (matchesNumber(item, filterText) ||
                        matchesTitle(item, filterText) ||
                        matchesContent(item, filterText))
                    items.add(item);
            }
        }
        return items;
    }

    public String getSongText(int number) {
        String text = getSongContents().get(number);
        // A number with no matching chapter gives an empty string, so matchesContent fails for
        // that item.
        return (text != null) ? text : "";
    }

    public String[] getNumberStrings(SongItem item) {
        // Slot 0 is the plain decimal number, slot 1 is the normalized published character or
        // empty, and slot 2 is the form DisplayWriter.formatNumber gives for this book.
        String[] txtVals = new String[3];
        String ch = "";
        if (item.hasPublishedCharacter())
            ch = normalize(item.getPublishedCharacter());
        txtVals[0] = Integer.toString(item.getNumber());
        txtVals[1] = ch;
        txtVals[2] = DisplayWriter.formatNumber(mBookCollection, mBook, item.getNumber());
        return txtVals;
    }

    public String normalizeTitle(SongItem item) {
        String title = "";
        if (item.getTitle() != null)
            title = normalize(item.getTitle());
        return title;
    }
    //endregion

    //region Private method(s)
    private boolean matchesNumber(SongItem item, String filterText) {
        boolean hasNumber = false;
        for (String numVal : getNumberStrings(item)) {
            // This is a prefix test, so a query of "12" matches song 12 and song 123 but not song
            // 312. The blank check skips an empty published character.
            if (StringUtils.isNotBlank(numVal) && numVal.startsWith(filterText)) {
                hasNumber = true;
                break;
            }
        }
        return hasNumber;
    }

    private boolean matchesTitle(SongItem item, String filterText) {
        return (normalizeTitle(item).contains(filterText));
    }

    private boolean matchesContent(SongItem item, String filterText) {
        // Song text is keyed by chapter number, so this looks up the chapter whose number equals
        // the song number.
        return getSongText(item.getNumber()).contains(filterText);
    }

    private Map<Integer, String> getSongContents() {
        if (mSongContents == null) {
            mSongContents = new HashMap<>();
            if ((mBook != null) && (mBook.getChapters() != null)) {
                for (Chapter chapter : mBook.getChapters()) {
                    StringBuilder contentSoFar = new StringBuilder();
                    for (Element el : chapter.getElements()) {
                        if (el.hasContent()) {
                            // When a writer is present, inline markup is removed so that markup
                            // does not match queries. A space follows each element so that words
                            // from adjacent elements stay apart.
                            String content = (mWriter != null) ? mWriter.removeAllInlineMarkup(el.getContent())
                                    : el.getContent();
                            contentSoFar.append(content).append(' ');
                        }
                    }
                    // If two chapters share a number, the later chapter replaces the earlier one
                    // in the map.
                    mSongContents.put(chapter.getChapterNumber(), normalize(contentSoFar.toString()));
                }
            }
        }
        return mSongContents;
    }

    private String normalize(String text) {
        return StringUtils.stripAccents(text)
                .toLowerCase(Locale.ROOT);
    }
    //endregion
}
