/*
 * Keeps one collection's ordered list of books, its per-book tab sets and the settings shared by
 * those books: translated names, styles, font choice, features, footer, metadata and audio and
 * bookshelf identifiers. Methods that add, insert, remove or clear books reset a cached character
 * inventory, and getCharacterInventory rebuilds it on demand by merging every book's inventory.
 * Most lookups scan the main book list in order and return the first match; a few also search the
 * tab sets and map a tab book or chapter back to its main book. Styles and font choice are
 * resolved per book, falling back to the collection's own settings when the book defers to them.
 * Page positions count each chapter and each introduction of a book as one page.
 */
package org.renvaren.app.lib.scripture.library;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.config.CharacterInventory;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.FilePathResolver;
import org.renvaren.app.lib.common.config.FileVisitResult;
import org.renvaren.app.lib.common.config.FileVisitor;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Metadata;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.config.CallerType;
import org.renvaren.app.lib.scripture.config.DefaultFeatures;
import org.renvaren.app.lib.scripture.config.FontChoice;
import org.renvaren.app.lib.scripture.config.FontChoiceType;
import org.renvaren.app.lib.scripture.config.StylesInfo;
import org.renvaren.app.lib.scripture.parser.paratext.versification.Versification;
import org.renvaren.app.lib.scripture.parser.paratext.versification.VersificationBook;
import org.renvaren.app.lib.scripture.resources.ResourceConfig;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class BookCollection {
    private String mId;
    private final Translations mName;
    private final Translations mAbbrev;
    private final Translations mDescription;
    private final Books mBooks;
    private final BookTabsForCollection mBookTabsForCollection;
    private final Glossary mGlossary;
    private WritingSystem mWritingSystem;
    private final Metadata mMetadata;
    private final Footer mFooter;
    private final EpubSettings mEpubSettings;
    private final Features mFeatures;
    private Changes mChanges;
    /**
     * Null means no cached inventory; set to null by clearCharacterInventory whenever the book
     * list changes, and rebuilt by getCharacterInventory on the next call.
     */
    private CharacterInventory mCharacterInventory = null; // character inventory for whole book collection
    /**
     * Grows only through incPageCount with a positive amount, or is replaced by setPageCount.
     */
    private int mPageCount;
    /**
     * When null, sort() orders books purely by the sort index of their book codes.
     */
    private Canon mCanon;
    private String mBookshelfId;
    private String mFcbhCountryCode;
    private String mFcbhLanguageId;
    private String mFcbhLanguageCode;
    private final StylesInfo mStylesInfo;
    private final FontChoice mFontChoice;
    private final Image mImage;
    private final ResourceConfig mResourceConfig;
    /**
     * Zero means no YouVersion Bible; hasYouVersionBibleId treats only values above zero as set.
     */
    private int mYouVersionBibleId;

    private String mDisplayFontName;
    private boolean mDisplayBookNamesInSystemFont; // use system font when displaying book names

    public BookCollection(String id, AppBuilderProgram program) {
        mId = id;
        mBooks = new Books();
        mBookTabsForCollection = new BookTabsForCollection();
        mName = new Translations();
        mAbbrev = new Translations();
        mDescription = new Translations();
        mImage = new Image();
        mGlossary = new Glossary();
        mFeatures = new Features();
        // Default features are added at construction, so checks such as isLayoutModeAllowed and
        // the caller-type getters see the defaults until they are changed.
        DefaultFeatures.addDefaultBookCollectionFeatures(program, mFeatures);
        mEpubSettings = new EpubSettings();
        mFooter = new Footer();
        mMetadata = new Metadata();
        mStylesInfo = new StylesInfo();
        mFontChoice = new FontChoice();
        // A new collection offers every font, so getChoosableFontFamilies returns all text
        // families until the type is changed.
        mFontChoice.setType(FontChoiceType.ALL_FONTS);
        mResourceConfig = new ResourceConfig();
        mPageCount = 0;
        mYouVersionBibleId = 0;
    }

    public String getId() {
        // Blank or null ids come back as an empty string, so callers never get null; use hasId to
        // tell whether a real id is set.
        return StringUtils.isNotBlank(mId) ? mId : "";
    }

    public boolean hasId() { return StringUtils.isNotBlank(mId); }

    public void setId(String id) {
        mId = id;
    }

    public Books getBooks() {
        return mBooks;
    }

    /**
     * Returns null for an empty collection instead of throwing.
     */
    public Book getFirstBook() {
        return !mBooks.isEmpty() ? mBooks.get(0) : null;
    }

    public Book getLastBook() {
        return !mBooks.isEmpty() ? mBooks.get(mBooks.size() - 1) : null;
    }

    /**
     * Returns the first book in list order whose code BookCodes reports as a Bible book, or null
     * when there is none, for example when the collection holds only a glossary.
     */
    public Book getFirstBibleBook() {
        Book result = null;
        for (Book book : getBooks()) {
            if (BookCodes.isBibleBook(book.getBookId())) {
                result = book;
                break;
            }
        }
        return result;
    }

    /**
     * Builds a new Books holding the same book objects in collection order; the collection itself
     * is not changed.
     */
    public Books getBooksWithAudioFiles() {
        Books books = new Books();

        for (Book book : getBooks()) {
            if (book.hasAudioFiles()) {
                books.add(book);
            }
        }

        return books;
    }

    /**
     * Sums the per-book counts over the main book list only; books held in tab sets are not
     * counted.
     */
    public int getAudioFileCount() {
        int count = 0;

        for (Book book : getBooks()) {
            count += book.getAudioFileCount();
        }

        return count;
    }

    /**
     * Same walk as getAudioFileCount, but summing each book's found-file count.
     */
    public int getAudioFilesFoundCount() {
        int count = 0;

        for (Book book : getBooks()) {
            count += book.getAudioFilesFoundCount();
        }

        return count;
    }

    /**
     * Adds the given book after any existing books, regardless of the book code.
     */
    public Book addBook(Book book) {
        mBooks.add(book);
        // The cached inventory does not include the new book's characters, so it must be dropped.
        clearCharacterInventory();
        return book;
    }

    /**
     * Builds the book through createBook so type, group and sub group are set, then appends it at
     * the end with no regard to sort order, unlike insertBook.
     */
    public Book addBook(String bookId) {
        Book book = createBook(bookId);

        mBooks.add(book);
        clearCharacterInventory();
        return book;
    }

    public Book getBook(String bookId) {
        return mBooks.getBook(bookId);
    }

    public void removeBook(Book book) {
        mBooks.remove(book);
        clearCharacterInventory();
    }

    /**
     * Removes every book and every book tab of the collection.
     */
    public void clearBooksAndTabs() {
        mBooks.clear();
        mBookTabsForCollection.clear();
        clearCharacterInventory();
    }

    /**
     * The book id must not be null, since equals is called on it; only the exact, case-sensitive
     * code "GLO" marks the book as a glossary, which getGlossaryBook relies on.
     */
    private Book createBook(String bookId) {
        Book book = new Book();
        book.setBookId(bookId);
        if (bookId.equals("GLO")) {
            book.setBookType(BookType.GLOSSARY);
        }
        // default group and sub group from the book code
        book.setGroup(BookCodes.getGroupFromBookCode(bookId));
        book.setSubGroup(BookCodes.getSubGroupFromBookCode(bookId));
        return book;
    }

    /**
     * Returns the distinct non-blank groups in the order they first appear in the book list.
     */
    public List<String> getUsedBookGroups() {
        List<String> groups = new ArrayList<>();
        addUsedBookGroups(groups);
        return groups;
    }
    /**
     * Appends only groups not already in the given list, so calling it for several collections on
     * one list builds a merged list without duplicates.
     */
    public void addUsedBookGroups(List<String> groups) {
        for (Book book : mBooks) {
            String group = book.getGroup();
            if (StringUtils.isNotBlank(group)) {
               if (!groups.contains(group)) {
                    groups.add(group);
               }
            }
        }
    }

    /**
     * Same rules as getUsedBookGroups, applied to sub groups: blanks skipped, first-seen order
     * kept, no duplicates.
     */
    public List<String> getUsedBookSubGroups() {
        List<String> subGroups = new ArrayList<>();
        for (Book book : mBooks) {
            String subGroup = book.getSubGroup();
            if (StringUtils.isNotBlank(subGroup)) {
                if (!subGroups.contains(subGroup)) {
                    subGroups.add(subGroup);
                }
            }
        }
        return subGroups;
    }

    /**
     * Searches main books first, then each tab set; a book qualifies only if it has audio and its
     * audio list contains an equal AudioInfo. Returns null when nothing matches.
     */
    public Book getBookFromAudioInfo(AudioInfo audioInfo) {
        Book result = null;
        for (Book book : mBooks) {
            if (book.hasAudio() && book.getAudioInfoList().contains(audioInfo)) {
                result = book;
                break;
            }
        }

        // The tab search runs only when no main book matched, so a main book always wins over a
        // tab.
        if (result == null) {
            // check tabs
            for (BookTabs bookTabs : mBookTabsForCollection) {
                for (Book book : bookTabs) {
                    if (book.hasAudio() && book.getAudioInfoList().contains(audioInfo)) {
                        result = book;
                        break;
                    }
                }
                // The inner break leaves only the loop over one tab set, so this check stops the
                // loop over the remaining sets.
                if (result != null) {
                    break;
                }
            }
        }

        return result;
    }

    public Glossary getGlossary() {
        return mGlossary;
    }

    /**
     * Looks the glossary up by book type, which createBook sets for the code "GLO".
     */
    public Book getGlossaryBook() {
        return mBooks.getBookFromType(BookType.GLOSSARY);
    }

    public boolean hasGlossaryBook() {
        return getGlossaryBook() != null;
    }

    /**
     * Checks only the main book list, by code; the overload taking a Book also searches the tab
     * sets.
     */
    public boolean hasBook(String bookId) {
        return mBooks.getBook(bookId) != null;
    }

    public boolean hasBook(Book book) {
        return mBooks.contains(book) || mBookTabsForCollection.hasBook(book);
    }

    public boolean hasBibleBook() {
        boolean result = false;
        for (Book b: mBooks) {
            if (BookCodes.isBibleBook(b.getBookId())) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean hasNewTestamentBook() {
        boolean result = false;
        for (Book b: mBooks) {
            if (BookCodes.isNewTestamentBook(b.getBookId())) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean hasOldTestamentBook() {
        boolean result = false;
        for (Book b: mBooks) {
            if (BookCodes.isOldTestamentBook(b.getBookId())) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean hasDeuterocanonicalBook() {
        boolean result = false;
        for (Book b: mBooks) {
            if (BookCodes.isDeuterocanonicalBook(b.getBookId())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Needs at least one book and every book audio-only; an empty collection gives false because
     * count stays zero.
     */
    public boolean hasAllAudioOnlyBooks() {
        int count = 0;
        for (Book b: mBooks) {
            if (b.isAudioOnly()) {
                count++;
            }
        }
        return (count > 0) && (count == mBooks.size());
    }

    public boolean hasAnyAllCapsBookNames() {
        boolean result = false;
        for (Book b: mBooks) {
            if (StringUtils.isAllCaps(b.getName())) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Comparison ignores case and accepts the abbreviation with a trailing dot, so with
     * abbreviation "Gen" the input "gen." matches. Additional names are tried only when name and
     * abbreviations do not match. Result is null when no book matches; bookName must not be null.
     */
    public String getBookIdFromBookName(String bookName) {
        String result = null;

        for (Book book : getBooks()) {
            if (bookName.equalsIgnoreCase(book.getName()) ||
                    bookName.equalsIgnoreCase(book.getAbbrevName()) ||
                    bookName.equalsIgnoreCase(book.getAbbrevName() + ".")) {
                result = book.getBookId();
                break;
            } else if (book.hasAdditionalNames()) {
                List<String> additionalNames = book.getAdditionalNames();
                for (String name : additionalNames) {
                    if (bookName.equalsIgnoreCase(name)) {
                        result = book.getBookId();
                        break;
                    }
                }
            }
        }

        return result;
    }

    public boolean hasEncryptedBooks() {
        boolean result = false;

        for (Book b: mBooks) {
            if (b.isEncryptedBook()) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Matches the input as a case-insensitive substring of name or abbreviation; only when neither
     * matches are the additional names tested. Returns book ids in collection order and an empty
     * list when nothing matches.
     */
    public List<String> getBookIdsFromBookNameContainingString(String input) {
        ArrayList<String> result = new ArrayList<>();
        String inputLowerCase = input.toLowerCase();
        for (Book book : getBooks()) {
            if (book.getName().toLowerCase().contains(inputLowerCase) ||
                    book.getAbbrevName().toLowerCase().contains(inputLowerCase))
            {
                result.add(book.getBookId());
            } else if (book.hasAdditionalNames()) {
                List<String> additionalNames = book.getAdditionalNames();
                for (String name : additionalNames) {
                    if (name.toLowerCase().contains(inputLowerCase)) {
                        result.add(book.getBookId());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Collects the matching name strings themselves, tested case-sensitively with endsWith, across
     * name, abbreviation and additional names; duplicates, such as a name equal to its
     * abbreviation, are removed before returning.
     */
    public List<String> getBookNamesEndingWith(String name) {
        List<String> result = new ArrayList<>();
        for (Book book : getBooks()) {
            if (book.getName().endsWith(name)) {
                result.add(book.getName());
            }
            if (book.getAbbrevName().endsWith(name)) {
                result.add(book.getAbbrevName());
            }
            if (book.hasAdditionalNames()) {
                List<String> additionalNames = book.getAdditionalNames();
                for (String additionalName : additionalNames) {
                    if (additionalName.endsWith(name)) {
                        result.add(additionalName);
                    }
                }
            }
        }
        StringUtils.removeDuplicatesFromStringList(result);
        return result;
    }

    /**
     * Counts books rather than names: a book whose name and abbreviation both match adds one, and
     * additional names are not considered.
     */
    public int getBookNamesEndingWithCount(String name) {
        int result = 0;
        for (Book book : getBooks()) {
            if (book.getName().endsWith(name) ||
                    book.getAbbrevName().endsWith(name))
            {
                result++;
            }
        }
        return result;
    }

    /**
     * Creates a book for the given ID and inserts it so that books stay in order of their sort index.
     * Unrecognised book IDs are added at the end.
     */
    public Book insertBook(String bookId) {
        // Recognised ids are placed before the first existing book whose sort index is equal or
        // greater. For example, with existing sort indexes 1, 2 and 40, a new book with index 39
        // lands at position 2, before the 40. An equal index goes before the existing book.
        Book book = createBook(bookId);
        if (BookCodes.isRecognisedBookId(bookId)) {
            int index = 0;
            int bookSortIndex = BookCodes.getSortIndexFromBookCode(bookId);
            for (Book b : mBooks) {
                int idx = BookCodes.getSortIndexFromBookCode(b.getBookId());
                if (bookSortIndex <= idx) {
                    break;
                }
                index++;
            }
            mBooks.add(index, book);
        }
        else {
            // Unrecognised ids have no usable sort position, so they are appended.
            mBooks.add(book);
        }
        clearCharacterInventory();
        return book;
    }

    public Book insertBook(String bookId, String bookFilename) {
        // Placement and inventory reset happen in insertBook; only the filename is added here.
        Book book = insertBook(bookId);
        book.setFilename(bookFilename);
        return book;
    }

    public BookTabs getBookTabs(String bookId) {
        return mBookTabsForCollection.getBookTabs(bookId);
    }

    /**
     * Unlike the string overload, this one accepts a null book and then returns null.
     */
    public BookTabs getBookTabs(Book book) {
        BookTabs bookTabs = null;
        if (book != null) {
            bookTabs = mBookTabsForCollection.getBookTabs(book.getBookId());
        }
        return bookTabs;
    }

    public BookTabs getOrAddBookTabs(String bookId) {
        return mBookTabsForCollection.getOrAddBookTabs(bookId);
    }

    public boolean hasBookTabs(String bookId) {
        return getBookTabs(bookId) != null;
    }

    /**
     * Only drops the cache; the rebuild happens lazily in getCharacterInventory.
     */
    private void clearCharacterInventory() {
        mCharacterInventory = null;
    }

    /**
     * Put the books in order within the collection, using the canon order if there is one,
     * otherwise the sort index of the book ID.
     */
    public void sort() {
        // With a canon, books listed in it get their canon position plus 10, other books their
        // code sort index, plus 200 if they are Bible books. For example, canon [X, Y] gives X 10
        // and Y 11, while an unlisted Bible book with sort index 40 gets 240 and so sorts after
        // the canon books. Equal values return 0.
        Comparator<Book> bookOrder = new Comparator<Book>() {
            @Override
            public int compare(Book book1, Book book2) {
                int result = 0;
                int book1Index = 0;
                int book2Index = 0;

                if (mCanon != null) {
                    book1Index = mCanon.getBooks().indexOf(book1.getBookId());
                    if (book1Index >= 0) {
                       book1Index += 10; // so custom order is returned before the BCM one
                    } else {
                       // this book could be before or after the custom books:
                       book1Index = BookCodes.getSortIndexFromBookCode(book1.getBookId());
                       if (BookCodes.isBibleBook(book1.getBookId())) {
                           // move the Bible books after the non-Bible books
                           book1Index += 200;
                       }
                    }
                    book2Index = mCanon.getBooks().indexOf(book2.getBookId());
                    if (book2Index >= 0) {
                       book2Index += 10; // so custom order is returned before the BCM one
                    } else {
                        // this book could be before or after the custom books:
                        book2Index = BookCodes.getSortIndexFromBookCode(book2.getBookId());
                        if (BookCodes.isBibleBook(book2.getBookId())) {
                            // move the Bible books after the non-Bible books
                            book2Index += 200;
                        }
                    }
                }
                else {
                    book1Index = BookCodes.getSortIndexFromBookCode(book1.getBookId());
                    book2Index = BookCodes.getSortIndexFromBookCode(book2.getBookId());
                }

                if (book1Index < book2Index)
                    result = -1;
                else if (book1Index > book2Index)
                    result = 1;

                return result;
            }
        };
        // Collections.sort is stable, so books that compare equal keep their current relative
        // order. The character inventory is not reset because the set of books is unchanged.
        Collections.sort(mBooks, bookOrder);
    }

    /**
     * Are there any books with audio files?
     * @return true if so, false otherwise
     */
    public boolean hasAudioFiles() {
        boolean result = false;
        for (Book book : mBooks) {
            if (book.hasAudioFiles()) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean hasAudioSourceType(AudioSourceType type) {
        boolean result = false;
        for (Book book : mBooks) {
            if (book.hasAudioSourceType(type)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean isAudioSourceUsed(String audioSourceId) {
        boolean result = false;
        for (Book book : getBooks()) {
            if (book.isAudioSourceUsed(audioSourceId)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void updateAudioSourceId(String oldId, String newId) {
        for (Book book : getBooks()) {
            book.updateAudioSourceId(oldId, newId);
        }
    }
    
    /**
     * Walks books in order and stops at the first book whose walk returns anything other than
     * CONTINUE, returning that value; an empty collection returns CONTINUE.
     */
    public FileVisitResult walkAudioFiles(FileVisitor<AudioFileInfo> visitor, FilePathResolver pathResolver) {
        FileVisitResult result = FileVisitResult.CONTINUE;
        for (Book book : getBooks()) {
            result = book.walkAudioFiles(visitor, pathResolver);
            if (result != FileVisitResult.CONTINUE) {
                break;
            }
        }
        return result;
    }

    public String getDisplayFontName() {
        return mDisplayFontName;
    }
    public void setDisplayFontName(String displayFontName) {
        mDisplayFontName = displayFontName;
    }

    public boolean hasBooks() {
        return !mBooks.isEmpty();
    }

    public Translations getName() {
        return mName;
    }
    public void setName(String name) {
        // Sets only the default translation; translations for other languages are left as they
        // are.
        mName.addOrModify(Translations.DEFAULT, name);
    }

    public Translations getAbbrev() {
        return mAbbrev;
    }
    public void setAbbrev(String name) {
        mAbbrev.addOrModify(Translations.DEFAULT, name);
    }

    public Translations getDescription() {
        return mDescription;
    }
    public boolean hasDescription() {
        return mDescription.hasText();
    }
    public void setDescription(String description) {
        mDescription.addOrModify(Translations.DEFAULT, description);
    }

    public Canon getCanon() {
        return mCanon;
    }
    public boolean hasCanon() { return (mCanon != null); }
    public void setCanon(Canon canon) {
        mCanon = canon;
    }

    /**
     * Replaces every book's versification with the matching book of the given versification,
     * looked up by book id.
     */
    public void addVersification(Versification versification) {
        for (Book book : getBooks()) {
            VersificationBook vb = versification.getVersificationForBook(book.getBookId());
            book.setVersification(vb);
        }
    }
    public void clearVersification() {
        for (Book book : getBooks()) {
            book.setVersification(null);
        }
    }
    /**
     * True as soon as one book has a versification with mappings; false if no book has a
     * versification.
     */
    public boolean hasVersificationMappings() {
        boolean result = false;
        for (Book book : getBooks()) {
            if (book.hasVersification() && book.getVersification().hasMappings()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Created lazily on first request, so hasChanges can check for changes without creating an
     * empty object.
     */
    public Changes getChanges() {
        if (mChanges == null) {
            mChanges = new Changes();
        }
        return mChanges;
    }
    public boolean hasChanges() {
        return (mChanges != null && !mChanges.isEmpty());
    }

    /**
     * The merged inventory is rebuilt only when the cache is null, and the cache is reset only by
     * this class's add, insert, remove and clear methods.
     */
    public CharacterInventory getCharacterInventory() {
        if (mCharacterInventory == null) {
            mCharacterInventory = new CharacterInventory();
            for (Book book : getBooks()) {
                CharacterInventory bookChars = book.getCharacterInventory();
                mCharacterInventory.addFromCharacterInventory(bookChars);
            }
        }
        return mCharacterInventory;
    }

    public EpubSettings getEpubSettings() {
        return mEpubSettings;
    }

    public Footer getFooter() {
        return mFooter;
    }
    public boolean hasFooter() { return !mFooter.isEmpty() ; }

    public boolean canDisplayBookNamesInSystemFont() {
        return mDisplayBookNamesInSystemFont;
    }
    public void setDisplayBookNamesInSystemFont(boolean value) {
        mDisplayBookNamesInSystemFont = value;
    }

    /**
     * A tab book is mapped to its main book's position. Returns -1 for a null book, a book not in
     * the list, or a tab whose main book is missing.
     */
    public int getBookIndex(Book book) {
        int result = -1;
        if (book != null) {
            if (book.isBookTab()) {
                Book mainBook = getCorrespondingMainTabBook(book);
                if (mainBook != null) {
                    result = mBooks.indexOf(mainBook);
                }
            }
            else {
                result = mBooks.indexOf(book);
            }
        }
        return result;
    }

    /**
     * Finds the tab set holding the book, then the main book whose id equals that set's book id;
     * null when either lookup fails.
     */
    public Book getCorrespondingMainTabBook(Book bookTab) {
        Book mainBook = null;
        // note that this could return a Book even if it's not actually a BookTab that's passed in
        BookTabs bookTabs = mBookTabsForCollection.getBookTabsContainingBook(bookTab);
        if (bookTabs != null) {
            mainBook = getBook(bookTabs.getBookId());
        }
        return mainBook;
    }

    public int getTabIndexFromBookTab(Book bookTab) {
        return mBookTabsForCollection.getTabIndexFromBookTab(bookTab);
    }
    /**
     * An unknown id yields a null book, which getBookIndex turns into -1.
     */
    public int getBookIndex(String bookId) {
        Book book = mBooks.getBook(bookId);
        return getBookIndex(book);
    }

    public boolean hasWritingSystem() {
        return (mWritingSystem != null);
    }
    public WritingSystem getWritingSystem() {
        // Creates a writing system with an empty code on first call, after which hasWritingSystem
        // returns true.
        if (mWritingSystem == null) {
            mWritingSystem = new WritingSystem("");
        }
        return mWritingSystem;
    }

    public Metadata getMetadata() {
        return mMetadata;
    }

    public int getPageCount() {
        return mPageCount;
    }
    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
    }
    /**
     * Zero and negative amounts are ignored, so this never lowers the count.
     */
    public void incPageCount(int amount) {
        if (amount > 0) {
            mPageCount += amount;
        }
    }
    /**
     * Sums the chapter and introduction counts of every book before the given one, skipping
     * negative counts. For example, if the first book has 1 introduction and 50 chapters, the
     * second book starts at page 51. A book not in the list gets the total of all books.
     */
    public int getPageIndexForBook(Book book) {
        int result = 0;
        if (book != null) {
            for (Book b : mBooks) {
                if (b == book) {
                    break;
                }
                if (b.getChapterCount() >= 0) {
                    result += b.getChapterCount();
                }
                if (b.getIntroCount() >= 0) {
                    result += b.getIntroCount();
                }
            }
        }
        return result;
    }
    /**
     * Starting at -1 makes index the last page of each book as counts are added. With a first book
     * of 51 pages, index becomes 50, so page indexes 0 to 50 map to it and 51 to the next book.
     * Indexes past the last page give null.
     */
    public Book getBookFromPageIndex(int pageIndex) {
        Book result = null;

        int index = -1;
        for (Book book : mBooks) {
            if (book.getChapterCount() >= 0) {
                index += book.getChapterCount();
            }
            if (book.getIntroCount() >= 0) {
                index += book.getIntroCount();
            }

            if (pageIndex <= index) {
                result = book;
                break;
            }
        }
        return result;
    }

    /**
     * Prefers the first abbreviation text and falls back to the first name text when the
     * abbreviation is blank.
     */
    public String getFirstAbbrevOrName() {
        String result = getAbbrev().getFirstText();
        if (StringUtils.isBlank(result)) {
            result = getName().getFirstText();
        }
        return result;
    }

    public Features getFeatures() { return mFeatures; }

    /**
     * Each layout mode is allowed only when its feature is present; modes not listed in the switch
     * are never allowed.
     */
    public boolean isLayoutModeAllowed(LayoutMode layoutMode) {
        boolean allowed = false;

        Features features = getFeatures();
        switch (layoutMode) {
            case SINGLE_PANE:
                allowed = features.hasFeature("bc-layout-allow-single-pane");
                break;
            case TWO_PANE:
                allowed = features.hasFeature("bc-layout-allow-two-pane");
                break;
            case VERSE_BY_VERSE:
                allowed = features.hasFeature("bc-layout-allow-verse-by-verse");
                break;
            default:
                break;
        }

        return allowed;
    }

    public boolean isTextDirectionRTL() {
        return getStylesInfo().isTextDirectionRTL();
    }
    public boolean isTextDirectionRTL(Book book) {
        StylesInfo stylesInfo = getStylesInfo(book);
        return stylesInfo.isTextDirectionRTL();
    }

    public StylesInfo getStylesInfo() {
        return mStylesInfo;
    }

    public StylesInfo getStylesInfo(Book book) {
        // A book's own styles apply only when it does not use defaults; a null book gets the
        // collection styles.
        return (book != null && !book.getStylesInfo().isUseDefaults()) ? book.getStylesInfo() : mStylesInfo;
    }

    public FontChoice getFontChoice() {
        return mFontChoice;
    }

    /**
     * A null book also falls back to the collection's font choice.
     */
    public FontChoice getFontChoice(Book book) {
        // Note: if the type is BOOK_COLLECTION_FONTS, then the book collection choice should actually be used.
        return (book != null && (book.getFontChoice().getType() != FontChoiceType.BOOK_COLLECTION_FONTS)) ? book.getFontChoice() : mFontChoice;
    }

    /**
     * Returns every text family from the given fonts when the resolved choice allows all fonts.
     * Otherwise returns the listed families in order, leaving out keyboard fonts.
     */
    public List<String> getChoosableFontFamilies(Book book, Fonts fonts) {
        List<String> result;

        // A book that overrides the book collection choice with BOOK_COLLECTION_FONTS
        // uses the book collection's font choice to determine what fonts can be chosen for the book.
        FontChoice fontChoice = getFontChoice(book);

        if (fontChoice.getType() == FontChoiceType.ALL_FONTS) {
            result = fonts.getTextFamilyNames();
        }
        else {
            // only the listed fonts, excluding keyboard fonts
            result = new ArrayList<>();
            for (String family : fontChoice.getFontFamilies()) {
                if (!Fonts.isKeyboardFontFamily(family)) {
                    result.add(family);
                }
            }
        }
        return result;
    }

    /**
     * Reads the feature value as a string and leaves its parsing, including an absent value, to
     * CallerType.fromString.
     */
    public CallerType getFootnoteCallerType() {
        String type = getFeatures().getValue("footnote-caller-type");
        return CallerType.fromString(type);
    }
    public CallerType getCrossRefCallerType() {
        String type = getFeatures().getValue("crossref-caller-type");
        return CallerType.fromString(type);
    }

    /**
     * A font explicitly chosen in the resolved font choice wins over the text font family from the
     * resolved styles.
     */
    public String getSelectedTextFontFamily(Book book) {
        StylesInfo stylesInfo = getStylesInfo(book);
        String defaultFamily = stylesInfo.getTextFontFamily();
        FontChoice fontChoice = getFontChoice(book);
        return fontChoice.hasFontChosen() ? fontChoice.getFontChosen() : defaultFamily;
    }

    /**
     * Uses the book's styles when it overrides the defaults, so numerals can differ from book to
     * book.
     */
    public String convertNumerals(Book book, String numStr) {
        StylesInfo stylesInfo = getStylesInfo(book);
        return stylesInfo.convertNumerals(numStr);
    }

    public String getBookshelfId() {
        return mBookshelfId;
    }
    /**
     * A blank or null bookshelf id means the collection belongs to the default bookshelf.
     */
    public boolean isDefaultBookshelf() {
        return StringUtils.isBlank(mBookshelfId);
    }
    public void setBookshelfId(String id) {
        mBookshelfId = id;
    }

    public String getFcbhCountryCode() {
        return mFcbhCountryCode;
    }
    public void setFcbhCountryCode(String code) {
        mFcbhCountryCode = code;
    }
    public String getFcbhLanguageId() {
        return mFcbhLanguageId;
    }
    public void setFcbhLanguageId(String id) {
        mFcbhLanguageId = id;
    }
    public String getFcbhLanguageCode() {
        return mFcbhLanguageCode;
    }
    public void setFcbhLanguageCode(String code) {
        mFcbhLanguageCode = code;
    }
    /**
     * Whether the language of the FCBH audio has been chosen.
     */
    public boolean hasFcbhLanguage() {
        return StringUtils.isNotBlank(mFcbhLanguageId);
    }
    /**
     * Two blank ids match, for example null and an empty string. Two non-blank ids match only if
     * exactly equal. One blank and one non-blank never match.
     */
    public boolean isMatchingBookshelf(String bookshelfId) {
        boolean result = false;
        if (StringUtils.isBlank(bookshelfId) && StringUtils.isBlank(mBookshelfId)) {
            result = true;
        }
        else {
            if (StringUtils.isNotBlank(bookshelfId) && StringUtils.isNotBlank(mBookshelfId)) {
                result = bookshelfId.equals(mBookshelfId);
            }
        }
        return result;
    }

    /**
     * Returns null for the first book and for a book not in the list, since indexOf then gives 0
     * or -1.
     */
    public Book getPreviousBook(Book book) {
        Book result = null;
        int index = mBooks.indexOf(book);
        if (index > 0) {
            result = mBooks.get(index - 1);
        }
        return result;
    }
    /**
     * Returns null for the last book and for a book not in the list.
     */
    public Book getNextBook(Book book) {
        Book result = null;
        int index = mBooks.indexOf(book);
        if (index >= 0 && index < mBooks.size() - 1) {
            result = mBooks.get(index + 1);
        }
        return result;
    }

    /**
     * The book's own id is the receiver of equals, so a null bloomId simply finds no match.
     */
    public Book getBookFromBloomId(String bloomId) {
        Book result = null;

        for (Book book : getBooks()) {
            if (book.hasBloomId() && book.getBloomId().equals(bloomId)) {
                result = book;
                break;
            }
        }

        return result;
    }

    public boolean hasNonBloomPlayerBooks() {
        boolean result = false;

        for (Book book : getBooks()) {
            if (!book.isUsingBloomPlayer()) {
                result = true;
                break;
            }
        }

        return result;
    }
    /**
     * Returns the CORRESPONDING main tab chapter (if any), given a tab chapter or introduction
     */
    public Chapter getCorrespondingMainTabChapter(Chapter tabChapter) {
        Chapter result = null;

        for (BookTabs bookTabs : mBookTabsForCollection) {
            for (Book bookTab : bookTabs) {
                if (bookTab.getChapters().contains(tabChapter)) {
                    Book book = getBook(bookTabs.getBookId());
                    if (book == null) {
                        continue;
                    }
                    result = book.getChapter(tabChapter.getChapterNumber());
                    break;
                } else if (bookTab.getIntroduction() == tabChapter) {
                    Book book = getBook(bookTabs.getBookId());
                    if (book == null) {
                        continue;
                    }
                    result = book.getIntroduction();
                    break;
                }
            }
            // The inner break leaves only the loop over one tab set, so this stops the search
            // across sets once a chapter is found.
            if (result != null) {
                break;
            }
        }

        return result;
    }

    public Image getImage() {
        return mImage;
    }
    public boolean hasImage() {
        return mImage.hasFilename();
    }

    public ResourceConfig getResourceConfig() {
        return mResourceConfig;
    }

    public int getYouVersionBibleId() {
        return mYouVersionBibleId;
    }
    public boolean hasYouVersionBibleId() {
        return mYouVersionBibleId > 0;
    }
    public void setYouVersionBibleId(int bibleId) {
        mYouVersionBibleId = bibleId;
    }
    /**
     * Decided by the first book alone, and only when a YouVersion id is set; false when there is
     * no id or no books.
     */
    public boolean isFromUserAddedYouVersion() {
        boolean result = false;
        if (hasYouVersionBibleId()) {
            Book firstBook = hasBooks() ? getFirstBook() : null;
            if (firstBook != null) {
                result = firstBook.isFromUserAddedYouVersion();
            }
        }
        return result;
    }
}
