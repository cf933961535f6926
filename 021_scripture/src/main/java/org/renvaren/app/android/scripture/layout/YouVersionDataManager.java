/*
 * Connects the scripture library to the YouVersion platform. It adds a Bible as a book collection
 * by fetching the Bible details and then its book list, and it saves each such collection as XML
 * under "<app files>/youversion/bible-<id>". loadUserAddedBookCollections reads those XML files
 * back into the library. Chapters are fetched on demand: the platform's HTML is converted to USFM
 * lines, written to a per-chapter cache file and parsed into the Chapter, and later requests try
 * that cache first. requestChapterIfNeeded merges requests for the same chapter that overlap in
 * time by keying listeners on a request id, and it notifies all of them when the one underlying
 * request ends. A single lazily created platform manager is shared by every request, and its app
 * key is refreshed from the library config each time it is fetched.
 */
package org.renvaren.app.android.scripture.layout;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renvaren.app.android.common.FileManager;
import org.renvaren.app.android.common.utils.FileUtils;
import org.renvaren.app.lib.common.FileManagerCommon;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.parser.config.ConfigParser;
import org.renvaren.app.lib.scripture.parser.sfm.SfmParser;
import org.renvaren.app.lib.scripture.writer.ScriptureConfigWriter;
import org.renvaren.app.lib.scripture.youversion.ResponseListener;
import org.renvaren.app.lib.scripture.youversion.YouVersionPlatformManager;
import org.renvaren.app.lib.scripture.youversion.response.BibleItem;
import org.renvaren.app.lib.scripture.youversion.response.BookItem;
import org.renvaren.app.lib.scripture.youversion.response.ChapterItem;

public class YouVersionDataManager {
    private final AppLibrary mLibrary;
    private final FileManager mFileManager;
    /**
     * Created by getPlatformManager on first use; the Bible it last fetched is also what
     * getBibleInfo returns.
     */
    private YouVersionPlatformManager mPlatformManager;
    /**
     * Ids (see getChapterRequestId) of chapter requests still in flight; read and changed only
     * inside synchronized methods of this object.
     */
    private final Set<String> mPendingChapterRequestIds = new HashSet<>();
    /**
     * Listeners waiting on each request id. The list is removed together with the id when the
     * request ends, so each listener is called at most once.
     */
    private final Map<String, List<ResponseListener>> mPendingChapterListeners = new HashMap<>();

    private static final String YOUVERSION_DATA_FOLDER = "youversion";
    private static final String BOOK_COLLECTION_FILENAME = "book-collection.xml";
    /**
     * Used both for cached chapter files and for the filename that markBookAsFromYouVersion gives
     * YouVersion books.
     */
    private static final String YOUVERSION_RUNTIME_FILENAME_EXT = ".yvr";

    public YouVersionDataManager(AppLibrary library, FileManager fileManager) {
        mLibrary = library;
        mFileManager = fileManager;
    }

    /**
     * Reports an error when the chapter is not eligible, then tries the local cache, and calls the
     * platform only on a cache miss. A cache hit reports the literal "CACHED" instead of a
     * response body. On a network success the chapter is cached and parsed before the caller is
     * told, so the callback can already read the chapter. This method does no de-duplication;
     * requestChapterIfNeeded adds that.
     */
    public void requestChapter(final BookCollection bc, final Book book,
            final Chapter chapter, final ResponseListener listener) {
        if (!shouldLoadChapter(bc, book, chapter)) {
            listener.onResponseError("YouVersion is not configured for this chapter.");
            return;
        }

        if (loadChapterFromCacheIfAvailable(bc, book, chapter)) {
            listener.onResponseSuccess("CACHED");
            return;
        }

        final YouVersionPlatformManager manager = getPlatformManager();
        manager.requestPassage(bc.getYouVersionBibleId(), book.getBookId(), chapter.getChapterNumber(), new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                // The listener below still receives the raw HTML response, not these USFM lines.
                List<String> usfmLines = manager.parseHtmlToUsfm(chapter.getChapterNumber(), response);
                saveChapterToCache(bc, book, chapter, usfmLines);
                loadChapterFromUsfmLines(book, chapter, usfmLines);
                listener.onResponseSuccess(response);
            }

            @Override
            public void onResponseError(String error) {
                listener.onResponseError(error);
            }

            @Override
            public void onFailure(String message) {
                listener.onFailure(message);
            }
        });
    }

    /**
     * Returns false without calling the listener when nothing needs fetching: a null chapter, a
     * chapter already loaded, or a chapter shouldLoadChapter rejects. Otherwise it returns true,
     * and the listener is called once the shared request ends. The method is synchronized so that
     * checking and recording the pending id is one step.
     */
    public synchronized boolean requestChapterIfNeeded(final BookCollection bc, final Book book,
            final Chapter chapter, final ResponseListener listener) {
        if (chapter == null || chapter.isLoaded() || !shouldLoadChapter(bc, book, chapter)) {
            return false;
        }

        final String requestId = getChapterRequestId(bc, book, chapter);
        // The listener is registered before the pending check, so a caller that joins an in-flight
        // request is notified with the first caller. For example, two views ask for chapter 1 of
        // GEN in collection "ABC"; the second finds "ABC|GEN.1" pending, is added to its list, and
        // both receive the single response.
        addPendingChapterListener(requestId, listener);
        boolean result = true;
        if (mPendingChapterRequestIds.contains(requestId)) {
            Log.d("AB-Platform", "Joining pending chapter request: " + requestId
                    + ", listeners=" + getPendingChapterListenerCount(requestId));
            return result;
        }
        // The id must be recorded before requestChapter runs. A cache hit or eligibility error
        // calls back synchronously and clears the id, and recording it afterwards would leave an
        // id that no request will ever clear, so later callers would join and never be notified.
        mPendingChapterRequestIds.add(requestId);

        requestChapter(bc, book, chapter, new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                notifyPendingChapterListenersSuccess(requestId, response);
            }

            @Override
            public void onResponseError(String error) {
                notifyPendingChapterListenersError(requestId, error);
            }

            @Override
            public void onFailure(String message) {
                notifyPendingChapterListenersFailure(requestId, message);
            }
        });
        return result;
    }

    /**
     * Key format is "<collection id>|<book id>.<chapter number>", for example "ABC|GEN.3".
     */
    public String getChapterRequestId(BookCollection bc, Book book, Chapter chapter) {
        return bc.getId() + "|" + book.getBookId() + "." + chapter.getChapterNumber();
    }

    /**
     * Non-positive ids fail without any network call. If the library already has a collection for
     * this Bible, its id is reported at once. Otherwise the Bible details are fetched, then its
     * books, and the new collection's id is reported through the same listener.
     */
    public void addBookCollection(final int bibleId, final ResponseListener listener) {
        if (bibleId <= 0) {
            listener.onResponseError("YouVersion Bible ID is not valid.");
            return;
        }

        Log.i("AB-Platform", "Adding book collection from Platform: " + bibleId);
        final BookCollection existingBookCollection = mLibrary.getBookCollectionFromYouVersionBibleId(bibleId);
        if (existingBookCollection != null) {
            listener.onResponseSuccess(existingBookCollection.getId());
            return;
        }

        final YouVersionPlatformManager manager = getPlatformManager();
        manager.requestBible(bibleId, new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                // getBible returns the state the manager stored while handling this response, so
                // it must be read inside this callback.
                final BibleItem bibleItem = manager.getBible();
                requestBooksForBookCollection(bibleId, bibleItem, listener);
            }

            @Override
            public void onResponseError(String error) {
                listener.onResponseError(error);
            }

            @Override
            public void onFailure(String message) {
                listener.onFailure(message);
            }
        });
    }

    /**
     * Fetches the Bible details again; if the library already holds a collection for this Bible,
     * its XML file is rewritten. The collection is not updated from bibleItem, so the file
     * reflects the collection as it is in the library.
     */
    public void requestBibleInfo(final int bibleId, final ResponseListener listener) {
        if (bibleId <= 0) {
            listener.onResponseError("YouVersion Bible ID is not valid.");
            return;
        }

        final YouVersionPlatformManager manager = getPlatformManager();
        manager.requestBible(bibleId, new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                BibleItem bibleItem = manager.getBible();
                BookCollection bc = mLibrary.getBookCollectionFromYouVersionBibleId(bibleId);
                if (bc != null && bibleItem != null) {
                    saveBookCollectionToXmlFile(bc);
                }
                listener.onResponseSuccess(response);
            }

            @Override
            public void onResponseError(String error) {
                listener.onResponseError(error);
            }

            @Override
            public void onFailure(String message) {
                listener.onFailure(message);
            }
        });
    }

    /**
     * Returns the Bible the shared manager last fetched, or null if no platform request has been
     * made yet.
     */
    public BibleItem getBibleInfo() {
        return (mPlatformManager != null) ? mPlatformManager.getBible() : null;
    }

    /**
     * Only collections with a YouVersion Bible id are handled. The cache folder is deleted before
     * the library entry, and the result reflects only the library removal, not whether the files
     * were deleted.
     */
    public boolean removeBookCollection(BookCollection bc) {
        boolean result = false;
        if (bc != null && bc.hasYouVersionBibleId()) {
            deleteCachedFilesForBookCollection(bc);
            result = mLibrary.removeBookCollection(bc);
        }
        return result;
    }

    /**
     * A missing or empty book list is reported as an error, and no collection is added to the
     * library in that case.
     */
    private void requestBooksForBookCollection(final int bibleId, final BibleItem bibleItem,
            final ResponseListener listener) {
        final YouVersionPlatformManager manager = getPlatformManager();
        manager.requestBooks(bibleId, null, new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                List<BookItem> bookItems = manager.getBooks();
                if (bookItems == null || bookItems.isEmpty()) {
                    listener.onResponseError("No books were returned for this YouVersion Bible.");
                    return;
                }
                BookCollection bc = addBookCollection(bibleId, bibleItem, bookItems);
                saveBookCollectionToXmlFile(bc);
                listener.onResponseSuccess(bc.getId());
            }

            @Override
            public void onResponseError(String error) {
                listener.onResponseError(error);
            }

            @Override
            public void onFailure(String message) {
                listener.onFailure(message);
            }
        });
    }

    /**
     * True only when all three arguments are non-null, the collection has a YouVersion Bible id,
     * the library config has an app key, and the book is a Bible book.
     */
    public boolean shouldLoadChapter(BookCollection bc, Book book, Chapter chapter) {
        boolean result = false;
        if (bc != null && book != null && chapter != null) {
            result = bc.hasYouVersionBibleId() && hasYouVersionAppKey() && book.isBibleBook();
        }
        return result;
    }

    private synchronized void clearPendingChapterRequest(String requestId) {
        mPendingChapterRequestIds.remove(requestId);
    }

    private synchronized void addPendingChapterListener(String requestId, ResponseListener listener) {
        if (listener != null) {
            List<ResponseListener> listeners = mPendingChapterListeners.get(requestId);
            if (listeners == null) {
                listeners = new ArrayList<>();
                mPendingChapterListeners.put(requestId, listeners);
            }
            listeners.add(listener);
        }
    }

    /**
     * The listeners and the id are removed under one lock, so a caller arriving after this point
     * starts a new request instead of joining one that will never notify it.
     */
    private synchronized List<ResponseListener> getAndClearPendingChapterListeners(String requestId) {
        List<ResponseListener> listeners = mPendingChapterListeners.remove(requestId);
        clearPendingChapterRequest(requestId);
        return listeners;
    }

    private synchronized int getPendingChapterListenerCount(String requestId) {
        List<ResponseListener> listeners = mPendingChapterListeners.get(requestId);
        return (listeners != null) ? listeners.size() : 0;
    }

    /**
     * Only the removal is locked. Listeners are called after their list is detached, so a callback
     * that requests the same chapter again starts a fresh entry rather than joining the finished
     * one.
     */
    private void notifyPendingChapterListenersSuccess(String requestId, String response) {
        List<ResponseListener> listeners = getAndClearPendingChapterListeners(requestId);
        int count = (listeners != null) ? listeners.size() : 0;
        Log.d("AB-Platform", "Notifying chapter request success: " + requestId
                + ", listeners=" + count);
        if (listeners != null) {
            for (ResponseListener listener : listeners) {
                listener.onResponseSuccess(response);
            }
        }
    }

    private void notifyPendingChapterListenersError(String requestId, String error) {
        List<ResponseListener> listeners = getAndClearPendingChapterListeners(requestId);
        int count = (listeners != null) ? listeners.size() : 0;
        Log.d("AB-Platform", "Notifying chapter request error: " + requestId
                + ", listeners=" + count + ", error=" + error);
        if (listeners != null) {
            for (ResponseListener listener : listeners) {
                listener.onResponseError(error);
            }
        }
    }

    private void notifyPendingChapterListenersFailure(String requestId, String message) {
        List<ResponseListener> listeners = getAndClearPendingChapterListeners(requestId);
        int count = (listeners != null) ? listeners.size() : 0;
        Log.d("AB-Platform", "Notifying chapter request failure: " + requestId
                + ", listeners=" + count + ", message=" + message);
        if (listeners != null) {
            for (ResponseListener listener : listeners) {
                listener.onFailure(message);
            }
        }
    }

    /**
     * Each subfolder's trailing digits give the Bible id, so "bible-111" gives 111. Folders
     * without a positive id, or whose Bible is already in the library, are skipped. Only XML files
     * that parse into a new collection are counted. Returns 0 when the app files folder is unknown
     * or the youversion folder is missing.
     */
    public int loadUserAddedBookCollections() {
        int loadedCount = 0;
        File youVersionFolder = getYouVersionRootFolder();
        if (youVersionFolder != null && youVersionFolder.exists() && youVersionFolder.isDirectory()) {
            File[] bibleFolders = youVersionFolder.listFiles();
            if (bibleFolders != null) {
                for (File bibleFolder : bibleFolders) {
                    int bibleId = getBibleIdFromFolder(bibleFolder);
                    if (bibleId > 0 && !mLibrary.hasBookCollectionWithYouVersionBibleId(bibleId)) {
                        if (loadBookCollectionFromXmlFile(bibleFolder)) {
                            loadedCount++;
                        }
                    }
                }
            }
        }
        return loadedCount;
    }

    private String getYouVersionAppKey() {
        return mLibrary.getYouVersionConfig().getAppKey();
    }

    private boolean hasYouVersionAppKey() {
        return mLibrary.getYouVersionConfig().hasAppKey();
    }

    /**
     * The collection is added to the library first, then named, and then filled with books in the
     * order the platform returned them.
     */
    private BookCollection addBookCollection(int bibleId, BibleItem bibleItem, List<BookItem> bookItems) {
        BookCollection bc = mLibrary.addBookCollection();
        bc.setYouVersionBibleId(bibleId);
        setBookCollectionNameAndAbbrev(bc, bibleId, bibleItem);
        for (BookItem bookItem : bookItems) {
            addBook(bc, bookItem);
        }
        return bc;
    }

    /**
     * The name prefers the localized title over the plain title, and the abbreviation works the
     * same way, with defaults such as "YouVersion 111" and "YV 111". The abbreviation becomes the
     * id, the name and the abbrev, and the title becomes the description. The lookup is rebuilt
     * because the id changes after the collection has already been added.
     */
    private void setBookCollectionNameAndAbbrev(BookCollection bc, int bibleId, BibleItem bibleItem) {
        String name = "YouVersion " + bibleId;
        String abbrev = "YV " + bibleId;
        if (bibleItem != null) {
            if (StringUtils.isNotBlank(bibleItem.getLocalizedTitle())) {
                name = bibleItem.getLocalizedTitle();
            } else if (StringUtils.isNotBlank(bibleItem.getTitle())) {
                name = bibleItem.getTitle();
            }
            if (StringUtils.isNotBlank(bibleItem.getLocalizedAbbreviation())) {
                abbrev = bibleItem.getLocalizedAbbreviation();
            } else if (StringUtils.isNotBlank(bibleItem.getAbbreviation())) {
                abbrev = bibleItem.getAbbreviation();
            }
        }

        bc.setId(abbrev);
        bc.setName(abbrev);
        bc.setAbbrev(abbrev);
        bc.setDescription(name);

        String copyright = getBibleCopyrightInfo(bibleItem);
        bc.getMetadata().addOrModifyItem("copyright-text", copyright);

        mLibrary.rebuildBookCollectionLookup();
    }

    private String getBibleCopyrightInfo(BibleItem bibleItem) {
        StringBuilder sb = new StringBuilder();
        if (bibleItem != null) {
            if (bibleItem.hasPromotionalContent()) {
                addMetadataText(sb, bibleItem.getPromotionalContent());
            } else {
                addMetadataText(sb, bibleItem.getCopyright());
            }
        }
        return sb.toString();
    }

    /**
     * Blank text is skipped, and non-blank pieces are separated by an empty line.
     */
    private void addMetadataText(StringBuilder sb, String text) {
        if (StringUtils.isNotBlank(text)) {
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            sb.append(text);
        }
    }

    /**
     * Books without an id are skipped. The name prefers the title over the full title. Each
     * chapter item is numbered and added, and the numbers are also compacted into a range string
     * stored on the book. Any introduction is recorded as a count of one.
     */
    private void addBook(BookCollection bc, BookItem bookItem) {
        if (bc == null || bookItem == null || StringUtils.isBlank(bookItem.getId())) {
            return;
        }
        Book book = bc.insertBook(bookItem.getId());
        markBookAsFromYouVersion(book);
        if (bookItem.hasTitle()) {
            book.setName(bookItem.getTitle());
        } else if (bookItem.hasFullTitle()) {
            book.setName(bookItem.getFullTitle());
        }
        if (bookItem.hasAbbreviation()) {
            book.setAbbrevName(bookItem.getAbbreviation());
        }
        List<ChapterItem> chapterItems = bookItem.getChapters();
        if (chapterItems != null) {
            int chapterIndex = 0;
            List<Integer> chapterNumbers = new ArrayList<>();
            for (ChapterItem chapterItem : chapterItems) {
                // chapterIndex is the 1-based position, used as the number when an item's ids
                // carry none.
                chapterIndex++;
                int chapterNumber = getChapterNumber(chapterItem, chapterIndex);
                book.getOrAddChapter(chapterNumber);
                chapterNumbers.add(chapterNumber);
            }
            if (!chapterNumbers.isEmpty()) {
                book.setChapterNumbers(getChapterNumbersAsString(chapterNumbers));
            }
        }
        ChapterItem introItem = bookItem.getIntroduction();
        if (introItem != null) {
            book.setIntroCount(1);
        }
    }

    /**
     * Uses the trailing digits of the chapter id. When that gives no positive number, it tries the
     * trailing digits of the passage id, and otherwise it falls back to the 1-based position. For
     * example, an id with no digits at position 4 gives 4.
     */
    private int getChapterNumber(ChapterItem chapterItem, int chapterIndex) {
        int chapterNumber = 0;
        if (chapterItem != null) {
            chapterNumber = StringUtils.getLastDigitsAsInt(chapterItem.getId());
            if (chapterNumber <= 0) {
                chapterNumber = StringUtils.getLastDigitsAsInt(chapterItem.getPassageId());
            }
        }
        return (chapterNumber > 0) ? chapterNumber : chapterIndex;
    }

    /**
     * Collapses runs of consecutive numbers into ranges: [1,2,3,5,7,8] becomes "1-3 5 7-8". Null
     * or non-positive entries are skipped. A repeated or descending number starts a new range, so
     * [2,2] becomes "2 2", and a list with no valid numbers becomes "".
     */
    private String getChapterNumbersAsString(List<Integer> chapterNumbers) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int to = 0;
        for (Integer chapterNumber : chapterNumbers) {
            if (chapterNumber == null || chapterNumber <= 0) {
                continue;
            }
            if (from == 0) {
                from = chapterNumber;
                to = chapterNumber;
            } else if (chapterNumber == to + 1) {
                to = chapterNumber;
            } else {
                appendChapterRange(sb, from, to);
                from = chapterNumber;
                to = chapterNumber;
            }
        }
        // Writes out the last open range; from is still 0 when no valid number was seen, and
        // appendChapterRange then writes nothing.
        appendChapterRange(sb, from, to);
        return sb.toString();
    }

    /**
     * Writes "from" alone when to equals from, and "from-to" otherwise, with a space before every
     * range except the first.
     */
    private void appendChapterRange(StringBuilder sb, int from, int to) {
        if (sb == null || from <= 0) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(" ");
        }
        sb.append(from);
        if (to > from) {
            sb.append("-").append(to);
        }
    }

    /**
     * A missing file, an empty list or an IOException all count as a miss, and requestChapter then
     * falls through to the network.
     */
    private boolean loadChapterFromCacheIfAvailable(BookCollection bc, Book book,
            Chapter chapter) {
        boolean result = false;
        String filename = getCachedChapterFilename(bc, book, chapter);
        if (FileUtils.fileExists(filename)) {
            try {
                InputStream is = new FileInputStream(filename);
                try {
                    List<String> usfmLines = FileManagerCommon.loadStringListFromInputStream(is);
                    if (usfmLines != null && !usfmLines.isEmpty()) {
                        loadChapterFromUsfmLines(book, chapter, usfmLines);
                        result = true;
                    }
                } finally {
                    is.close();
                }
            } catch (IOException e) {
                // Ignore
            }
        }
        return result;
    }

    /**
     * The new collection is found by comparing the library size before and after parsing and
     * taking the last entry. Loading fails if the parser added none. Any exception, parse errors
     * included, is swallowed and reported as false.
     */
    private boolean loadBookCollectionFromXmlFile(File bibleFolder) {
        boolean result = false;
        File xmlFile = getBookCollectionXmlFile(bibleFolder);
        if (xmlFile != null && xmlFile.exists() && xmlFile.isFile()) {
            int bookCollectionCount = mLibrary.getBookCollections().size();
            try {
                InputStream is = new FileInputStream(xmlFile);
                try {
                    ConfigParser parser = new ConfigParser();
                    parser.setLibrary(mLibrary);
                    parser.setInputStream(is);
                    parser.parse();
                } finally {
                    is.close();
                }
                BookCollection bc = getNewlyLoadedBookCollection(bookCollectionCount);
                if (bc != null) {
                    initialiseLoadedBookCollection(bc);
                    result = true;
                }
            } catch (Exception e) {
                // Ignore
            }
        }
        return result;
    }

    /**
     * Nothing is written when the filename is blank (no app files folder) or there are no lines;
     * parent folders are created before writing.
     */
    private void saveChapterToCache(BookCollection bc, Book book, Chapter chapter,
            List<String> usfmLines) {
        String filename = getCachedChapterFilename(bc, book, chapter);
        if (StringUtils.isNotBlank(filename) && usfmLines != null && !usfmLines.isEmpty()) {
            FileUtils.makeDirectories(FileUtils.filePath(filename));
            FileManagerCommon.compressAndEncryptStringListToFile(usfmLines, filename);
        }
    }

    /**
     * The file is "<bookId>-<getChapterNumberAsString(3)>.yvr" in the Bible's folder. The result
     * is empty when the folder is unknown or book or chapter is null.
     */
    private String getCachedChapterFilename(BookCollection bc, Book book, Chapter chapter) {
        String result = "";
        String bibleFolder = getYouVersionBibleFolder(bc);
        if (book != null && chapter != null && StringUtils.isNotBlank(bibleFolder)) {
            String chapterFilename = book.getBookId() + "-" + chapter.getChapterNumberAsString(3)
                    + YOUVERSION_RUNTIME_FILENAME_EXT;
            result = FileUtils.fileSep(bibleFolder, chapterFilename);
        }
        return result;
    }

    /**
     * Relies on newly parsed collections being appended at the end of the library's list.
     */
    private BookCollection getNewlyLoadedBookCollection(int previousCount) {
        BookCollection result = null;
        List<BookCollection> bookCollections = mLibrary.getBookCollections();
        if (bookCollections.size() > previousCount) {
            result = bookCollections.get(bookCollections.size() - 1);
        }
        return result;
    }

    /**
     * Books restored from XML get the placeholder filename, and their chapters are rebuilt from
     * the stored chapter-number string when the XML supplied none.
     */
    private void initialiseLoadedBookCollection(BookCollection bc) {
        if (bc == null) {
            return;
        }
        for (Book book : bc.getBooks()) {
            if (book != null) {
                markBookAsFromYouVersion(book);
                if (book.getChapters().isEmpty()) {
                    book.addChaptersFromChapterNumbers();
                }
            }
        }
    }

    /**
     * An existing filename is kept; only a blank one is set, to "<bookId>.yvr", for example
     * "GEN.yvr".
     */
    private void markBookAsFromYouVersion(Book book) {
        if (book != null && StringUtils.isBlank(book.getFilename())) {
            book.setFilename(book.getBookId() + YOUVERSION_RUNTIME_FILENAME_EXT);
        }
    }

    /**
     * No write happens when the filename is blank, that is, when the app files folder is unknown.
     */
    private void saveBookCollectionToXmlFile(BookCollection bc) {
        String filename = getBookCollectionXmlFilename(bc);
        if (StringUtils.isNotBlank(filename) && bc != null) {
            ScriptureConfigWriter writer = new ScriptureConfigWriter(mLibrary, mLibrary.getProgramVersion(), null);
            String xml = writer.getBookCollectionXml(bc);
            FileUtils.makeDirectories(FileUtils.filePath(filename));
            mFileManager.saveToExternalFile(filename, xml);
        }
    }

    private String getBookCollectionXmlFilename(BookCollection bc) {
        String result = "";
        String bibleFolder = getYouVersionBibleFolder(bc);
        if (StringUtils.isNotBlank(bibleFolder)) {
            result = FileUtils.fileSep(bibleFolder, BOOK_COLLECTION_FILENAME);
        }
        return result;
    }

    /**
     * Gives "<app files>/youversion/bible-<id>", for example ".../youversion/bible-111". It is
     * empty when bc is null or the app files folder is blank, and callers treat empty as no
     * storage.
     */
    private String getYouVersionBibleFolder(BookCollection bc) {
        String result = "";
        String appFilesFolder = mFileManager.getAppFilesFolder();
        if (bc != null && StringUtils.isNotBlank(appFilesFolder)) {
            String bibleFolder = "bible-" + bc.getYouVersionBibleId();
            result = FileUtils.fileSep(appFilesFolder, YOUVERSION_DATA_FOLDER, bibleFolder);
        }
        return result;
    }

    private void deleteCachedFilesForBookCollection(BookCollection bc) {
        String folder = getYouVersionBibleFolder(bc);
        if (StringUtils.isNotBlank(folder)) {
            deleteFileOrFolder(new File(folder));
        }
    }

    /**
     * Depth-first: children are deleted before their directory, because a directory delete fails
     * while it still has contents. A failure is recorded and the walk goes on. A missing file
     * counts as success.
     */
    private boolean deleteFileOrFolder(File file) {
        boolean result = true;
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File child : files) {
                        if (!deleteFileOrFolder(child)) {
                            result = false;
                        }
                    }
                }
            }
            if (!file.delete()) {
                result = false;
            }
        }
        return result;
    }

    private File getYouVersionRootFolder() {
        File result = null;
        String appFilesFolder = mFileManager.getAppFilesFolder();
        if (StringUtils.isNotBlank(appFilesFolder)) {
            result = new File(FileUtils.fileSep(appFilesFolder, YOUVERSION_DATA_FOLDER));
        }
        return result;
    }

    private File getBookCollectionXmlFile(File bibleFolder) {
        return (bibleFolder != null) ? new File(bibleFolder, BOOK_COLLECTION_FILENAME) : null;
    }

    /**
     * Folder "bible-111" gives 111; the caller ignores results that are not positive.
     */
    private int getBibleIdFromFolder(File bibleFolder) {
        return (bibleFolder != null) ? StringUtils.getLastDigitsAsInt(bibleFolder.getName()) : 0;
    }

    /**
     * The chapter is cleared first so content from an earlier load does not remain next to the
     * newly parsed verses.
     */
    private void loadChapterFromUsfmLines(Book book, Chapter chapter, List<String> usfmLines) {
        chapter.clear();
        SfmParser parser = new SfmParser(mLibrary);
        parser.loadChapterFromStringList(usfmLines, book, chapter);
    }

    /**
     * Not synchronized. The app key is set on every call, so a change in the library config takes
     * effect on the next request.
     */
    private YouVersionPlatformManager getPlatformManager() {
        if (mPlatformManager == null) {
            mPlatformManager = new YouVersionPlatformManager();
        }
        mPlatformManager.setAppKey(getYouVersionAppKey());
        return mPlatformManager;
    }
}
