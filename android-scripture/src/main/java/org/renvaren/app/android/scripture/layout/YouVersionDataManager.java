/*
 * Connects the scripture library to the YouVersion platform and keeps a disk copy of what it
 * fetches under the app files folder, in youversion/bible-<id>. Adding a Bible takes two platform
 * calls, one for the Bible and one for its books. The result becomes a BookCollection, which is
 * saved as book-collection.xml so that loadUserAddedBookCollections can rebuild it on a later
 * start. Chapters are served from a cached .yvr file when one is readable; otherwise the passage
 * HTML is fetched, converted to USFM lines, cached and parsed into the Chapter.
 * requestChapterIfNeeded merges concurrent requests for the same chapter through a pending-id set
 * and a listener map, which only synchronized methods touch. One platform manager is created on
 * first use and reused, with its keys set again on every access.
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
import org.renvaren.app.android.common.utils.Encryption;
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
import org.renvaren.app.lib.scripture.youversion.YouVersionPlatform;
import org.renvaren.app.lib.scripture.youversion.YouVersionPlatformManager;
import org.renvaren.app.lib.scripture.youversion.response.BibleItem;
import org.renvaren.app.lib.scripture.youversion.response.BookItem;
import org.renvaren.app.lib.scripture.youversion.response.ChapterItem;

public class YouVersionDataManager {
    private final AppLibrary mLibrary;
    private final FileManager mFileManager;
    /**
     * Created lazily by getPlatformManager and kept for the life of this object, so getBibleInfo
     * returns null until the first platform request.
     */
    private YouVersionPlatformManager mPlatformManager;
    /**
     * Ids from getChapterRequestId whose platform request is still in flight; only synchronized
     * methods read or change this set.
     */
    private final Set<String> mPendingChapterRequestIds = new HashSet<>();
    /**
     * Callers waiting on each in-flight request id; the list is removed together with its id, so
     * each stored listener is notified once.
     */
    private final Map<String, List<ResponseListener>> mPendingChapterListeners = new HashMap<>();

    private static final String LOG_TAG_PLATFORM = "AB-Platform";

    private static final String YOUVERSION_DATA_FOLDER = "youversion";
    private static final String BOOK_COLLECTION_FILENAME = "book-collection.xml";
    /**
     * Extension of cached chapter files; markBookAsFromYouVersion writes the same suffix as its
     * own literal.
     */
    private static final String YOUVERSION_RUNTIME_FILENAME_EXT = ".yvr";

    public YouVersionDataManager(AppLibrary library, FileManager fileManager)
    {
        mLibrary = library;
        mFileManager = fileManager;
    }

    /**
     * Has three outcomes, checked in order: the listener gets a synchronous error when the chapter
     * is not configured, a synchronous "CACHED" success when the disk cache filled the chapter, or
     * an asynchronous result from the platform. Repeated calls are not merged here;
     * requestChapterIfNeeded adds that.
     */
    public void requestChapter(final BookCollection bc, final Book book, final Chapter chapter,
                               final ResponseListener listener)
    {
        if (!shouldLoadChapter(bc, book, chapter)) {
            listener.onResponseError("YouVersion is not configured for this chapter.");
            return;
        }

        if (loadChapterFromCacheIfAvailable(bc, book, chapter)) {
            listener.onResponseSuccess("CACHED");
            return;
        }

        // Used here only to tag the log lines of this request.
        final String requestId = getChapterRequestId(bc, book, chapter);
        Log.i(LOG_TAG_PLATFORM, "Requesting chapter from Platform: " + requestId);
        final YouVersionPlatformManager manager = getPlatformManager();
        manager.requestPassage(bc.getYouVersionBibleId(), book.getBookId(), chapter.getChapterNumber(), new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                Log.i(LOG_TAG_PLATFORM, "Platform chapter request success: " + requestId);
                // The same USFM lines are cached and then parsed, so a later cache hit loads the
                // same content as this network path; the listener still receives the raw HTML
                // response.
                List<String> usfmLines = manager.parseHtmlToUsfm(chapter.getChapterNumber(), response);
                saveChapterToCache(bc, book, chapter, usfmLines);
                loadChapterFromUsfmLines(book, chapter, usfmLines);
                listener.onResponseSuccess(response);
            }

            @Override
            public void onResponseError(String error) {
                Log.i(LOG_TAG_PLATFORM, "Platform chapter request error: " + requestId + ", error=" + error);
                listener.onResponseError(error);
            }

            @Override
            public void onFailure(String message) {
                Log.i(LOG_TAG_PLATFORM, "Platform chapter request failure: " + requestId + ", message=" + message);
                listener.onFailure(message);
            }
        });
    }

    /**
     * Returns false when nothing will be requested (null or already loaded chapter, or not
     * configured) and true once the listener is registered. Example: two calls for one chapter
     * before any reply; the first stores its listener, marks the id and starts the request; the
     * second stores its listener, sees the id and returns; the reply then notifies both.
     */
    public synchronized boolean requestChapterIfNeeded(final BookCollection bc, final Book book,
                                                       final Chapter chapter,
                                                       final ResponseListener listener)
    {
        if (chapter == null || chapter.isLoaded() || !shouldLoadChapter(bc, book, chapter))
            return false;

        final String requestId = getChapterRequestId(bc, book, chapter);
        // The listener is registered before the in-flight check so that a caller joining an
        // existing request is notified as well; a null listener is simply not stored.
        addPendingChapterListener(requestId, listener);
        if (mPendingChapterRequestIds.contains(requestId)) {
            return true;
        }

        mPendingChapterRequestIds.add(requestId);
        // On a cache hit requestChapter answers synchronously, so the notification runs inside
        // this call and clears the id and listeners before true is returned; the monitor is
        // reentrant, so the nested synchronized calls do not block.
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

        return true;
    }

    public String getChapterRequestId(final BookCollection bc, final Book book, final Chapter chapter)
    {
        // Key for both pending maps; for example collection "ABC", book "GEN", chapter 3 gives
        // "ABC|GEN.3".
        return bc.getId() + "|" + book.getBookId() + "." + chapter.getChapterNumber();
    }

    /**
     * Non-positive ids are rejected without a request. A collection already in the library for
     * this Bible id is reported by its id with no network call. Otherwise the Bible request is
     * chained to requestBooksForBookCollection, and success reports the new collection id.
     */
    public void addBookCollection(final int bibleId, final ResponseListener listener)
    {
        if (bibleId <= 0) {
            listener.onResponseError("YouVersion Bible ID is not valid.");
            return;
        }

        Log.i(LOG_TAG_PLATFORM, "Adding book collection from Platform: " + bibleId);
        final BookCollection existingBookCollection = mLibrary.getBookCollectionFromYouVersionBibleId(bibleId);
        if (existingBookCollection != null) {
            listener.onResponseSuccess(existingBookCollection.getId());
            return;
        }

        Log.i(LOG_TAG_PLATFORM, "Requesting Bible from Platform: " + bibleId);
        final YouVersionPlatformManager manager = getPlatformManager();
        manager.requestBible(bibleId, new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                Log.i(LOG_TAG_PLATFORM, "Platform Bible request success: " + bibleId);
                // The Bible is read from the manager's state after the request succeeds, not
                // parsed from the response string.
                BibleItem bibleItem = manager.getBible();
                requestBooksForBookCollection(bibleId, bibleItem, listener);
            }

            @Override
            public void onResponseError(String error) {
                Log.i(LOG_TAG_PLATFORM, "Platform Bible request error: " + bibleId + ", error=" + error);
                listener.onResponseError(error);
            }

            @Override
            public void onFailure(String message) {
                Log.i(LOG_TAG_PLATFORM, "Platform Bible request failure: " + bibleId + ", message=" + message);
                listener.onFailure(message);
            }
        });
    }

    /**
     * Fetches the Bible again; when the library already holds a collection for this id and the
     * platform returned a Bible item, the collection's XML file is written again from the
     * collection as it stands. The raw response is passed on to the caller.
     */
    public void requestBibleInfo(final int bibleId, final ResponseListener listener)
    {
        if (bibleId <= 0) {
            listener.onResponseError("YouVersion Bible ID is not valid.");
            return;
        }

        Log.i(LOG_TAG_PLATFORM, "Requesting Bible info from Platform: " + bibleId);
        final YouVersionPlatformManager manager = getPlatformManager();
        manager.requestBible(bibleId, new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                Log.i(LOG_TAG_PLATFORM, "Platform Bible info request success: " + bibleId);
                BibleItem bibleItem = manager.getBible();

                BookCollection bc = mLibrary.getBookCollectionFromYouVersionBibleId(bibleId);
                if (bc != null && bibleItem != null)
                    saveBookCollectionToXmlFile(bc);

                listener.onResponseSuccess(response);
            }

            @Override
            public void onResponseError(String error) {
                Log.i(LOG_TAG_PLATFORM, "Platform Bible info request error: " + bibleId + ", error=" + error);
                listener.onResponseError(error);
            }

            @Override
            public void onFailure(String message) {
                Log.i(LOG_TAG_PLATFORM, "Platform Bible info request failure: " + bibleId + ", message=" + message);
                listener.onFailure(message);
            }
        });
    }

    /**
     * Returns whatever Bible the shared manager fetched last, from any of the requests above, or
     * null before any platform call.
     */
    public BibleItem getBibleInfo()
    {
        return mPlatformManager != null ? mPlatformManager.getBible() : null;
    }

    /**
     * Only collections with a YouVersion Bible id are removed. Their bible-<id> folder, holding
     * cached chapters and the XML, is deleted before the library entry. Any other collection
     * returns false.
     */
    public boolean removeBookCollection(BookCollection bc)
    {
        boolean result = false;
        if (bc != null && bc.hasYouVersionBibleId()) {
            deleteCachedFilesForBookCollection(bc);
            result = mLibrary.removeBookCollection(bc);
        }
        return result;
    }

    /**
     * Second step of addBookCollection. A null or empty book list is reported as an error, so no
     * collection without books is ever created. On success the collection is built, saved as XML
     * and reported by its id.
     */
    private void requestBooksForBookCollection(final int bibleId, final BibleItem bibleItem,
                                               final ResponseListener listener)
    {
        Log.i(LOG_TAG_PLATFORM, "Requesting books from Platform: " + bibleId);
        final YouVersionPlatformManager manager = getPlatformManager();
        manager.requestBooks(bibleId, null, mLibrary.getPackageName(), new ResponseListener() {
            @Override
            public void onResponseSuccess(String response) {
                List<BookItem> bookItems = manager.getBooks();
                int bookCount = bookItems != null ? bookItems.size() : 0;
                Log.i(LOG_TAG_PLATFORM, "Platform books request success: " + bibleId + ", books=" + bookCount);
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
                Log.i(LOG_TAG_PLATFORM, "Platform books request error: " + bibleId + ", error=" + error);
                listener.onResponseError(error);
            }

            @Override
            public void onFailure(String message) {
                Log.i(LOG_TAG_PLATFORM, "Platform books request failure: " + bibleId + ", message=" + message);
                listener.onFailure(message);
            }
        });
    }

    /**
     * True only when all three arguments are non-null, the collection has a Bible id, an app key
     * is configured and the book is a Bible book.
     */
    public boolean shouldLoadChapter(BookCollection bc, Book book, Chapter chapter)
    {
        boolean result = false;
        if (bc != null && book != null && chapter != null) {
            result = bc.hasYouVersionBibleId() && hasYouVersionAppKey() && book.isBibleBook();
        }
        return result;
    }

    /**
     * Removes only the id; getAndClearPendingChapterListeners removes the listeners under the same
     * lock.
     */
    private synchronized void clearPendingChapterRequest(String requestId)
    {
        mPendingChapterRequestIds.remove(requestId);
    }

    private synchronized void addPendingChapterListener(String requestId, ResponseListener listener)
    {
        if (listener == null)
            return;

        List<ResponseListener> listeners = mPendingChapterListeners.get(requestId);
        if (listeners == null) {
            listeners = new ArrayList<>();
            mPendingChapterListeners.put(requestId, listeners);
        }
        listeners.add(listener);
    }

    /**
     * Both entries are cleared in one locked step, so a request started after this point finds no
     * pending id and issues a fresh platform call.
     */
    private synchronized List<ResponseListener> getAndClearPendingChapterListeners(String requestId)
    {
        List<ResponseListener> listeners = mPendingChapterListeners.remove(requestId);
        clearPendingChapterRequest(requestId);
        return listeners;
    }

    private synchronized int getPendingChapterListenerCount(String requestId)
    {
        List<ResponseListener> listeners = mPendingChapterListeners.get(requestId);
        return listeners != null ? listeners.size() : 0;
    }

    /**
     * The list is taken out of the map before callbacks run. A listener that calls
     * requestChapterIfNeeded again therefore starts a new request instead of joining the finished
     * one.
     */
    private void notifyPendingChapterListenersSuccess(String requestId, String response)
    {
        List<ResponseListener> listeners = getAndClearPendingChapterListeners(requestId);
        int count = listeners != null ? listeners.size() : 0;
        if (listeners != null) {
            for (ResponseListener listener : listeners) {
                listener.onResponseSuccess(response);
            }
        }
    }

    private void notifyPendingChapterListenersError(String requestId, String error)
    {
        List<ResponseListener> listeners = getAndClearPendingChapterListeners(requestId);
        int count = listeners != null ? listeners.size() : 0;
        if (listeners != null) {
            for (ResponseListener listener : listeners) {
                listener.onResponseError(error);
            }
        }
    }

    private void notifyPendingChapterListenersFailure(String requestId, String message)
    {
        List<ResponseListener> listeners = getAndClearPendingChapterListeners(requestId);
        int count = listeners != null ? listeners.size() : 0;
        if (listeners != null) {
            for (ResponseListener listener : listeners) {
                listener.onFailure(message);
            }
        }
    }

    /**
     * Each entry of the youversion folder is read as a Bible id from the digits of its name, as
     * getBibleIdFromFolder gives them. Entries giving 0 and ids the library already holds are
     * skipped. Returns how many collections were loaded from XML; a missing or unreadable folder
     * gives 0.
     */
    public int loadUserAddedBookCollections()
    {
        int loadedCount = 0;
        File youVersionFolder = getYouVersionRootFolder();
        if (youVersionFolder == null || !youVersionFolder.exists() || !youVersionFolder.isDirectory())
            return loadedCount;

        File[] bibleFolders = youVersionFolder.listFiles();
        if (bibleFolders == null)
            return loadedCount;

        for (File bibleFolder : bibleFolders) {
            int bibleId = getBibleIdFromFolder(bibleFolder);
            if (bibleId > 0 && !mLibrary.hasBookCollectionWithYouVersionBibleId(bibleId)) {
                if (loadBookCollectionFromXmlFile(bibleFolder))
                    loadedCount++;
            }
        }

        return loadedCount;
    }

    private String getYouVersionAppKey()
    {
        return mLibrary.getYouVersionConfig().getAppKey();
    }

    private boolean hasYouVersionAppKey()
    {
        return mLibrary.getYouVersionConfig().hasAppKey();
    }

    /**
     * The Bible id is set before naming because the collection must carry it first. Books are
     * inserted in the order the platform listed them.
     */
    private BookCollection addBookCollection(int bibleId, BibleItem bibleItem, List<BookItem> bookItems)
    {
        BookCollection bc = mLibrary.addBookCollection();
        bc.setYouVersionBibleId(bibleId);
        setBookCollectionNameAndAbbrev(bc, bibleId, bibleItem);

        for (BookItem bookItem : bookItems) {
            addBook(bc, bookItem);
        }

        return bc;
    }

    /**
     * Fallbacks use the Bible id, for example "YouVersion 1234" and "YV 1234"; localized values
     * are preferred over plain ones when not blank.
     */
    private void setBookCollectionNameAndAbbrev(BookCollection bc, int bibleId, BibleItem bibleItem)
    {
        String name = "YouVersion " + bibleId;
        String abbrev = "YV " + bibleId;
        if (bibleItem != null) {
            if (StringUtils.isNotBlank(bibleItem.getLocalizedTitle()))
                name = bibleItem.getLocalizedTitle();
            else if (StringUtils.isNotBlank(bibleItem.getTitle()))
                name = bibleItem.getTitle();

            if (StringUtils.isNotBlank(bibleItem.getLocalizedAbbreviation()))
                abbrev = bibleItem.getLocalizedAbbreviation();
            else if (StringUtils.isNotBlank(bibleItem.getAbbreviation()))
                abbrev = bibleItem.getAbbreviation();
        }

        // The abbreviation becomes the collection id, name and abbreviation, while the longer
        // title goes into the description; chapter request ids therefore start with the
        // abbreviation.
        bc.setId(abbrev);
        bc.setName(abbrev);
        bc.setAbbrev(abbrev);
        bc.setDescription(name);
        String copyright = getBibleCopyrightInfo(bibleItem);
        bc.getMetadata().addOrModifyItem("copyright-text", copyright);
        // Rebuilt after the id is set, so that lookups by the new id find this collection.
        mLibrary.rebuildBookCollectionLookup();
    }

    private String getBibleCopyrightInfo(BibleItem bibleItem)
    {
        StringBuilder sb = new StringBuilder();
        if (bibleItem != null) {
            // Use the promotional content if there is any, otherwise the copyright
            if (bibleItem.hasPromotionalContent()) {
                addMetadataText(sb, bibleItem.getPromotionalContent());
            } else {
                addMetadataText(sb, bibleItem.getCopyright());
            }
        }
        return sb.toString();
    }

    /**
     * Blank text is skipped; a blank-line separator is added only when text is already present.
     */
    private void addMetadataText(StringBuilder sb, String text)
    {
        if (StringUtils.isNotBlank(text)) {
            if (sb.length() > 0)
                sb.append("\n\n");
            sb.append(text);
        }
    }

    /**
     * Items without an id are skipped. The book is given the .yvr filename mark, a title (falling
     * back to the full title) and an abbreviation. Chapters are created from the platform's
     * chapter list and summarised as a chapter-number string. An introduction item sets an intro
     * count of 1.
     */
    private void addBook(BookCollection bc, BookItem bookItem)
    {
        if (bc == null || bookItem == null || StringUtils.isBlank(bookItem.getId()))
            return;

        Book book = bc.insertBook(bookItem.getId());
        markBookAsFromYouVersion(book);
        if (bookItem.hasTitle())
            book.setName(bookItem.getTitle());
        else if (bookItem.hasFullTitle())
            book.setName(bookItem.getFullTitle());
        if (bookItem.hasAbbreviation())
            book.setAbbrevName(bookItem.getAbbreviation());

        List<ChapterItem> chapterItems = bookItem.getChapters();
        if (chapterItems != null) {
            int chapterIndex = 0;

            // Determine if the chapter is the same as the index, or can be parsed from the id or passageId.
            List<Integer> chapterNumbers = new ArrayList<>();
            for (ChapterItem chapterItem : chapterItems) {
                ++chapterIndex;
                // When neither id nor passage id yields a positive number, the 1-based position is
                // used, so the third item becomes chapter 3.
                int chapterNumber = getChapterNumber(chapterItem, chapterIndex);

                book.getOrAddChapter(chapterNumber);
                chapterNumbers.add(chapterNumber);
            }

            if (!chapterNumbers.isEmpty())
                book.setChapterNumbers(getChapterNumbersAsString(chapterNumbers));
        }

        ChapterItem introItem = bookItem.getIntroduction();
        if (introItem != null) {
            book.setIntroCount(1);
        }
    }

    /**
     * The order is id, then passage id, then position; since positions start at 1, the result is
     * always positive.
     */
    private int getChapterNumber(ChapterItem chapterItem, int chapterIndex)
    {
        int chapterNumber = 0;
        if (chapterItem != null) {
            chapterNumber = StringUtils.getLastDigitsAsInt(chapterItem.getId());
            if (chapterNumber <= 0) {
                chapterNumber = StringUtils.getLastDigitsAsInt(chapterItem.getPassageId());
            }
        }

        if (chapterNumber <= 0)
            chapterNumber = chapterIndex;

        return chapterNumber;
    }

    /**
     * Collapses consecutive runs. For [1,2,3,5,7,8], the run 1..3 ends at 5 and "1-3" is written,
     * 5 ends at 7 and "5" is written, and the last run is written after the loop, giving "1-3 5
     * 7-8". Non-positive numbers are skipped, an empty list gives "", and a duplicate starts a new
     * entry, so [2,2] gives "2 2".
     */
    private String getChapterNumbersAsString(List<Integer> chapterNumbers)
    {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int to = 0;
        for (Integer chapterNumber : chapterNumbers) {
            if (chapterNumber == null || chapterNumber <= 0)
                continue;

            if (from == 0) {
                from = chapterNumber;
                to = chapterNumber;
            } else if (chapterNumber == (to + 1)) {
                to = chapterNumber;
            } else {
                appendChapterRange(sb, from, to);
                from = chapterNumber;
                to = chapterNumber;
            }
        }
        // Writes the last open run, which the loop itself never writes.
        appendChapterRange(sb, from, to);

        return sb.toString();
    }

    /**
     * A from of 0 means no run was collected; a single chapter is written without a dash.
     */
    private void appendChapterRange(StringBuilder sb, int from, int to)
    {
        if (sb == null || from <= 0)
            return;

        if (sb.length() > 0)
            sb.append(" ");
        sb.append(from);
        if (to > from)
            sb.append("-").append(to);
    }

    /**
     * An empty or null line list counts as a miss, and an IOException is swallowed as a miss, so
     * requestChapter falls back to the platform.
     */
    private boolean loadChapterFromCacheIfAvailable(BookCollection bc, Book book, Chapter chapter)
    {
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
                    // Closed in finally so the stream is released even when reading or parsing
                    // throws.
                    is.close();
                }
            } catch (IOException ignored) {
            }
        }

        return result;
    }

    /**
     * ConfigParser adds collections to the library directly. The new one is found by comparing the
     * collection count before and after parsing. Any exception, including from parsing, yields
     * false.
     */
    private boolean loadBookCollectionFromXmlFile(File bibleFolder)
    {
        boolean result = false;
        File xmlFile = getBookCollectionXmlFile(bibleFolder);
        if (xmlFile == null || !xmlFile.exists() || !xmlFile.isFile())
            return false;

        // Taken before parsing; getNewlyLoadedBookCollection relies on the parser appending at the
        // end of the list.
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
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Writes nothing when there is no app files folder or no lines; parent folders are created
     * first.
     */
    private void saveChapterToCache(BookCollection bc, Book book, Chapter chapter,
                                    List<String> usfmLines)
    {
        String filename = getCachedChapterFilename(bc, book, chapter);
        if (StringUtils.isNotBlank(filename) && usfmLines != null && !usfmLines.isEmpty()) {
            FileUtils.makeDirectories(FileUtils.filePath(filename));
            FileManagerCommon.compressAndEncryptStringListToFile(usfmLines, filename);
        }
    }

    /**
     * The name is the book id, a dash, the chapter number from getChapterNumberAsString(3) and
     * .yvr, placed in the Bible folder. The result is an empty string when that folder cannot be
     * formed.
     */
    private String getCachedChapterFilename(BookCollection bc, Book book, Chapter chapter)
    {
        String result = "";
        String bibleFolder = getYouVersionBibleFolder(bc);
        if (book != null && chapter != null && StringUtils.isNotBlank(bibleFolder)) {
            String chapterFilename = book.getBookId() + "-"
                    + chapter.getChapterNumberAsString(3)
                    + YOUVERSION_RUNTIME_FILENAME_EXT;
            result = FileUtils.fileSep(bibleFolder, chapterFilename);
        }

        return result;
    }

    /**
     * Returns the last collection only if the list grew since previousCount, otherwise null.
     */
    private BookCollection getNewlyLoadedBookCollection(int previousCount)
    {
        BookCollection result = null;
        List<BookCollection> bookCollections = mLibrary.getBookCollections();
        if (bookCollections.size() > previousCount)
            result = bookCollections.get(bookCollections.size() - 1);
        return result;
    }

    /**
     * Books loaded from XML get the .yvr mark when they have no filename. Their Chapter objects
     * are rebuilt from the stored chapter numbers when the XML produced none, so requestChapter
     * has chapters to fill.
     */
    private void initialiseLoadedBookCollection(BookCollection bc)
    {
        if (bc == null)
            return;

        for (Book book : bc.getBooks()) {
            if (book == null)
                continue;

            markBookAsFromYouVersion(book);
            if (book.getChapters().isEmpty())
                book.addChaptersFromChapterNumbers();
        }
    }

    /**
     * Only a blank filename is replaced, so a filename read from XML is kept.
     */
    private void markBookAsFromYouVersion(Book book)
    {
        if (book != null && StringUtils.isBlank(book.getFilename())) {
            book.setFilename(book.getBookId() + ".yvr");
        }
    }

    /**
     * Nothing is written when there is no app files folder; otherwise the collection's XML is
     * produced by ScriptureConfigWriter and saved through the file manager.
     */
    private void saveBookCollectionToXmlFile(BookCollection bc)
    {
        String filename = getBookCollectionXmlFilename(bc);
        if (StringUtils.isNotBlank(filename) && bc != null) {
            ScriptureConfigWriter writer = new ScriptureConfigWriter(mLibrary,
                    mLibrary.getProgramVersion(), null);
            String xml = writer.getBookCollectionXml(bc);
            FileUtils.makeDirectories(FileUtils.filePath(filename));
            mFileManager.saveToExternalFile(filename, xml);
        }
    }

    private String getBookCollectionXmlFilename(BookCollection bc)
    {
        String result = "";
        String bibleFolder = getYouVersionBibleFolder(bc);
        if (StringUtils.isNotBlank(bibleFolder))
            result = FileUtils.fileSep(bibleFolder, BOOK_COLLECTION_FILENAME);

        return result;
    }

    /**
     * For Bible id 1234 this is <app files>/youversion/bible-1234; loadUserAddedBookCollections
     * reads the same layout back. The result is empty for a null collection or a blank app files
     * folder.
     */
    private String getYouVersionBibleFolder(BookCollection bc)
    {
        String result = "";
        String appFilesFolder = mFileManager.getAppFilesFolder();
        if (bc == null || StringUtils.isBlank(appFilesFolder))
            return result;

        String bibleFolder = "bible-" + bc.getYouVersionBibleId();
        result = FileUtils.fileSep(appFilesFolder, YOUVERSION_DATA_FOLDER, bibleFolder);

        return result;
    }

    private void deleteCachedFilesForBookCollection(BookCollection bc)
    {
        String folder = getYouVersionBibleFolder(bc);
        if (StringUtils.isNotBlank(folder))
            deleteFileOrFolder(new File(folder));
    }

    /**
     * Deletes children depth-first and then the entry itself. A missing file counts as success,
     * and any failed delete makes the result false without stopping the rest.
     */
    private boolean deleteFileOrFolder(File file)
    {
        boolean result = true;
        if (file == null || !file.exists())
            return result;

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

        if (!file.delete())
            result = false;

        return result;
    }

    private File getYouVersionRootFolder()
    {
        File result = null;
        String appFilesFolder = mFileManager.getAppFilesFolder();
        if (StringUtils.isNotBlank(appFilesFolder))
            result = new File(FileUtils.fileSep(appFilesFolder, YOUVERSION_DATA_FOLDER));
        return result;
    }

    private File getBookCollectionXmlFile(File bibleFolder)
    {
        return bibleFolder != null ? new File(bibleFolder, BOOK_COLLECTION_FILENAME) : null;
    }

    /**
     * Null gives 0, which the caller treats as not a Bible folder.
     */
    private int getBibleIdFromFolder(File bibleFolder)
    {
        return bibleFolder != null ? StringUtils.getLastDigitsAsInt(bibleFolder.getName()) : 0;
    }

    private void loadChapterFromUsfmLines(Book book, Chapter chapter, List<String> usfmLines)
    {
        // Cleared first so that a reload from cache or network replaces the chapter's content
        // instead of adding to it.
        chapter.clear();
        SfmParser parser = new SfmParser(mLibrary);
        parser.loadChapterFromStringList(usfmLines, book, chapter);
    }

    /**
     * The manager is reused, but the app key is read from config on every call, so a changed key
     * applies to the next request; the admin values are set again each time as well.
     */
    private YouVersionPlatformManager getPlatformManager()
    {
        if (mPlatformManager == null) {
            mPlatformManager = new YouVersionPlatformManager();
        }
        mPlatformManager.setAppKey(getYouVersionAppKey());
        setPlatformManagerAdminCredentials();
        return mPlatformManager;
    }

    /**
     * Decrypts three values from YouVersionPlatform with a single Encryption instance and hands
     * them to the manager. It dereferences mPlatformManager without a check and is called only
     * from getPlatformManager, after the manager exists.
     */
    private void setPlatformManagerAdminCredentials()
    {
        Encryption encryptor = new Encryption("ENCRYPTION_KEY_PLACEHOLDER");
        String adminKey = encryptor.decrypt(YouVersionPlatform.getEncryptedAdminAppKey());
        mPlatformManager.setAdminAppKey(adminKey);
        String developerId = encryptor.decrypt(YouVersionPlatform.getEncryptedAdminDeveloperId());
        mPlatformManager.setAdminDeveloperId(developerId);
        String clientSecret = encryptor.decrypt(YouVersionPlatform.getEncryptedAdminClientSecret());
        mPlatformManager.setAdminClientSecret(clientSecret);
    }

}
