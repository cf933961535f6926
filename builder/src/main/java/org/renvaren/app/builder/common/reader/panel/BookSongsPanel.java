/*
 * Shows a book's songs in two tabs, one listing them by number and one by title, each held in its
 * own SongItemsTablePane. update() fills both tables from the current book. The by-number list is
 * read from the book as stored. The by-title list is built by BookManager from the book collection
 * only when the book has none yet, then stored on the book. Call setBook() and setBookCollection()
 * before update().
 */
package org.renvaren.app.builder.common.reader.panel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.SongItemsTablePane;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.SongItems;

/**
 * This is the song information within a book.
 */
public class BookSongsPanel extends BaseCommonReaderPanel {

    // SETTINGS
    private Book mBook;
    /**
     * This is only used when the by-title list has to be built for the first time.
     */
    private BookCollection mBookCollection;

    // GUI
    private final JTabbedPane mTabs;
    private SongItemsTablePane mTabSongsByNumberTable;
    private SongItemsTablePane mTabSongsByTitleTable;

    /**
     * constructor
     * @param settings
     */
    public BookSongsPanel(CommonReaderSettings settings) {
        super(settings);
        setLayout(new BorderLayout());

        mTabs = new JTabbedPane();

        // The border adds a small gap on the top and left and none on the right or bottom.
        mTabs.setBorder(new EmptyBorder(3, 4, 0, 0));

        addTabs();

        add(mTabs, BorderLayout.CENTER);
    }

    private void addTabs() {
        // songs by number
        JPanel tabSongsByNumber = new JPanel();
        tabSongsByNumber.setLayout(new BorderLayout());
        // Both tables use the same settings object, so they differ only in the song list each is
        // given.
        mTabSongsByNumberTable = new SongItemsTablePane(getSettings());
        tabSongsByNumber.add(mTabSongsByNumberTable, BorderLayout.CENTER);
        mTabs.add(tabSongsByNumber, getString("Book_Songs_By_Number"));

        // songs by title
        JPanel tabSongsByTitle = new JPanel();
        tabSongsByTitle.setLayout(new BorderLayout());
        mTabSongsByTitleTable = new SongItemsTablePane(getSettings());
        tabSongsByTitle.add(mTabSongsByTitleTable, BorderLayout.CENTER);
        mTabs.add(tabSongsByTitle, getString("Book_Songs_By_Title"));
    }

    @Override
    public void update() {
        mPauseListeners = true;

        // With no book set, both tables keep whatever they showed before.
        if (mBook != null) {
            mTabSongsByNumberTable.setSongItems(mBook.getSongItemsByNumber());
            mTabSongsByNumberTable.updateTable();

            // build the sorted song items if we haven't yet
            if (!mBook.hasSongItemsByTitle()) {
                // The sorted list is cached on the book through setSongItemsByTitle, so later
                // updates for the same book skip this step.
                SongItems songItems = BookManager.getSortedSongItemsByTitle(getBookCollection(), mBook);
                mBook.setSongItemsByTitle(songItems);
            }

            // This reads back from the book rather than the local songItems, so the cached and
            // newly built paths behave the same.
            mTabSongsByTitleTable.setSongItems(mBook.getSongItemsByTitle());
            mTabSongsByTitleTable.updateTable();
        }

        // The flag is lowered only after both tables have been refreshed.
        mPauseListeners = false;
    }

    public Book getBook() {
        return mBook;
    }

    public void setBook(Book book) {
        mBook = book;
    }

    public BookCollection getBookCollection() {
        return mBookCollection;
    }

    public void setBookCollection(BookCollection bc) {
        mBookCollection = bc;
    }
}
