/*
 * Keeps a static clipboard of books copied from one collection and pastes them into a target
 * collection in three calls that must run in order. preparePaste clones the source collection and
 * builds a PastePlan with the books that still exist and are not duplicates. copyFiles copies each
 * book's folder, book files, audio and illustrations on disk. completePaste adds the copied books
 * and tabs to the target collection and its configuration. Static fields hold the copy source, and
 * each PastePlan carries its items, audio copier and PasteResult through the steps. Files created
 * for a book are recorded so they can be deleted if that book fails or the paste is cancelled.
 */
package org.renvaren.app.builder.common.reader.books;

import java.awt.Dimension;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.writer.CommonReaderAppWriter;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.ChapterConfig;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.BookTabs;

/**
 * This class supports copying/pasting books and book tabs within and between
 * book collections.
 *
 * - Audio-only images are included.
 * - Illustrations are copied to the target illustrations folder if necessary.
 */
public final class BookClipboard {
    /**
     * Copy source set by copy() and read again by every later paste step, so calling copy()
     * between preparePaste and completePaste changes the library, collection and settings those
     * steps use. hasBook() requires all four fields to be non-null.
     */
    private static AppLibrary mSourceLibrary;
    private static BookCollection mSourceCollection;
    private static List<Book> mSourceBooks;
    private static Settings mSourceSettings;

    /**
     * State handed from preparePaste through copyFiles to completePaste; its constructor is
     * private, so instances come only from preparePaste.
     */
    public static final class PastePlan {
        private final AppLibrary mTargetLibrary;
        private final BookCollection mTargetCollection;
        private final BookAudioCopier mAudioCopier;
        /**
         * Only books that passed the existence and duplicate checks, in clipboard order; each item
         * holds books from the cloned collection, not the source objects.
         */
        private final List<PasteItem> mItems = new ArrayList<>();
        /**
         * Illustration filenames without path, each listed once, that exist in the target
         * illustrations folder; addIllustrationsToConfig registers them in completePaste.
         */
        private final List<String> mCopiedIllustrations = new ArrayList<>();
        private final PasteResult mResult = new PasteResult();
        private PastePlan(AppLibrary targetLibrary, BookCollection targetCollection) {
            mTargetLibrary = targetLibrary;
            mTargetCollection = targetCollection;
            // Built from whatever source library is on the clipboard when the plan is created.
            mAudioCopier = new BookAudioCopier(mSourceLibrary, targetLibrary);
        }
        public boolean hasBooksToPaste() {
            return !mItems.isEmpty();
        }
        public List<AudioSource> getNewAudioSources() {
            return mAudioCopier.getNewAudioSources();
        }
        public void setAddNewAudioSources(boolean addNewAudioSources) {
            mAudioCopier.setAddNewSources(addNewAudioSources);
        }
        public PasteResult getResult() {
            return mResult;
        }
    }

    /**
     * Outcome of a paste. Every list except mPastedBooks holds descriptions from
     * getBookDescription. preparePaste fills the failed and duplicate lists, copyFiles fills the
     * audio-not-pasted list, and completePaste fills the rest.
     */
    public static final class PasteResult {
        private final List<Book> mPastedBooks = new ArrayList<>();
        private final List<String> mDuplicateBooks = new ArrayList<>();
        private final List<String> mAudioConflictBooks = new ArrayList<>();
        private final List<String> mAudioNotPastedBooks = new ArrayList<>();
        private final List<String> mFailedBooks = new ArrayList<>();
        /**
         * Set in copyFiles once the listener reports cancellation, and never reset afterwards.
         */
        private boolean mCancelled;
        public List<Book> getPastedBooks() {
            return mPastedBooks;
        }
        public List<String> getDuplicateBooks() {
            return mDuplicateBooks;
        }
        public List<String> getAudioConflictBooks() {
            return mAudioConflictBooks;
        }
        public List<String> getAudioNotPastedBooks() {
            return mAudioNotPastedBooks;
        }
        public List<String> getFailedBooks() {
            return mFailedBooks;
        }
        public boolean isCancelled() {
            return mCancelled;
        }
    }

    /**
     * Items start PENDING; copyFiles moves each processed item to one of the other states. Items
     * skipped after a cancel stay PENDING, but completePaste then ignores all items.
     */
    private enum ItemStatus {
        PENDING, COPIED, AUDIO_CONFLICT, FAILED,
    }

    private static final class PasteItem {
        private final Book mSourceBook;
        private final Book mPastedBook;
        private final List<Book> mPastedTabs = new ArrayList<>();
        /**
         * Files written outside the book-specific folder, including any the audio copier adds,
         * kept so removeCopiedFiles can delete them; mCreatedFolder is the copied book-specific
         * folder.
         */
        private final List<String> mCreatedFiles = new ArrayList<>();
        private String mCreatedFolder;
        private ItemStatus mStatus = ItemStatus.PENDING;
        private PasteItem(Book sourceBook, Book pastedBook, BookTabs pastedTabs) {
            mSourceBook = sourceBook;
            mPastedBook = pastedBook;
            if (pastedTabs != null) {
                mPastedTabs.addAll(pastedTabs);
            }
        }

        /**
         * Returns a new list with the main book first, followed by its tabs, so callers can add to
         * it without changing the item.
         */
        private List<Book> getBookAndTabs() {
            List<Book> books = new ArrayList<>();
            books.add(mPastedBook);
            books.addAll(mPastedTabs);
            return books;
        }
    }

    /**
     * isCancelled is polled before each book is copied; onCopying receives a 1-based book number
     * and the total item count.
     */
    public interface ProgressListener {
        void onCopying(int bookNumber, int bookCount, String bookDescription);
        boolean isCancelled();
    }

    private BookClipboard() {
    }

    public static void copy(AppLibrary library, BookCollection collection, Book book,
            Settings settings) {
        List<Book> books = new ArrayList<>();
        books.add(book);
        copy(library, collection, books, settings);
    }

    /**
     * Replaces the clipboard contents. Nulls and book tabs are dropped because tabs are pasted
     * along with their parent book. For example, [A, a tab of A, null] becomes [A]. The list is
     * rebuilt, so later changes to the caller's list do not affect the clipboard.
     */
    public static void copy(AppLibrary library, BookCollection collection, List<Book> books,
            Settings settings) {
        mSourceLibrary = library;
        mSourceCollection = collection;
        mSourceSettings = settings;
        mSourceBooks = new ArrayList<>();
        for (Book book : books) {
            if (book != null && !book.isBookTab()) {
                mSourceBooks.add(book);
            }
        }
    }

    /**
     * Returns 0 instead of the list size when any part of the copy source is missing.
     */
    public static int getBookCount() {
        return hasBook() ? mSourceBooks.size() : 0;
    }

    public static boolean hasBook() {
        return mSourceLibrary != null && mSourceCollection != null && mSourceBooks != null &&
            !mSourceBooks.isEmpty() && mSourceSettings != null;
    }

    /**
     * Returns null when the clipboard is empty or either target is null. Otherwise it returns a
     * plan whose result may already list failed and duplicate books, even when no item is left to
     * paste.
     */
    public static PastePlan preparePaste(AppLibrary targetLibrary,
            BookCollection targetCollection) {
        PastePlan plan = null;
        if (hasBook() && targetLibrary != null && targetCollection != null) {
            plan = new PastePlan(targetLibrary, targetCollection);
            // A clone is pasted so the target gets its own Book objects and the source collection
            // is never modified; it is null if the reload fails, in which case every book is
            // reported as failed.
            BookCollection copiedCollection = loadCopyOfSourceCollection();
            List<Book> booksToPaste = new ArrayList<>();
            List<String> bookIdsToPaste = new ArrayList<>();
            for (Book sourceBook : mSourceBooks) {
                // Make sure the copied book is still in the source collection.
                boolean stillInCollection = mSourceCollection.getBooks().contains(sourceBook);
                Book pastedBook = (copiedCollection != null && stillInCollection) ?
                    copiedCollection.getBook(sourceBook.getBookId()) : null;
                // The user may have deleted the book before pasting it.
                if (pastedBook == null) {
                    plan.mResult.getFailedBooks().add(getBookDescription(sourceBook));
                } else {
                    PasteItem item = new PasteItem(sourceBook, pastedBook,
                        copiedCollection.getBookTabs(pastedBook));
                    // The bookIdsToPaste check catches the same book id appearing twice on the
                    // clipboard. With [A, A], the first A is queued and the second A is reported
                    // as a duplicate.
                    if (bookIdsToPaste.contains(sourceBook.getBookId()) ||
                            isBookAlreadyInCollection(targetLibrary, targetCollection, item)) {
                        plan.mResult.getDuplicateBooks().add(getBookDescription(sourceBook));
                    } else {
                        plan.mItems.add(item);
                        booksToPaste.addAll(item.getBookAndTabs());
                        bookIdsToPaste.add(sourceBook.getBookId());
                    }
                }
            }
            // Audio sources are mapped for every queued book and tab at once, before any files are
            // copied.
            plan.mAudioCopier.mapAudioSources(booksToPaste);
        }
        return plan;
    }

    /**
     * Processes items in order. Once cancelled, the remaining items are skipped and every item's
     * files are rolled back, including those that copied successfully. Illustrations are copied
     * only after all books succeed, because they are not recorded for rollback.
     */
    public static void copyFiles(PastePlan plan, ProgressListener listener) {
        int bookNumber = 0;
        for (PasteItem item : plan.mItems) {
            bookNumber++;
            // The guard keeps a cancel sticky, so a later false from the listener cannot resume
            // copying.
            if (!plan.mResult.mCancelled) {
                plan.mResult.mCancelled = (listener != null && listener.isCancelled());
            }
            if (!plan.mResult.mCancelled) {
                if (listener != null) {
                    listener.onCopying(bookNumber, plan.mItems.size(),
                        getBookDescription(item.mSourceBook));
                }
                try {
                    // Remove audio from the book and tabs that has not been mapped
                    // to the target.
                    boolean audioRemoved = false;
                    for (Book book : item.getBookAndTabs()) {
                        // The |= operator, unlike ||, makes sure removeUnmappedAudio runs on every
                        // book and tab even after one has already reported removed audio.
                        audioRemoved |= plan.mAudioCopier.removeUnmappedAudio(book);
                    }
                    if (audioRemoved) {
                        plan.mResult.getAudioNotPastedBooks().add(
                            getBookDescription(item.mSourceBook));
                    }
                    // Copy the files for the book.
                    item.mStatus = copyBookFiles(plan, item) ? ItemStatus.COPIED : ItemStatus.FAILED;
                    // Copy the audio files associated with the book and tabs.
                    for (Book book : item.getBookAndTabs()) {
                        // After a conflict or failure on one book or tab, audio copying is skipped
                        // for the remaining tabs, but the loop still runs to the end.
                        if (item.mStatus == ItemStatus.COPIED) {
                            BookAudioCopier.FileCopyResult audioResult =
                                plan.mAudioCopier.copyAudioFiles(book, item.mCreatedFiles);
                            if (audioResult == BookAudioCopier.FileCopyResult.CONFLICT) {
                                item.mStatus = ItemStatus.AUDIO_CONFLICT;
                            } else if (audioResult == BookAudioCopier.FileCopyResult.FAILED) {
                                item.mStatus = ItemStatus.FAILED;
                            }
                        }
                    }
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                    item.mStatus = ItemStatus.FAILED;
                }
                // Remove all copied files for a book if copy operation did not succeed.
                if (item.mStatus != ItemStatus.COPIED) {
                    removeCopiedFiles(item);
                }
            }
        }

        // Rolling back every item on cancel leaves nothing from a half-finished paste on disk.
        if (plan.mResult.mCancelled) {
            for (PasteItem item : plan.mItems) {
                removeCopiedFiles(item);
            }
        } else {
            for (PasteItem item : plan.mItems) {
                if (item.mStatus == ItemStatus.COPIED) {
                    for (Book book : item.getBookAndTabs()) {
                        copyMissingIllustrations(plan, book);
                    }
                }
            }
        }
    }

    /**
     * Returns the plan's result. When not cancelled, it sorts items by status, applies audio
     * sources, registers illustrations, copies missing tab types, adds the copied books and tabs
     * to the target collection, and marks the library modified. When cancelled, it changes neither
     * the collection nor the configuration.
     */
    public static PasteResult completePaste(PastePlan plan) {
        PasteResult result = plan.mResult; // for convenience
        if (!result.mCancelled) {
            List<Book> copiedBooks = new ArrayList<>();
            List<Book> copiedBooksAndTabs = new ArrayList<>();
            List<Book> copiedTabs = new ArrayList<>();
            for (PasteItem item : plan.mItems) {
                if (item.mStatus == ItemStatus.COPIED) {
                    copiedBooks.add(item.mPastedBook);
                    copiedBooksAndTabs.addAll(item.getBookAndTabs());
                    copiedTabs.addAll(item.mPastedTabs);
                } else if (item.mStatus == ItemStatus.AUDIO_CONFLICT) {
                    result.getAudioConflictBooks().add(getBookDescription(item.mSourceBook));
                } else {
                    result.getFailedBooks().add(getBookDescription(item.mSourceBook));
                }
            }
            // Only keep pasted books in the list of books whose audio was not pasted.
            List<String> pastedDescriptions = new ArrayList<>();
            for (PasteItem item : plan.mItems) {
                if (item.mStatus == ItemStatus.COPIED) {
                    pastedDescriptions.add(getBookDescription(item.mSourceBook));
                }
            }
            // A book whose audio was stripped but whose copy later failed is removed from the
            // list. For example, if A and B lost audio and only A was copied, the list becomes
            // [A].
            result.getAudioNotPastedBooks().retainAll(pastedDescriptions);
            plan.mAudioCopier.applyAudioSources(copiedBooksAndTabs);
            addIllustrationsToConfig(plan);
            // Reference comparison: when pasting within the same library, its tab types are
            // already present.
            if (mSourceLibrary != plan.mTargetLibrary) {
                BookTabTypeCopier.addMissingTabTypes(mSourceLibrary, plan.mTargetLibrary,
                    copiedTabs);
            }
            for (PasteItem item : plan.mItems) {
                if (item.mStatus == ItemStatus.COPIED) {
                    plan.mTargetCollection.addBook(item.mPastedBook);
                    if (!item.mPastedTabs.isEmpty()) {
                        // Tabs are attached under the pasted book's id, creating the tab list when
                        // the target collection has none yet.
                        plan.mTargetCollection.getOrAddBookTabs(item.mPastedBook.getBookId()).
                            addAll(item.mPastedTabs);
                    }
                    result.getPastedBooks().add(item.mPastedBook);
                }
            }
            // The library is marked modified only if at least one book was actually added.
            if (!copiedBooks.isEmpty()) {
                plan.mTargetLibrary.setModified(true);
            }
        } else {
            // No book was pasted, so no book's audio can count as not pasted.
            result.getAudioNotPastedBooks().clear();
        }
        return result;
    }

    /**
     * Clones by writing the source collection to a temporary XML file and loading it into a fresh
     * AppLibrary. Only one collection is written, so the first loaded collection is the clone. It
     * returns null if loading fails, and the temporary file is deleted in either case.
     */
    private static BookCollection loadCopyOfSourceCollection() {
        // Clone the collection by writing it to a temporary file and loading it again.
        BookCollection result = null;
        String tempFilename = FileUtils.fileSep(CommonReaderFileManager.getTempAppBuilderDir(),
            "copied-book-collection.xml");
        CommonReaderAppWriter writer = new CommonReaderAppWriter(mSourceLibrary, mSourceSettings);
        writer.writeBookCollectionXml(mSourceCollection, tempFilename, false);
        AppLibrary copiedLibrary = new AppLibrary(mSourceSettings.getProgram());
        if (BookManager.loadConfig(tempFilename, copiedLibrary, mSourceSettings, false) &&
                !copiedLibrary.getBookCollections().isEmpty()) {
            result = copiedLibrary.getBookCollections().get(0);
        }
        FileUtils.deleteFile(tempFilename);
        return result;
    }

    /**
     * A book counts as a duplicate if the target collection already has a book or tabs with its
     * id, its book-specific folder already exists, or a file with the same name as the book's or
     * any tab's file exists in the target collection directory. Checks stop at the first match.
     */
    private static boolean isBookAlreadyInCollection(AppLibrary targetLibrary,
            BookCollection targetCollection, PasteItem item) {
        String bookId = item.mPastedBook.getBookId();
        boolean result = (targetCollection.getBook(bookId) != null) ||
            targetCollection.hasBookTabs(bookId);
        if (!result) {
            // Check whether the book-specific folder already exists in the target collection.
            String targetFolder = CommonReaderFileManager.getBookSpecificDataFolder(targetCollection,
                item.mPastedBook, targetLibrary.getDataDir());
            result = FileUtils.directoryExists(targetFolder);
        }
        for (Book book : item.getBookAndTabs()) {
            // Check whether a book file with the same name already exists in the
            // target collection folder.
            if (!result && StringUtils.isNotBlank(book.getFilename())) {
                String targetFilename = getTargetCollectionFilename(targetLibrary, targetCollection,
                    book);
                result = FileUtils.fileExists(targetFilename);
            }
        }
        return result;
    }

    /**
     * Copies the whole book-specific folder if it exists and records it for rollback, then handles
     * each book and tab file, stopping at the first file that fails. A false result makes the
     * caller roll back.
     */
    private static boolean copyBookFiles(PastePlan plan, PasteItem item) {
        boolean result = true;
        String sourceFolder = CommonReaderFileManager.getBookSpecificDataFolder(mSourceCollection,
            item.mPastedBook, mSourceLibrary.getDataDir());
        String targetFolder = CommonReaderFileManager.getBookSpecificDataFolder(
            plan.mTargetCollection, item.mPastedBook, plan.mTargetLibrary.getDataDir());
        if (FileUtils.directoryExists(sourceFolder)) {
            FileUtils.copyFolders(sourceFolder, targetFolder);
            item.mCreatedFolder = targetFolder;
        }
        for (Book book : item.getBookAndTabs()) {
            if (result) {
                result = copyBookFile(plan, item, book, sourceFolder, targetFolder);
            }
        }
        return result;
    }

    /**
     * A blank book filename means there is nothing to copy, so it counts as success. Files inside
     * the book folder are only verified, because the folder copy already brought them over. Other
     * files are copied into the target collection directory, and on success the book's filename is
     * reduced to its bare name. For example, "/src/x/book.sfm" becomes "book.sfm".
     */
    private static boolean copyBookFile(PastePlan plan, PasteItem item, Book pastedBook,
            String sourceFolder, String targetFolder) {
        boolean result = true;
        String bookFilename = pastedBook.getFilename();
        if (StringUtils.isNotBlank(bookFilename)) {
            String sourceFilename = CommonReaderFileManager.getFullBookFilename(mSourceCollection,
                pastedBook, mSourceLibrary.getDataDir());
            if (StringUtils.isBlank(sourceFilename)) {
                result = false;
            } else if (BookAudioCopier.isFileInFolder(sourceFilename, sourceFolder)) {
                // The book file is inside the book-specific folder, which has already been
                // copied, so check that it exists at the same relative path in the target.
                String relativePath = Paths.get(sourceFolder).toAbsolutePath().normalize().
                    relativize(Paths.get(sourceFilename).toAbsolutePath().normalize()).toString();
                result = FileUtils.fileExists(FileUtils.fileSep(targetFolder, relativePath));
            } else {
                String targetFilename = getTargetCollectionFilename(plan.mTargetLibrary,
                    plan.mTargetCollection, pastedBook);
                FileUtils.makeDirectories(getTargetCollectionDir(plan.mTargetLibrary,
                    plan.mTargetCollection));
                // An existing target file makes the copy fail instead of overwriting a file that
                // belongs to another book; the copy is not attempted in that case.
                result = (!FileUtils.fileExists(targetFilename) &&
                    FileUtils.copy(sourceFilename, targetFilename));
                if (result) {
                    item.mCreatedFiles.add(targetFilename);
                    pastedBook.setFilename(StringUtils.filenameWithoutPath(bookFilename));
                }
            }
        }
        return result;
    }

    /**
     * Only illustrations that resolve into the source library's illustrations folder are
     * considered, and each one is copied to the target illustrations folder under its bare
     * filename.
     */
    private static void copyMissingIllustrations(PastePlan plan, Book pastedBook) {
        String sourceDir = FileManager.getIllustrationsFolder(mSourceLibrary.getDataDir());
        String targetDir = FileManager.getIllustrationsFolder(plan.mTargetLibrary.getDataDir());
        for (String imageFilename : getImageFilenames(pastedBook)) {
            String sourceFilename = CommonReaderFileManager.getFullIllustrationFilename(
                imageFilename, mSourceCollection, pastedBook, mSourceLibrary.getDataDir());
            if (StringUtils.isNotBlank(sourceFilename) &&
                    BookAudioCopier.isFileInFolder(sourceFilename, sourceDir)) {
                String filename = FileUtils.filenameWithoutPath(sourceFilename);
                String targetFilename = FileUtils.fileSep(targetDir, filename);
                // Only copy the illustration if it is missing from the target program's
                // illustration folder.
                if (!FileUtils.fileExists(targetFilename)) {
                    FileUtils.makeDirectories(targetDir);
                    FileUtils.copy(sourceFilename, targetFilename);
                }
                // Add file to list of files to be added to the illustrations configuration.
                if (FileUtils.fileExists(targetFilename)) {
                    if (!plan.mCopiedIllustrations.contains(filename)) {
                        plan.mCopiedIllustrations.add(filename);
                    }
                }
            }
        }
    }

    /**
     * Collects non-blank chapter image names plus the audio-only image. Duplicates can occur and
     * are removed later through mCopiedIllustrations.
     */
    private static List<String> getImageFilenames(Book book) {
        List<String> result = new ArrayList<>();
        for (ChapterConfig chapterConfig : book.getChapterConfigs()) {
            if (StringUtils.isNotBlank(chapterConfig.getImageFilename())) {
                result.add(chapterConfig.getImageFilename());
            }
        }
        if (book.hasAudioOnlyImage()) {
            result.add(book.getAudioOnlyImageFilename());
        }
        return result;
    }

    /**
     * Adds to the target configuration only the filenames it does not already list, using
     * dimensions read from the copied file in the target folder.
     */
    private static void addIllustrationsToConfig(PastePlan plan) {
        Images illustrations = plan.mTargetLibrary.getConfig().getIllustrations();
        String targetDir = FileManager.getIllustrationsFolder(plan.mTargetLibrary.getDataDir());
        for (String filename : plan.mCopiedIllustrations) {
            if (!illustrations.hasFilename(filename)) {
                // Skip files whose dimensions cannot be read.
                Dimension dim = FileUtils.getImageDimension(FileUtils.fileSep(targetDir,
                    filename));
                if (dim != null) {
                    illustrations.add(filename, dim.width, dim.height);
                }
            }
        }
    }

    /**
     * Deletes the copied folder and files, then clears the record, so a second call for the same
     * item, as happens when a failed item is rolled back again on cancel, does nothing.
     */
    private static void removeCopiedFiles(PasteItem item) {
        if (item.mCreatedFolder != null) {
            FileUtils.deleteFolder(item.mCreatedFolder);
            item.mCreatedFolder = null;
        }
        for (String filename : item.mCreatedFiles) {
            FileUtils.deleteFile(filename);
        }
        item.mCreatedFiles.clear();
    }

    /**
     * Builds the path <dataDir>/books/<collection id> in the target library.
     */
    private static String getTargetCollectionDir(AppLibrary targetLibrary,
            BookCollection targetCollection) {
        return FileUtils.fileSep(targetLibrary.getDataDir(), "books",
            targetCollection.getId());
    }

    /**
     * Uses only the bare name of the book's filename, so the file always lands directly in the
     * collection directory.
     */
    private static String getTargetCollectionFilename(AppLibrary targetLibrary,
            BookCollection targetCollection, Book book) {
        return FileUtils.fileSep(getTargetCollectionDir(targetLibrary,
            targetCollection), StringUtils.filenameWithoutPath(book.getFilename()));
    }

    /**
     * Builds "id - name", for example "X1 - Intro", or returns just the id when the name is blank.
     */
    private static String getBookDescription(Book book) {
        String name = book.getName();
        return (StringUtils.isNotBlank(name)) ?
            (book.getBookId() + " - " + name) : book.getBookId();
    }
}
