/*
 * Shared base for the reader builder panels. It gives subclasses typed access to the settings and
 * to the app definition as an AppLibrary, and it keeps one lazily created BookManager pointed at
 * the current library. Static helpers refill book, chapter and verse combos, each starting with an
 * empty entry. Another helper looks up the text font for a book or collection.
 */
package org.renvaren.app.builder.common.reader.panel;

import java.awt.Font;
import java.util.List;

import javax.swing.JComboBox;

import org.renvaren.app.builder.common.panel.BasePanel;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;

public class BaseCommonReaderPanel extends BasePanel {
    
    protected boolean mPauseListeners = false;
    private BookManager mBookManager;

    /**
     * Combo entry that stands for a book's introduction in the chapter list.
     */
    public static final String ITEM_INTRODUCTION = "Intro";

    public BaseCommonReaderPanel(CommonReaderSettings settings) {
        super(settings);
    }

    public CommonReaderSettings getSabSettings() {
        return (CommonReaderSettings)getSettings();
    }

    protected AppLibrary getLibrary() {
        // The cast throws ClassCastException if the app definition is not an AppLibrary; a null
        // definition gives null.
        return (AppLibrary)getAppDefinition();
    }
    
    protected boolean hasLibrary() {
        return getLibrary() != null;
    }

    @Override
    public void setAppDefinition(AppDefinition app) {
        super.setAppDefinition(app);
        // A manager created earlier is pointed at the new library. If none exists yet,
        // getBookManager creates one later with whichever library is current at that time.
        if (mBookManager != null) {
            mBookManager.setLibrary(getLibrary());
        }
    }

    protected BookManager getBookManager() {
        if (mBookManager == null) {
            mBookManager = new BookManager(getLibrary(), getSettings());
        }
        return mBookManager;
    }

    /**
     * Each book appears as its id, or as its id and name joined by " - ". A null collection leaves
     * only the empty entry, and a null combo is ignored.
     */
    public static void updateBookIdsInCombo(BookCollection bc, JComboBox<String> cbxBooks, boolean includeBookName) {
        if (cbxBooks != null) {
            cbxBooks.removeAllItems();
            cbxBooks.addItem("");
            if (bc != null) {
                for (Book book : bc.getBooks()) {
                    if (includeBookName) {
                        cbxBooks.addItem(book.getBookId() + " - " + book.getName());
                    }
                    else {
                        cbxBooks.addItem(book.getBookId());
                    }
                }
            }
        }
    }
    
    /**
     * The collection must not be null. The book is loaded before its chapters are read. The
     * introduction entry comes first, but only when requested and when the book has an
     * introduction.
     */
    public static void updateChapterNumbersInCombo(AppLibrary library, BookCollection bc, JComboBox<String> cbxChapters, String bookId, boolean includeIntroduction) {
        if (cbxChapters != null) {
            cbxChapters.removeAllItems();
            cbxChapters.addItem("");
            Book book = bc.getBook(bookId);
            if (book != null) {
                BookManager bm = new BookManager(library);
                bm.loadBookIfNotAlready(bc, book);
                if (includeIntroduction && book.hasIntroduction()) {
                    cbxChapters.addItem(ITEM_INTRODUCTION);
                }
                for (Chapter chapter : book.getChapters()) {
                    cbxChapters.addItem(chapter.getChapterNumberAsString());
                }
            }
        }
    }

    public static void updateVerseNumbersInCombo(AppLibrary library, BookCollection bc, JComboBox<String> cbxVerse, String bookId, String chapterNum) {
        if (cbxVerse != null) {
            cbxVerse.removeAllItems();
            cbxVerse.addItem("");
            // When no collection is given, the book is looked up in the library's first
            // collection.
            BookCollection bcol = bc != null ? bc : library.getFirstBookCollection();
            Book book = bcol.getBook(bookId);
            if (book != null) {
                BookManager bm = new BookManager(library);
                bm.loadBookIfNotAlready(bc, book);

                Chapter chapter = book.getChapter(chapterNum);
                if (chapter != null) {
                    List<String> verses = chapter.getVerseNumbers();
                    for (String verse : verses) {
                        cbxVerse.addItem(verse);
                    }
                }
            }
        }
    }

    /**
     * A book's own styles win unless it uses the defaults; otherwise the collection's styles are
     * used. If the family has no font variant in the config, the no-argument getCustomFont result
     * is used instead. The result is null when there is neither a book with its own styles nor a
     * collection.
     */
    protected Font getCustomFont(BookCollection bc, Book book) {
        org.renvaren.app.lib.common.config.font.Font bookFont;
        Font javaFont = null;
        if (book != null && !book.getStylesInfo().isUseDefaults()) {
            String fontFamily = book.getStylesInfo().getTextFontFamily();
            bookFont = getLibrary().getConfig().getFonts().getFirstFontVariantForFamily(fontFamily);
            javaFont = bookFont != null ? getCustomFont(bookFont) : getCustomFont();
        } else if (bc != null) {
            String fontFamily = bc.getStylesInfo().getTextFontFamily();
            bookFont = getLibrary().getConfig().getFonts().getFirstFontVariantForFamily(fontFamily);
            javaFont = bookFont != null ? getCustomFont(bookFont) : getCustomFont();
        }
        return javaFont;
    }
}
