/*
 * Imports book source files into the current book collection, loads them into chapters for the
 * app, and keeps the library's settings, traits and contents in step with them. A file or zip goes
 * from addBooksToLibrary through addBook, which picks an importer by source type; each importer
 * inserts a Book, sets its name and type, discovers settings from its text and copies its files
 * into the data folder. Later, loadBookIfNotAlready turns the stored file into SFM lines and
 * parses them. Most instance methods work on mBookCollection, which loading a book rebinds to that
 * book's collection, so set the collection before adding books.
 */
package org.renvaren.app.builder.common.reader.books;

import java.awt.Component;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import org.jetbrains.annotations.NotNull;
import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.FontFileManager;
import org.renvaren.app.builder.common.ImageManager;
import org.renvaren.app.builder.common.feed.FeedImageDownloader;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.importing.DocxImportManager;
import org.renvaren.app.builder.common.reader.importing.HtmlImportManager;
import org.renvaren.app.builder.common.reader.importing.ParatextDataManager;
import org.renvaren.app.builder.common.reader.importing.UsxImportManager;
import org.renvaren.app.builder.common.reader.settings.CommonReaderSettings;
import org.renvaren.app.builder.common.reader.table.BookChangeListener;
import org.renvaren.app.builder.common.reader.writer.CollatorSongItemCompare;
import org.renvaren.app.builder.common.reader.writer.CommonReaderAppWriter;
import org.renvaren.app.builder.common.reader.writer.EpubFileWriter;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.FontUtils;
import org.renvaren.app.builder.common.utils.ScriptUtils;
import org.renvaren.app.builder.common.utils.ZipUtils;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.config.CharacterInventory;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.FileInfo;
import org.renvaren.app.lib.common.config.FileInfoList;
import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.config.ImageMotion;
import org.renvaren.app.lib.common.config.ImageRect;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.TextDirection;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.font.FontGroup;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.feed.FeedImageFilenameHelper;
import org.renvaren.app.lib.common.json.JsonObject;
import org.renvaren.app.lib.common.json.JsonParser;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.epub.EpubContent;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.audio.AudioSection;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.config.TabTypes;
import org.renvaren.app.lib.scripture.contents.Contents;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsItems;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;
import org.renvaren.app.lib.scripture.contents.ContentsTitleType;
import org.renvaren.app.lib.scripture.contents.LinkType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCodes;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.BookContentFormat;
import org.renvaren.app.lib.scripture.library.BookSourceType;
import org.renvaren.app.lib.scripture.library.BookTabs;
import org.renvaren.app.lib.scripture.library.BookType;
import org.renvaren.app.lib.scripture.library.Books;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Elements;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.SongItemCompare;
import org.renvaren.app.lib.scripture.library.SongItems;
import org.renvaren.app.lib.scripture.parser.AudioTimingParser;
import org.renvaren.app.lib.scripture.parser.burrito.BurritoBookName;
import org.renvaren.app.lib.scripture.parser.burrito.BurritoCopyright;
import org.renvaren.app.lib.scripture.parser.burrito.BurritoFlavor;
import org.renvaren.app.lib.scripture.parser.burrito.BurritoFlavorType;
import org.renvaren.app.lib.scripture.parser.burrito.BurritoIdentification;
import org.renvaren.app.lib.scripture.parser.burrito.BurritoIngredient;
import org.renvaren.app.lib.scripture.parser.burrito.BurritoIngredients;
import org.renvaren.app.lib.scripture.parser.burrito.BurritoLanguage;
import org.renvaren.app.lib.scripture.parser.burrito.BurritoMarkdownUtils;
import org.renvaren.app.lib.scripture.parser.burrito.BurritoMdToSfmConverter;
import org.renvaren.app.lib.scripture.parser.burrito.BurritoMetadata;
import org.renvaren.app.lib.scripture.parser.burrito.BurritoMetadataParser;
import org.renvaren.app.lib.scripture.parser.chordpro.ChordProParser;
import org.renvaren.app.lib.scripture.parser.config.ConfigParser;
import org.renvaren.app.lib.scripture.parser.dbl.DblBookName;
import org.renvaren.app.lib.scripture.parser.dbl.DblBookNames;
import org.renvaren.app.lib.scripture.parser.dbl.DblLanguage;
import org.renvaren.app.lib.scripture.parser.dbl.DblManifestResource;
import org.renvaren.app.lib.scripture.parser.dbl.DblMetadata;
import org.renvaren.app.lib.scripture.parser.dbl.DblMetadataParser;
import org.renvaren.app.lib.scripture.parser.paratext.booknames.BookNamesItems;
import org.renvaren.app.lib.scripture.parser.paratext.settings.ParatextProjectSettings;
import org.renvaren.app.lib.scripture.parser.paratext.versification.Versification;
import org.renvaren.app.lib.scripture.parser.paratext.versification.VersificationParser;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.renvaren.app.lib.scripture.parser.sfm.SfmParser;
import org.renvaren.app.lib.scripture.parser.usx.UsxBook;
import org.renvaren.app.lib.scripture.parser.usx.UsxChapter;
import org.renvaren.app.lib.scripture.parser.usx.UsxPara;
import org.renvaren.app.lib.scripture.parser.usx.UsxParser;
import org.renvaren.app.lib.scripture.writer.TextWriter;

/**
 * Holds the library, the collection being imported into and small per-folder caches, so one
 * instance is used for a whole import session rather than per file.
 */
public class BookManager
{
    private AppLibrary mLibrary;

    /**
     * Callback for story image downloads; it is called once for each remote URL that had to be
     * fetched, whatever the outcome.
     */
    public interface StoryImageDownloadListener
    {
        void onDownloadAttempted(String imageUrl, boolean successful);
    }

    /**
     * Running tally filled in by localiseRemoteStoryImagesForBook; the skipped set keeps URLs in
     * the order they first failed and holds each URL only once.
     */
    public static class StoryImageDownloadResult
    {
        private int mAttemptedCount;
        private int mDownloadedCount;
        private final LinkedHashSet<String> mSkippedUrls = new LinkedHashSet<>();

        public int getAttemptedCount()
        {
            return mAttemptedCount;
        }

        public int getDownloadedCount()
        {
            return mDownloadedCount;
        }

        public Set<String> getSkippedUrls()
        {
            return mSkippedUrls;
        }

        /**
         * Every call counts as an attempt; a failure is remembered only when it has a non-blank
         * URL, so getSkippedUrls can be smaller than attempts minus downloads.
         */
        private void addAttempt(boolean successful, String imageUrl)
        {
            mAttemptedCount++;
            if (successful)
            {
                mDownloadedCount++;
            }
            else if (StringUtils.isNotBlank(imageUrl))
            {
                mSkippedUrls.add(imageUrl);
            }
        }
    }
    private Settings mSettings = null;
    /**
     * Target of every add and discover step; loadBookIfNotAlreadyWithImgManager and
     * setBookCollection replace it.
     */
    private BookCollection mBookCollection = null;
    private BookChangeListener mBookChangeCallback = null;
    /**
     * Cache of book-names data keyed by source folder, so each folder's names file is read once
     * per session.
     */
    private BookNamesItems mBookNamesItems = null;
    /**
     * Project settings cached by book folder; addBooksToLibrary(List) clears it so a new batch
     * rereads them.
     */
    private Map<String, ParatextProjectSettings> mParatextSettings = new HashMap<String, ParatextProjectSettings>();
    private ImageManager mImageManager = null;
    private UsxParser mUsxParser = null;
    private BiblesManager mBiblesManager;
    /**
     * Upper limit on a name guessed from book content in findBookNameFromContentIfNotAlready.
     */
    private static final int MAX_BOOK_NAME_LENGTH = 25;

    /**
     * Only this constructor sets the collection and listener and creates the book-names cache and
     * settings map that the import methods rely on.
     */
    public BookManager(AppLibrary library, BookCollection bc, BookChangeListener listener, Settings settings)
    {
        mLibrary = library;
        mBookCollection = bc;
        mBookChangeCallback = listener;
        mSettings = settings;

        mBookNamesItems = new BookNamesItems();
        mParatextSettings = new HashMap<String, ParatextProjectSettings>();
    }

    /**
     * These shorter constructors leave the collection, listener and book-names cache unset;
     * setBookCollection supplies the collection later.
     */
    public BookManager(AppLibrary library, Settings settings)
    {
        mLibrary = library;
        mSettings = settings;
    }

    public BookManager(AppLibrary library)
    {
        mLibrary = library;
    }

    private AppLibrary getLibrary() { return mLibrary; }
    public void setLibrary(AppLibrary library) { mLibrary = library; }
    public void setBookCollection(BookCollection bc) { mBookCollection = bc; }

    public Settings getSettings() { return mSettings; }
    public void setSettings(Settings settings) { mSettings = settings; }

    /**
     * The parser is created once, but the library's markers are pushed into it on every call, so a
     * change of markers between imports is picked up.
     */
    private UsxParser getUsxParser()
    {
        if (mUsxParser == null )
        {
            mUsxParser = new UsxParser();
        }
        if (mLibrary != null)
        {
            mUsxParser.setMarkers(mLibrary.getConfig().getMarkers());
        }
        return mUsxParser;
    }

    /**
     * Each file is imported with versification inference turned off, and inference runs once after
     * the whole batch, since it loads every book in the collection.
     */
    public void addBooksToLibrary(List<File> files)
    {
        // Clears the project-settings cache so settings read for an earlier batch are not reused.
        mParatextSettings.clear();

        if (files != null)
        {
            for (File file : files)
            {
                if (file != null)
                {
                    String filename = file.getPath();
                    addBooksToLibrary(filename, false);
                }
            }
        }

        inferVersificationForBookCollectionIfMissing();
    }

    /**
     * A single-file add asks for versification inference, but the private overload acts on that
     * only for a zip import.
     */
    public void addBooksToLibrary(String filename)
    {
        addBooksToLibrary(filename, true);
    }

    /**
     * Dispatches on extension: .zip goes to bundle import, .bloompub and .bloomd go to
     * addBloomBook, and anything else goes to addBook, which finds the source type itself.
     */
    private void addBooksToLibrary(String filename, boolean inferVersification)
    {
        String ext = StringUtils.getFilenameExt(filename);
        boolean isCompleteImport = false;

        if (ext.equalsIgnoreCase("zip"))
        {
            addZipContentsToLibrary(filename);
            isCompleteImport = true;
        }
        else if (ext.equalsIgnoreCase("bloompub") || ext.equalsIgnoreCase("bloomd"))
            addBloomBook(filename);
        else
            addBook(filename);

        // Only a zip counts as a complete import, so a lone SFM file added here never starts
        // inference over the whole collection.
        if (inferVersification && isCompleteImport)
            inferVersificationForBookCollectionIfMissing();
    }

    /**
     * Unpacks the package and imports only the first file in the listing that ends in .htm; the
     * package path is kept as the book's source path.
     */
    private void addBloomBook(String bloomdFilename)
    {
        String unzipDir = unzipBloomBookToTempFolder(bloomdFilename);
        if (StringUtils.isNotBlank(unzipDir))
        {
            List<String> filenames = FileUtils.getFilenameList(unzipDir);
            for (String fn : getSafeLines(filenames))
            {
                if (StringUtils.nullToEmpty(fn).toLowerCase(Locale.ROOT).endsWith(".htm"))
                {
                    String bookFilename = FileUtils.fileSep(unzipDir, fn);
                    addBook(bookFilename, null, bloomdFilename);
                    // The break stops after one HTML file, so a package gives at most one book.
                    break;
                }
            }
        }
    }

    /**
     * Returns the unzip folder, or an empty string when unzipping fails, so callers test with
     * isNotBlank.
     */
    public String unzipBloomBookToTempFolder(String bloomdFilename)
    {
        String unzipDir = getUnzipDir(bloomdFilename);
        boolean unzipped = ZipUtils.unZipFileToDir(bloomdFilename, unzipDir);
        return (unzipped ? unzipDir : "");
    }

    /**
     * Reads bookInstanceId from meta.json in the book's folder under the data dir; returns null
     * when that file is missing.
     */
    public static String getBloomBookInstanceId(String dataDir, BookCollection bc, Book book)
    {
        String result = null;
        String bloomFolder = CommonReaderFileManager.getFullPathForBookFolder(bc, book,  dataDir);
        String metaFilename = FileUtils.fileSep(bloomFolder, "meta.json");
        if (FileUtils.fileExists(metaFilename))
        {
            String json = FileUtils.readFileToString(metaFilename);
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(json);
            result = jsonObject.getValueAsString("bookInstanceId");
        }
        return result;
    }

    /**
     * Handles a zipped bundle in order: a Burrito bundle is recognised first and handled alone;
     * otherwise the DBL metadata.xml is parsed if present, USX files in first-level subfolders are
     * added, and the whole tree is scanned only if none were found.
     */
    private void addZipContentsToLibrary(String zipFilename)
    {
        DblMetadata metadata = new DblMetadata();
        boolean hasMetadata = false;
        String bundleDir = getUnzipDir(zipFilename);
        boolean unzipped = ZipUtils.unZipFileToDir(zipFilename, bundleDir);
        if (unzipped)
        {
            // A metadata.json anywhere at the top two levels means a Burrito bundle, and the
            // return skips all of the DBL handling below.
            String burritoDir = findBurritoDir(bundleDir);
            if (burritoDir != null)
            {
                addBurritoContentsToLibrary(burritoDir, zipFilename);
                return;
            }

            // metadata stays an empty DblMetadata when metadata.xml is missing, so addBook always
            // gets a non-null object from this path.
            String metadataFilename = FileUtils.fileSep(bundleDir, "metadata.xml");
            if (FileUtils.fileExists(metadataFilename))
            {
                DblMetadataParser parser = new DblMetadataParser();
                parser.setMetadata(metadata);
                FileManager.parseFile(parser, metadataFilename);
                hasMetadata = true;
            }

            // Only direct subfolders are searched for .usx or .usx.enc files; finding any of them
            // suppresses the recursive scan of the bundle.
            boolean foundUsxInSubFolder = false;
            List<String> subDirs = FileUtils.getSubDirectoryList(bundleDir);
            for (String subDir : getSafeLines(subDirs))
            {
                String usxDir = FileUtils.fileSep(bundleDir, subDir);
                if (FileUtils.directoryExists(usxDir))
                {
                    List<String> usxFiles = FileUtils.getFilenameList(usxDir);
                    for (String usxFile : getSafeLines(usxFiles))
                    {
                        String ext = FileUtils.getFilenameExt(usxFile);
                        if ("usx".equalsIgnoreCase(ext) || isEncryptedUsxFile(usxFile))
                        {
                            String usxFilename = FileUtils.fileSep(usxDir, usxFile);
                            addBook(usxFilename, metadata, zipFilename);
                            foundUsxInSubFolder = true;
                        }
                    }
                }
            }
            if (!foundUsxInSubFolder)
            {
                addBookFilesFromUnzipFolder(bundleDir, metadata, zipFilename);
            }

            // Language and versification are applied after the books, and only from real metadata;
            // an existing language tag or style language code is never overwritten.
            if (hasMetadata)
            {
                if (metadata.getLanguage().hasIso())
                {
                    String isoCode = metadata.getLanguage().getIso();
                    WritingSystem ws = mBookCollection.getWritingSystem();
                    // The language name is looked up from the ISO code in the settings' code list
                    // and stored under the default translation only when a name is found.
                    if (!ws.hasLanguageTag())
                    {
                        ws.getLanguageTag().setFullTag(isoCode);
                        String langName = getSettings().getLangCodes().getLangNameFromCode(isoCode);
                        if (StringUtils.isNotBlank(langName))
                        {
                            ws.getNames().addOrModify(Translations.DEFAULT, langName);
                        }
                    }
                    if (! mBookCollection.getStylesInfo().hasLanguageCode())
                    {
                        mBookCollection.getStylesInfo().setLanguageCode(isoCode);
                    }
                }
                // Looks for versification inside the bundle folder only; see
                // addVersificationFromDblBundle.
                addVersificationFromDblBundle(metadata, bundleDir);
            }
        }
    }

    /**
     * Returns the bundle root when it holds metadata.json, else a first-level subfolder that holds
     * one, else null; when several subfolders qualify, the last one in the listing wins.
     */
    private String findBurritoDir(String bundleDir)
    {
        String burritoDir = null;
        if (FileUtils.fileExists(FileUtils.fileSep(bundleDir, "metadata.json")))
        {
            burritoDir = bundleDir;
        }
        else
        {
            List<String> subDirs = FileUtils.getSubDirectoryList(bundleDir);
            for (String subDir : subDirs)
            {
                if (FileUtils.fileExists(FileUtils.fileSep(bundleDir, subDir, "metadata.json")))
                {
                    burritoDir = FileUtils.fileSep(bundleDir, subDir);          // found burrito in sub folder
                }
            }
        }
        return burritoDir;
    }

    /**
     * Parses metadata.json and gives up unless it describes a scripture Burrito; collection
     * details are taken from it only while the collection has no books, so adding a second bundle
     * keeps the first one's name and id.
     */
    private void addBurritoContentsToLibrary(String bundleDir, String zipFilename)
    {
        String metadataFilename = FileUtils.fileSep(bundleDir, "metadata.json");
        if (!FileUtils.fileExists(metadataFilename))
            return;
        String json = FileUtils.readFileToString(metadataFilename);
        BurritoMetadataParser parser = new BurritoMetadataParser();
        BurritoMetadata metadata = parser.parse(json);
        if (!metadata.isScriptureBurrito())
            return;

        if (mBookCollection.getBooks().isEmpty())
        {
            initBookCollectionFromBurritoMetadata(metadata);
        }

        if (metadata.getIngredients().hasLicenseIngredient())
        {
            addBurritoCopyrightFromLicenseFile(metadata.getIngredients(), bundleDir);
        }

        BurritoFlavorType flavorType = metadata.getFlavorType();
        BurritoFlavor flavor = flavorType.getFlavor();

        // Text translations bring scripture ingredients and gloss text stories bring story
        // ingredients; any other flavour tries both sets.
        if (flavorType.isScripture() && flavor.isTextTranslation())
        {
            addBurritoScriptureIngredients(metadata, bundleDir, zipFilename);
        }
        else if (flavorType.isGloss() && flavor.isTextStories())
        {
            addBurritoTextStoryIngredients(metadata, bundleDir, zipFilename);
        }
        else        // other flavours: add both kinds of ingredients
        {
            addBurritoScriptureIngredients(metadata, bundleDir, zipFilename);
            addBurritoTextStoryIngredients(metadata, bundleDir, zipFilename);
        }
    }

    /**
     * Each ingredient path is normalised and joined to the bundle folder, and files that resolve
     * outside that folder or do not exist are skipped.
     */
    private void addBurritoScriptureIngredients(BurritoMetadata metadata, String bundleDir, String zipFilename)
    {
        for (BurritoIngredient ingredient : metadata.getIngredients().getScriptureIngredients())
        {
            String relPath = StringUtils.normalizePath(ingredient.getPath());
            String bookFilename = FileUtils.fileSep(bundleDir, relPath);
            if (isFileInsideFolder(bookFilename, bundleDir) && FileUtils.fileExists(bookFilename))
            {
                Book book = addBook(bookFilename, null, zipFilename);
                // Names come from the metadata entry for the ingredient's first scope code; a
                // missing short name or abbreviation leaves what the SFM import set.
                if (book != null && ingredient.hasScope())
                {
                    String bookCode = ingredient.getFirstScopeCode();
                    BurritoBookName bookName = metadata.getBookNames().getFromCode(bookCode);
                    if (bookName != null)
                    {
                        if (bookName.hasShortName())
                        {
                            book.setName(bookName.getShortName());
                        }
                        if (bookName.hasAbbrev())
                        {
                            book.setAbbrevName(bookName.getAbbrev());
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects markdown and SFM ingredients except license.md, sorts them, imports them as books
     * with generated ids, names front and back matter, and finally moves back matter to the end of
     * the collection.
     */
    private void addBurritoTextStoryIngredients(BurritoMetadata metadata, String bundleDir, String zipFilename)
    {
        List<BurritoIngredient> storyIngredients = new ArrayList<>();
        for (BurritoIngredient ingredient : metadata.getIngredients())
        {
            if ((ingredient.isMarkdown() || isSfmIngredient(ingredient)))
            {
                String filename = FileUtils.filenameWithoutPath(ingredient.getPath());
                // The comparison ignores case, so LICENSE.md is skipped as well.
                if (!filename.equalsIgnoreCase("license.md"))   // skip license file
                {
                    storyIngredients.add(ingredient);
                }
            }
        }

        // Sort so that front matter comes first, then books/stories by filename, then back matter
        // Use natural ordering for filenames with numbers: extract numbers and sort numerically
        storyIngredients.sort((a, b) -> {
            // Group rank is 0 for front matter, 1 for stories and 2 for back matter, so group
            // always decides first.
            int aOrder = isFrontMatterIngredient(a) ? 0 : (isBackMatterIngredient(a) ? 2: 1);
            int bOrder = isFrontMatterIngredient(b) ? 0 : (isBackMatterIngredient(b) ? 2: 1);

            if (aOrder != bOrder)
            {
                return Integer.compare(aOrder, bOrder);
            }

            // Extract numbers for natural sorting (e.g., "01-Pineapple" before "02-Hide-and-seek")
            // Only regular stories are sorted by number first.
            if (aOrder == 1)
            {
                // For stories the first run of digits is compared numerically, so 2-Fox sorts
                // before 10-Bear even though 10 sorts first as text; a story with no digits goes
                // after all numbered ones.
                int aNum = getFirstNumberFromString(StringUtils.filenameWithoutPathAndExt(a.getPath()).toLowerCase(Locale.ROOT));
                int bNum = getFirstNumberFromString(StringUtils.filenameWithoutPathAndExt(b.getPath()).toLowerCase(Locale.ROOT));

                boolean aHasNum = aNum >= 0;
                boolean bHasNum = bNum >= 0;

                if (aHasNum && bHasNum && aNum != bNum)
                {
                    return Integer.compare(aNum, bNum);
                }
                else if (aHasNum != bHasNum)
                {
                    // If one has a number and other doesn't, put numbered ones first
                    return aHasNum ? -1 : 1;
                }
            }

            // Fall back to string comparison
            String aName = StringUtils.filenameWithoutPathAndExt(a.getPath()).toLowerCase(Locale.ROOT);
            String bName = StringUtils.filenameWithoutPathAndExt(b.getPath()).toLowerCase(Locale.ROOT);

            // Ties, and files in the front or back groups, fall back to lower-case names without
            // path or extension.
            return aName.compareTo(bName);
        });

        // Move back matter books to the end so they come last in the index
        List<BurritoIngredient> backIngredients = new ArrayList<>();
        // Splits the sorted list so back matter is imported last, after all other books.
        List<BurritoIngredient> otherIngredients = new ArrayList<>();
        for (BurritoIngredient ingredient : storyIngredients)
        {
            if (isBackMatterIngredient(ingredient))
                backIngredients.add(ingredient);
            else
                otherIngredients.add(ingredient);
        }
        // Reorder: other books first, then back matter
        List<BurritoIngredient> orderedIngredients = new ArrayList<>(otherIngredients);
        orderedIngredients.addAll(backIngredients);

        for (BurritoIngredient ingredient : orderedIngredients)
        {
            // A front-matter file named title is not imported as a book.
            if (isFrontTitleIngredient(ingredient))
            {
                continue;
            }

            String relPath = StringUtils.normalizePath(ingredient.getPath());
            String ingredientFilename = FileUtils.fileSep(bundleDir, relPath);
            boolean isFrontMatter = isFrontMatterIngredient(ingredient);
            boolean isBackMatter = isBackMatterIngredient(ingredient);

            if (isFileInsideFolder(ingredientFilename, bundleDir) && FileUtils.fileExists(ingredientFilename))
            {
                // An id that is already taken gets a suffix, so importing the same bundle twice
                // yields, for example, B001-2 beside B001.
                String bookId = getBurritoTextStoryBookIdFromFilename(ingredient);
                if (mBookCollection.hasBook(bookId))
                    bookId = getNextAvailableBookId(bookId);

                Book book = null;
                // Markdown is converted to SFM first; a plain SFM ingredient gets the scoped id
                // added only when the file has no id marker.
                if (ingredient.isMarkdown())
                {
                    book = addMarkdownBook(ingredientFilename, bookId, zipFilename);
                }
                else if (isSfmIngredient(ingredient))
                {
                    book = addSfmBookWithBookId(ingredientFilename, bookId, zipFilename);
                }
                // Books are named Front Matter or Back Matter by rule; story names come from the
                // metadata book names when the scope code has an entry.
                if (book != null)
                {
                    if (isFrontMatter)
                    {
                        book.setName("Front Matter");
                    }
                    else if (isBackMatter)
                    {
                        book.setName("Back Matter");
                    }
                    else
                    {
                        String bookCode = ingredient.getFirstScopeCode();
                        BurritoBookName bookName = metadata.getBookNames().getFromCode(bookCode);
                        if (bookName != null)
                        {
                            if (bookName.hasShortName())
                                book.setName(bookName.getShortName());
                            if (bookName.hasAbbrev())
                                book.setAbbrevName(bookName.getAbbrev());
                        }
                    }
                }
            }
        }

        // Move back matter books to the end so they come last in the index
        for (BurritoIngredient ingredient : backIngredients)
        {
            // Looks the book up again by the id rule and removes then re-adds it, placing back
            // matter after anything inserted since.
            String bookId = getBurritoTextStoryBookIdFromFilename(ingredient);
            Book backBook = mBookCollection.getBook(bookId);
            if (backBook != null)
            {
                mBookCollection.getBooks().remove(backBook);
                mBookCollection.getBooks().add(backBook);
            }
        }
    }

    /**
     * Front matter maps to FRT and back matter to BAK; a story with digits in its name maps to B
     * plus the padded number, so 03-Hide.md gives the id for 3; anything else takes the next free
     * B id.
     */
    private String getBurritoTextStoryBookIdFromFilename(BurritoIngredient ingredient)
    {
        // Use special book codes for front and back matter
        if (isFrontMatterIngredient(ingredient))
            return "FRT";
        if (isBackMatterIngredient(ingredient))
            return "BAK";
        int storyNum = getFirstNumberFromString(StringUtils.filenameWithoutPathAndExt(ingredient.getPath()).toLowerCase(Locale.ROOT));
        if (storyNum >= 0)
            return "B" + StringUtils.padWithInitialZeros(storyNum, 3);
        return getNextAvailableBookId();
    }

    /**
     * Adds a SFM book, using the book ID from the ingredient scope if the SFM file doesn't provide one.
     */
    private Book addSfmBookWithBookId(String sfmFilename, String bookIdFromScope, String zipFilename)
    {
        // With no id from the scope this is a plain SFM import.
        if (StringUtils.isBlank(bookIdFromScope))
            return addSfmBook(sfmFilename, zipFilename);

        // Check if the SFM file already has a book ID marker
        List<String> sfmLines = readFileToStringList(sfmFilename);
        if (sfmLines == null || sfmLines.isEmpty())
            return null;

        // An existing id marker wins over the scope id, and the file is imported unchanged.
        String existingBookId = SfmParser.getMarkerContentFromUsfmStringList("id", sfmLines);
        if (StringUtils.isNotBlank(existingBookId))
        {
            // File already has a book ID, use the normal addSfmBook
            return addSfmBook(sfmFilename, zipFilename);
        }

        // Prepend the book ID marker to the SFM lines and write them to a new file
        List<String> sfmLinesWithBookId = new ArrayList<>();
        // The id line goes first so the SFM parser sees it before any other marker.
        sfmLinesWithBookId.add("\\id " + bookIdFromScope);
        sfmLinesWithBookId.addAll(sfmLines);

        // The copy is written next to the source as name_with_id.sfm, and that copy, not the
        // original, is what gets imported.
        String baseName = StringUtils.filenameWithoutPathAndExt(sfmFilename);
        String sfmFilenameWithBookId = FileUtils.fileSep(FileUtils.filePath(sfmFilename),
            baseName + "_with_id.sfm");
        FileUtils.writeToFile(sfmLinesWithBookId, sfmFilenameWithBookId);

        return addSfmBook(sfmFilenameWithBookId, zipFilename);
    }

    /**
     * True when any path segment, with its extension removed, is exactly front; see
     * isMatterIngredient.
     */
    private static boolean isFrontMatterIngredient(BurritoIngredient ingredient)
    {
        return isMatterIngredient(ingredient, "front");
    }

    /**
     * Matches only front/title or a similar path whose file part is title, so that file is left
     * out of the import.
     */
    private static boolean isFrontTitleIngredient(BurritoIngredient ingredient)
    {
        String filename = StringUtils.filenameWithoutPathAndExt(ingredient.getPath()).toLowerCase(Locale.ROOT);
        return isFrontMatterIngredient(ingredient) && filename.equals("title");
    }

    private static boolean isBackMatterIngredient(BurritoIngredient ingredient)
    {
        return isMatterIngredient(ingredient, "back");
    }

    /**
     * Matches only the .sfm extension in any case; .usfm paths are not story ingredients here.
     */
    private static boolean isSfmIngredient(BurritoIngredient ingredient)
    {
        String path = ingredient.getPath();
        return StringUtils.isNotBlank(path) && path.toLowerCase(Locale.ROOT).endsWith(".sfm");
    }

    /**
     * Backslashes become slashes and case is ignored, then each path part is checked with its last
     * extension removed, so both ingredients/front/intro.md and ingredients/front.md match front.
     */
    private static boolean isMatterIngredient(BurritoIngredient ingredient, String segment)
    {
        String normalizedPath = ingredient.getPath().replace('\\', '/').toLowerCase(Locale.ROOT);
        for (String part : normalizedPath.split("/"))
        {
            String partWithoutExt = part.contains(".") ? part.substring(0, part.lastIndexOf('.')) : part;
            if (partWithoutExt.equals(segment))
            {
                return true;
            }
        }
        return false;
    }

    private int getFirstNumberFromString(String text)
    {
        // Finds the first run of digits anywhere in the text; story12-part3 gives 12, and text
        // with no digits gives -1.
        Pattern pattern = Pattern.compile("(\\d+)");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find())
        {
            return StringUtils.getIntFromString(matcher.group(1));
        }
        return -1;
    }

    private void addBurritoCopyrightFromLicenseFile(BurritoIngredients ingredients, String bundleDir)
    {
        BurritoIngredient licenseIngredient = ingredients.getLicenseIngredient();
        if (licenseIngredient == null)
            return;

        String relPath = StringUtils.normalizePath(licenseIngredient.getPath());
        String licenseFilename = FileUtils.fileSep(bundleDir, relPath);
        if (isFileInsideFolder(licenseFilename, bundleDir) && FileUtils.fileExists(licenseFilename))
        {
            String markdownText = FileUtils.readFileToString(licenseFilename);
            if (StringUtils.isNotBlank(markdownText))
            {
                String plainText = BurritoMarkdownUtils.toPlainText(markdownText);
                if (StringUtils.isNotBlank(plainText))
                {
                    mBookCollection.getMetadata().addOrModifyItem("copyright-text", plainText);
                }
            }
        }
    }

    private void initBookCollectionFromBurritoMetadata(BurritoMetadata metadata)
    {
        BurritoLanguage lang = metadata.getFirstLanguage();
        if (lang != null && lang.hasTag())
        {
            String tag = lang.getTag();
            WritingSystem ws = mBookCollection.getWritingSystem();
            if (!ws.hasLanguageTag())
            {
                ws.getLanguageTag().setFullTag(tag);
                if (lang.hasName())
                {
                    ws.getNames().addOrModify(Translations.DEFAULT, lang.getName());
                }
            }
            if (!mBookCollection.getStylesInfo().hasLanguageCode())
            {
                mBookCollection.getStylesInfo().setLanguageCode(tag);
            }
        }

        BurritoIdentification identification = metadata.getIdentification();
        // The name replaces an existing name only for the first collection in the library, which
        // lets a bundle rename that collection.
        if (identification.hasName())
        {
            if (!mBookCollection.getName().hasText() ||
                    mBookCollection == mLibrary.getFirstBookCollection())
            {
                mBookCollection.setName(identification.getName());
            }
        }
        if (identification.hasAbbreviation())
        {
            // The upper-cased abbreviation becomes the id, with -2, -3 and so on added until
            // unused; abbreviation web with WEB already present gives WEB-2.
            String baseId = identification.getAbbreviation().toUpperCase();
            String collId = baseId;
            int index = 1;
            while (mLibrary.hasBookCollectionWithId(collId))
            {
                index++;
                collId = baseId + "-" + index;
            }
            mBookCollection.setId(collId);
        }

        BurritoCopyright copyright = metadata.getCopyright();
        if (copyright.hasStatements())
        {
            String copyrightText = copyright.getFirstStatement().trim();
            if (StringUtils.isNotBlank(copyrightText))
            {
                mBookCollection.getMetadata().addOrModifyItem("copyright-text", copyrightText);
            }
        }
    }

    /**
     * Uses the versification file named in the DBL manifest when there is one, else
     * versification.vrs at the bundle root; either must lie inside the bundle and exist.
     */
    private void addVersificationFromDblBundle(DblMetadata metadata, String bundleDir)
    {
        String vrsFilename;
        DblManifestResource versificationResource = metadata.getManifest().getVersificationResource();
        if (versificationResource != null)
        {
            vrsFilename = FileUtils.fileSep(bundleDir, StringUtils.normalizePath(versificationResource.getUri()));
        }
        else
        {
            vrsFilename = FileUtils.fileSep(bundleDir, "versification.vrs");
        }
        if (isFileInsideFolder(vrsFilename, bundleDir) && FileUtils.fileExists(vrsFilename))
        {
            addVersificationToBookCollection(mBookCollection, vrsFilename);
        }
    }

    /**
     * Compares canonical paths, so parts like .. and symbolic links are resolved before the check;
     * any IOException counts as outside.
     */
    private static boolean isFileInsideFolder(String filename, String folder)
    {
        try
        {
            String base = new File(folder).getCanonicalPath();
            String path = new File(filename).getCanonicalPath();
            // The separator is added so that a sibling such as /tmp/abc is not taken as inside
            // /tmp/ab.
            return path.equals(base) || path.startsWith(base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Each source file gets a folder under the temp unzip dir named after its base name; the
     * folder is emptied first, so two packages with the same base name share and overwrite one
     * folder.
     */
    private String getUnzipDir(String srcFilename)
    {
        String tempUnzipDir = getTempUnzipDir();
        String unzipDir = FileUtils.fileSep(tempUnzipDir, FileUtils.filenameWithoutPathAndExt(srcFilename));
        FileUtils.makeDirectories(unzipDir);
        FileUtils.cleanDirectory(unzipDir);
        return unzipDir;
    }

    public static String getTempUnzipDir()
    {
        return FileManager.getTempUnzipDir();
    }

    /**
     * Suffix match without regard to case, so GEN.USX.ENC counts as encrypted USX.
     */
    public static boolean isEncryptedUsxFile(String filename)
    {
        return StringUtils.isNotBlank(filename)
            && filename.toLowerCase(Locale.ROOT).endsWith(".usx.enc");
    }

    public static boolean isEncryptedUsfmFile(String filename)
    {
        return StringUtils.isNotBlank(filename)
            && filename.toLowerCase(Locale.ROOT).endsWith(".usfm.enc");
    }

    /**
     * True for encrypted USX or USFM; these files go through decryption instead of a plain text
     * read.
     */
    public static boolean isEncryptedBookSourceFile(String filename)
    {
        return isEncryptedUsxFile(filename) || isEncryptedUsfmFile(filename);
    }

    /**
     * Returns the Book Source Type for the specified filename.
     * A .txt file that contains ChordPro is treated as ChordPro.
     * @param filename the given filename
     * @return the Book Source Type, or null if it could not be determined.
     */
    private BookSourceType getBookSourceTypeFromFile(String filename)
    {
        // A .txt file is first typed as SFM by filename and is typed CHORDPRO only when its
        // content passes the ChordPro check; other files are typed by filename alone and may yield
        // null.
        BookSourceType srcType = BookSourceType.getFromFilename(filename);
        if (srcType == BookSourceType.SFM && "txt".equalsIgnoreCase(StringUtils.getFilenameExt(filename)))
        {
            ChordProParser parser = new ChordProParser();
            List<String> lines = readFileToStringList(filename);
            if (parser.isChordProFile(lines))
            {
                srcType = BookSourceType.CHORDPRO;
            }
        }
        return srcType;
    }

    /**
     * Adds every file with a recognised or encrypted extension from this folder, then recurses
     * into subfolders; an HTML5 module stops the scan of this folder and everything under it,
     * since the module's whole folder is copied as one book.
     */
    private void addBookFilesFromUnzipFolder(String dir, DblMetadata metadata, String zipFilename)
    {
        List<String> files = FileUtils.getFilenameList(dir);
        boolean finished = false;
        if (files != null)
        {
            for (String fname : files)
            {
                String ext = StringUtils.getFilenameExt(fname);
                if (isRecognisedFileExt(ext) || isEncryptedBookSourceFile(fname))
                {
                    String fullFilename = FileUtils.fileSep(dir, fname);
                    Book book = addBook(fullFilename, metadata, zipFilename);
                    if (book != null && book.isHtml5Module())
                    {
                        // stop after an html5 module has been added
                        finished = true;
                        break;
                    }
                }
            }
        }
        if (!finished)
        {
            List<String> folders = FileUtils.getSubDirectoryList(dir);
            if (folders != null)
            {
                for (String folder : folders)
                {
                    addBookFilesFromUnzipFolder(FileUtils.fileSep(dir, folder), metadata, zipFilename);
                }
            }
        }
    }

    /**
     * The extension is lower-cased before lookup, so null or unrecognised extensions are rejected.
     */
    private boolean isRecognisedFileExt(String ext)
    {
        return ((ext != null) && (Book.RECOGNISED_BOOK_EXTENSIONS.contains(ext.toLowerCase(Locale.ROOT))));
    }

    public Book addBook(String bookFilename)
    {
        return addBook(bookFilename, null, null);
    }

    /**
     * Chooses the importer by source type; the listener is told only when a book was actually
     * inserted, so a re-import of an existing file produces no notice.
     */
    private Book addBook(String bookFilename, DblMetadata metadata, String zipFilename)
    {
        Book book = null;
        BookSourceType srcType = getBookSourceTypeFromFile(bookFilename);
        if (srcType != null)
        {
            switch (srcType)
            {
                case DOCX:
                    book = addDocxBook(bookFilename, zipFilename);
                    break;
                case EPUB:
                    book = addEpubBook(bookFilename, zipFilename);
                    break;
                case HTML:
                    book = addHtmlBook(bookFilename, zipFilename);
                    break;
                case CHORDPRO:
                    book = addChordProBook(bookFilename, zipFilename);
                    break;
                case SFM:
                    book = addSfmBook(bookFilename, zipFilename);
                    break;
                case USX:
                    book = addUsxBook(bookFilename, metadata, zipFilename);
                    break;
                // Markdown given directly is read as SFM lines; only Burrito ingredients go
                // through the markdown converter in addMarkdownBook.
                case MARKDOWN:
                    book = addSfmBook(bookFilename, zipFilename);
                    break;
            }
        }
        if (book != null && mBookChangeCallback != null)
        {
            mBookChangeCallback.onBookAdded(book, mBookCollection);
        }
        return book;
    }

    /**
     * Generated id, title from the document, and a name guessed from content if the title is
     * blank; chapter numbers are hidden for documents.
     */
    private Book addDocxBook(String bookFilename, String zipFilename)
    {
        List<String> lines = readFileToStringList(bookFilename);
        String bookId = getNextAvailableBookId();
        Book book = insertBook(bookId, bookFilename, zipFilename);
        DocxImportManager importMgr = new DocxImportManager(mLibrary, mBookCollection, book);
        String docTitle = importMgr.getDocxTitle(bookFilename);
        book.setName(docTitle);
        // This loads the book to read its first chapter, so it must run after insertBook has set
        // up the book.
        findBookNameFromContentIfNotAlready(mBookCollection, book);
        book.getFeatures().setBooleanValue("show-chapter-numbers", false);
        discoverSettingsWhenAddingBook(bookFilename, null, BookSourceType.DOCX, lines, book);
        copyBookFilesIntoDataFolder(bookFilename, book, null, zipFilename);
        return book;
    }

    /**
     * EPUB books use a generated id and HTML content format, and take their name from the EPUB
     * title.
     */
    private Book addEpubBook(String bookFilename, String zipFilename)
    {
        HtmlImportManager htmlImport = new HtmlImportManager(getLibrary(), getSettings());
        List<String> lines = readFileToStringList(bookFilename);
        String bookId = getNextAvailableBookId();
        Book book = insertBook(bookId, bookFilename, zipFilename);
        book.setContentFormat(BookContentFormat.HTML);
        EpubContent content = htmlImport.getEpubContent(bookFilename);
        book.setName(content.getTitle());
        discoverSettingsWhenAddingBook(bookFilename, null, BookSourceType.EPUB, lines, book);
        copyBookFilesIntoDataFolder(bookFilename, book, htmlImport, zipFilename);
        return book;
    }

    /**
     * The HTML title is used, or the base filename when the title is blank; the page is then
     * checked for a player book and for an HTML5 module before the files are copied.
     */
    private Book addHtmlBook(String bookFilename, String zipFilename)
    {
        HtmlImportManager htmlImport = new HtmlImportManager(getLibrary(), getSettings());
        List<String> lines = readFileToStringList(bookFilename);
        String bookId = getNextAvailableBookId();
        Book book = insertBook(bookId, bookFilename, zipFilename);
        book.setContentFormat(BookContentFormat.HTML);
        String html = htmlImport.readHtmlFromFile(bookFilename);
        String title = htmlImport.getTitleFromHtml(html);
        if (StringUtils.isBlank(title))
            title = FileUtils.filenameWithoutPathAndExt(bookFilename);
        book.setName(title);
        // Sets both the player book type and the bloom flag, which copyBookFilesIntoDataFolder and
        // later loading test.
        if (htmlImport.isBloomBook(html))
        {
            book.setBookType(BookType.BLOOM_PLAYER);
            book.setBloomBook(true);
        }
        detectHtml5Module(htmlImport, lines, book);
        book.getFeatures().setBooleanValue("show-chapter-numbers", false);
        discoverSettingsWhenAddingBook(bookFilename, null, BookSourceType.HTML, lines, book);
        copyBookFilesIntoDataFolder(bookFilename, book, htmlImport, zipFilename);
        return book;
    }

    /**
     * The title comes from the ChordPro lines with the filename as fallback, and the first 20
     * characters become the abbreviation.
     */
    private Book addChordProBook(String bookFilename, String zipFilename)
    {
        List<String> lines = readFileToStringList(bookFilename);
        String bookId = getNextAvailableBookId();
        Book book = insertBook(bookId, bookFilename, zipFilename);
        // A .txt song file would type as SFM by name, so the ChordPro type is recorded on the book
        // to survive reloads.
        setExplicitBookSourceTypeIfNeeded(book, BookSourceType.CHORDPRO);
        ChordProParser parser = new ChordProParser();
        String title = parser.getTitle(lines, FileUtils.filenameWithoutPathAndExt(bookFilename));
        book.setName(title);
        book.setAbbrevName(StringUtils.left(title, 20));
        // The lines are converted here only to count songs; more than one chapter marker makes it
        // a song book.
        List<String> usfmLines = parser.getUsfmLinesFromChordProLines(lines, bookId, title);
        book.setBookType(getBookTypeForChordPro(usfmLines));
        discoverSettingsWhenAddingBook(bookFilename, null, BookSourceType.CHORDPRO, lines, book);
        copyBookFilesIntoDataFolder(bookFilename, book, null, zipFilename);
        return book;
    }

    /**
     * Marks the book as an HTML5 module when the page's generator meta value contains one of three
     * authoring-tool names.
     */
    private void detectHtml5Module(HtmlImportManager htmlImport, List<String> lines, Book book)
    {
        // HTML5 modules typically have meta generator tag from ActivePresenter, Adobe Captivate, etc
        String generator = htmlImport.getHtmlMetaValue(lines, "generator");
        if (StringUtils.isNotBlank(generator))
        {
            if ((generator.contains("ActivePresenter") || generator.contains("Adobe Captivate") ||
                    generator.contains("Articulate")))
            {
                book.setBookType(BookType.HTML5_MODULE);
            }
        }
    }

    /**
     * Reads the file, with decryption if needed, and takes the id from the id marker or the next
     * free generated id.
     */
    private Book addSfmBook(String bookFilename, String zipFilename)
    {
        Book book = null;
        List<String> lines = readBookSourceFileToStringList(bookFilename);
        String bookId = SfmParser.getMarkerContentFromUsfmStringList("id", lines);
        if (StringUtils.isBlank(bookId))
        {
            bookId = getNextAvailableBookId();
        }
        if (StringUtils.isNotBlank(bookId))
        {
            boolean isBookToBeAdded = true;
            Book b = mBookCollection.getBook(bookId);
            // The same id from a different filename is kept by adding a suffix; the same filename
            // means a re-import, which refreshes the stored copy and returns null without adding.
            if (b != null)
            {
                String existingBookFilename = FileUtils.filenameWithoutPath(b.getFilename());
                if (!existingBookFilename.equalsIgnoreCase(FileUtils.filenameWithoutPath(bookFilename)))
                {
                    bookId = getNextAvailableBookId(bookId);
                }
                else
                {
                    // Only the stored copy and quiz audio are refreshed; the existing book's name
                    // and type stay as they were.
                    replaceBookFileIfDateIsDifferent(bookFilename, b);
                    copyReferencedQuizAudioFiles(bookFilename, lines, b);
                    isBookToBeAdded = false;
                }
            }
            if (isBookToBeAdded)
            {
                book = insertBook(bookId, bookFilename, zipFilename);
                // Names from a names file in the book's folder come first; SFM name and
                // abbreviation markers fill only what is still missing.
                updateBookNamesFromBookNamesXml(book, FileUtils.filePath(bookFilename));
                if (SfmParser.hasMarkerInUsfmStringList("quiz", lines))
                {
                    book.setBookType(BookType.QUIZ);
                }
                // The picture-story check runs after the quiz check, so a file that passes both
                // ends up as a picture story.
                if (!book.hasName())
                    SfmParser.updateBookNameFromSfmFile(lines, book);
                if (!book.hasAbbrevName())
                    SfmParser.updateBookAbbrevFromSfmFile(lines, book);
                if (SfmParser.isPictureStoryBook(lines))
                {
                    book.setBookType(BookType.PICTURE_STORY);
                }
                discoverSettingsWhenAddingBook(bookFilename, null, BookSourceType.SFM, lines, book);
                copyBookFilesIntoDataFolder(bookFilename, book, null, zipFilename);
                copyReferencedQuizAudioFiles(bookFilename, lines, book);
            }
        }
        return book;
    }

    /**
     * Converts the markdown into SFM with the given id, writes it beside the source and imports
     * that file; empty input or empty output gives null.
     */
    private Book addMarkdownBook(String mdFilename, String bookIdFromScope, String zipFilename)
    {
        List<String> mdLines = readFileToStringList(mdFilename);
        if (mdLines == null || mdLines.isEmpty())
            return null;
        List<String> sfmLines = BurritoMdToSfmConverter.toSfmLines(mdLines, bookIdFromScope);
        if (sfmLines.isEmpty())
            return null;
        // Name the SFM file after the markdown file; a front/back intro is named after its folder
        String baseName = StringUtils.filenameWithoutPathAndExt(mdFilename);
        // front/intro.md becomes front.sfm and back/intro.md becomes back.sfm, so the two intros
        // do not overwrite each other's output.
        if (baseName.equalsIgnoreCase("intro"))
        {
            String parentDirName = FileUtils.filenameWithoutPath(FileUtils.filePath(mdFilename)).toLowerCase(Locale.ROOT);
            if (parentDirName.equals("front") || parentDirName.equals("back"))
            {
                baseName = parentDirName;
            }
        }
        String sfmFilename = FileUtils.fileSep(FileUtils.filePath(mdFilename), baseName + ".sfm");
        FileUtils.writeToFile(sfmLines, sfmFilename);
        return addSfmBook(sfmFilename, zipFilename);
    }

    public void localiseRemoteStoryImagesForBook(BookCollection bc, Book book)
    {
        localiseRemoteStoryImagesForBook(bc, book, null, null);
    }

    /**
     * Replaces remote chapter images with local copies in the shared illustrations folder and
     * saves the book again when any chapter changed; targetRemoteUrls, when not null, limits the
     * work to those URLs.
     */
    public StoryImageDownloadResult localiseRemoteStoryImagesForBook(BookCollection bc, Book book,
        Set<String> targetRemoteUrls, StoryImageDownloadListener listener)
    {
        StoryImageDownloadResult result = new StoryImageDownloadResult();
        // Null arguments and books that are not story books return an empty result with zero
        // counts.
        if (bc == null || book == null || !book.isStoryBook())
            return result;

        boolean changed = false;
        Map<String, String> resolvedFilenames = new HashMap<>();
        Set<String> attemptedUrls = new HashSet<>();

        for (Chapter chapter : book.getChapters())
        {
            if (!chapter.hasImage())
                continue;

            String imageFilename = chapter.getImageFilename();
            // Local filenames are skipped; only remote image references are handled.
            if (StringUtils.isBlank(imageFilename) || FileUtils.isLocalFilename(imageFilename))
                continue;

            if (targetRemoteUrls != null && !targetRemoteUrls.contains(imageFilename))
                continue;

            // Caches each URL's result, so a picture used by several chapters is looked up or
            // fetched only once.
            String localFilename = resolvedFilenames.get(imageFilename);
            if (localFilename == null)
            {
                // Checked before the download, so an image already in the illustrations folder is
                // reused without counting as an attempt.
                boolean isPendingDownload = isStoryImageUrlPendingDownload(imageFilename);
                localFilename = getOrDownloadSharedIllustrationFilename(imageFilename);
                resolvedFilenames.put(imageFilename, localFilename);
                // attemptedUrls makes each URL report at most one attempt and one listener call.
                if (isPendingDownload && attemptedUrls.add(imageFilename))
                {
                    boolean successful = StringUtils.isNotBlank(localFilename);
                    result.addAttempt(successful, imageFilename);
                    if (listener != null)
                    {
                        listener.onDownloadAttempted(imageFilename, successful);
                    }
                }
            }
            // A failed download leaves the chapter pointing at the remote URL, so a later run can
            // try again.
            if (StringUtils.isNotBlank(localFilename))
            {
                chapter.setImageFilename(localFilename);
                changed = true;
            }
        }
        // The book is rewritten as SFM only when a chapter changed and its file path can be
        // resolved.
        if (changed)
        {
            String fullBookFilename = CommonReaderFileManager.getFullBookFilename(bc, book, getDataDir());
            if (StringUtils.isNotBlank(fullBookFilename))
            {
                saveStoryBookAsSfm(book, fullBookFilename);
            }
        }
        return result;
    }

    public boolean hasPendingRemoteStoryImageDownloads(BookCollection bc, Iterable<Book> books)
    {
        return !getPendingRemoteStoryImageUrls(bc, books).isEmpty();
    }

    /**
     * Loads each story book if needed and stops at the first chapter image that is not a local
     * filename.
     */
    public boolean hasRemoteStoryImageUrls(BookCollection bc, Iterable<Book> books)
    {
        if (bc == null || books == null)
            return false;

        for (Book book : books)
        {
            if (book == null || !book.isStoryBook())
                continue;

            loadBookIfNotAlready(bc, book);
            for (Chapter chapter : book.getChapters())
            {
                if (!chapter.hasImage())
                    continue;

                String imageFilename = chapter.getImageFilename();
                if (StringUtils.isNotBlank(imageFilename) && !FileUtils.isLocalFilename(imageFilename))
                    return true;
            }
        }
        return false;
    }

    /**
     * Same scan as hasRemoteStoryImageUrls but collects every remote URL, without duplicates, in
     * chapter order across the books.
     */
    public LinkedHashSet<String> getPendingRemoteStoryImageUrls(BookCollection bc, Iterable<Book> books)
    {
        LinkedHashSet<String> pendingUrls = new LinkedHashSet<>();
        if (bc == null || books == null)
            return pendingUrls;

        for (Book book : books)
        {
            if (book == null || !book.isStoryBook())
                continue;

            loadBookIfNotAlready(bc, book);
            for (Chapter chapter : book.getChapters())
            {
                if (!chapter.hasImage())
                    continue;

                String imageFilename = chapter.getImageFilename();
                if (StringUtils.isNotBlank(imageFilename) && !FileUtils.isLocalFilename(imageFilename))
                {
                    pendingUrls.add(imageFilename);
                }
            }
        }
        return pendingUrls;
    }

    /**
     * Reuses a matching file from the illustrations folder or downloads it there, returning the
     * bare filename or an empty string when no file ends up present.
     */
    private String getOrDownloadSharedIllustrationFilename(String imageUrl)
    {
        String illustrationsFolder = FileManager.getIllustrationsFolder(getDataDir());
        String fullFilename = findExistingSharedIllustrationFilename(imageUrl, illustrationsFolder);
        if (StringUtils.isBlank(fullFilename) || !FileUtils.fileExists(fullFilename))
        {
            FeedImageDownloader downloader = new FeedImageDownloader();
            fullFilename = downloader.downloadImage(imageUrl, illustrationsFolder);
        }
        if (StringUtils.isBlank(fullFilename) || !FileUtils.fileExists(fullFilename))
            return "";

        String localFilename = FileUtils.filenameWithoutPath(fullFilename);
        Images illustrations = getLibrary().getConfig().getIllustrations();
        // The image is registered in the library's illustrations config the first time its
        // filename is seen.
        if (!illustrations.hasFilename(localFilename))
        {
            ImageManager imgMgr = new ImageManager(getLibrary());
            imgMgr.addImageToFullFolderPath(illustrations, fullFilename, localFilename, illustrationsFolder);
        }
        return localFilename;
    }

    /**
     * Returns the full path of the first file in the folder whose name matches the URL, or an
     * empty string when the URL is blank or the folder is missing.
     */
    private String findExistingSharedIllustrationFilename(String imageUrl, String illustrationsFolder)
    {
        if (StringUtils.isBlank(imageUrl) || !FileUtils.directoryExists(illustrationsFolder))
            return "";

        List<String> filenames = FileUtils.getFilenameList(illustrationsFolder);
        for (String filename : filenames)
        {
            if (FeedImageFilenameHelper.matchesImageFilename(filename, imageUrl))
            {
                return FileUtils.fileSep(illustrationsFolder, filename);
            }
        }
        return "";
    }

    /**
     * True when the URL has no matching file in the illustrations folder yet, meaning a download
     * would be needed.
     */
    private boolean isStoryImageUrlPendingDownload(String imageUrl)
    {
        if (StringUtils.isBlank(imageUrl))
            return false;

        String illustrationsFolder = FileManager.getIllustrationsFolder(getDataDir());
        String existingFilename = findExistingSharedIllustrationFilename(imageUrl, illustrationsFolder);
        return StringUtils.isBlank(existingFilename) || !FileUtils.fileExists(existingFilename);
    }

    /**
     * The book code comes from the parsed USX; a file without one is not added, and DBL metadata
     * initialises the collection only while it has no books.
     */
    private Book addUsxBook(String bookFilename, DblMetadata metadata, String zipFilename)
    {
        Book book = null;
        UsxImportManager usxImport = new UsxImportManager();
        List<String> lines = readBookSourceFileToStringList(bookFilename);
        if (mBookCollection.getBooks().isEmpty() && metadata != null)
        {
            initBookCollectionFromDblMetadata(metadata);
        }

        UsxBook usxBook = usxImport.getBookFromUsxFile(getUsxParser(), lines);
        String bookId = (usxBook != null ? usxBook.getBookCode() : "");

        if (StringUtils.isNotBlank(bookId))
        {
            boolean isBookToBeAdded = true;
            Book b = mBookCollection.getBook(bookId);
            if (b != null)
            {
                String existingBookFilename = FileUtils.filenameWithoutPath(b.getFilename());
                // Unlike the SFM path, a same-name re-import here does not copy quiz audio.
                if (existingBookFilename.equalsIgnoreCase(FileUtils.filenameWithoutPath(bookFilename)))
                {
                    replaceBookFileIfDateIsDifferent(bookFilename, b);
                    isBookToBeAdded = false;
                }
                else
                    bookId = getNextAvailableBookId(bookId);
            }
            if (isBookToBeAdded)
            {
                book = insertBook(bookId, bookFilename, zipFilename);
                usxImport.findBookNamesFromUsxFile(metadata, bookId, usxBook, book);
                discoverSettingsWhenAddingBook(bookFilename, usxBook, BookSourceType.USX, lines, book);
                copyBookFilesIntoDataFolder(bookFilename, book, null, zipFilename);
            }
        }
        return book;
    }

    /**
     * The source path is the zip when the book came from one, so updateBookFromSource later
     * compares dates against the zip rather than the temp copy.
     */
    private Book insertBook(String bookId, String bookFilename, String zipFilename)
    {
        Book book = mBookCollection.insertBook(bookId, bookFilename);
        String sourcePath = StringUtils.isNotBlank(zipFilename) ? zipFilename : bookFilename;
        book.setSourcePath(sourcePath);
        return book;
    }

    /**
     * Settings come from the book just added; insertBook has already run, so the collection size
     * includes this book.
     */
    private void discoverSettingsWhenAddingBook(String bookFilename, UsxBook usxBook, BookSourceType srcType,
                                                List<String> lines, Book book)
    {
        // Reference separators are looked for only in Sab mode.
        if (getSettings().isSab())
        {
            discoverScriptureReferenceSettings(bookFilename, usxBook, srcType, lines);
        }

        // Direction is set from each added book's sample, so the last book imported decides the
        // collection's direction.
        discoverTextDirection(usxBook, srcType, lines);

        // A size of one means this is the first book, so phrase-ending characters are set once per
        // collection.
        if (mBookCollection.getBooks().size() == 1)
        {
            discoverPhraseEndingChars(book, usxBook, srcType, lines);
        }

        discoverWordsOfJesus(book, usxBook, srcType, lines);
   }

    /**
     * Any difference in modified time, older or newer, copies the file into the books folder
     * again.
     */
    private void replaceBookFileIfDateIsDifferent(String bookFilename, Book b)
    {
        String curBookFilename = CommonReaderFileManager.getFullBookFilename(mBookCollection, b, getDataDir());
        long curDateTime = FileUtils.getFileLastModified(curBookFilename);
        long newDateTime = FileUtils.getFileLastModified(bookFilename);
        if (curDateTime != newDateTime)
        {
            CommonReaderFileManager.copyFileIntoAppBooksDir(mBookCollection, bookFilename, getDataDir());
        }
    }

    /**
     * Adds a tab of the given type to a book; the tab records its own filename, source path and,
     * where the name does not show it, its source type.
     */
    public void addBookTab(Book book, String bookFilename, String tabType)
    {
        if (book == null || mBookCollection == null)
            return;

        HtmlImportManager htmlImport = new HtmlImportManager(getLibrary(), getSettings());
        UsxImportManager usxImport = new UsxImportManager();
        // Unknown source types add nothing.
        BookSourceType srcType = getBookSourceTypeFromFile(bookFilename);
        if (srcType == null)
            return;
        List<String> lines = readBookSourceFileToStringList(bookFilename);
        // When the collection has no tabs object for the book, nothing is added.
        BookTabs bookTabs = mBookCollection.getBookTabs(book);
        if (bookTabs != null)
        {
            Book bookTab = bookTabs.add(tabType);
            bookTab.setFilename(bookFilename);
            setExplicitBookSourceTypeIfNeeded(bookTab, srcType);
            bookTab.setSourcePath(bookFilename);
            switch(srcType)
            {
                case DOCX:
                    bookTab.getFeatures().setBooleanValue("show-chapter-numbers", false);
                    break;
                case HTML:
                    bookTab.setContentFormat(BookContentFormat.HTML);
                    bookTab.getFeatures().setBooleanValue("show-chapter-numbers", false);
                    break;
                case CHORDPRO:
                    ChordProParser parser = new ChordProParser();
                    List<String> usfmLines = parser.getUsfmLinesFromChordProLines(lines, book.getBookId(), book.getName());
                    bookTab.setBookType(getBookTypeForChordPro(usfmLines));
                    break;
                default:
                    // SFM, USX and other types use the same content checks as a book: a quiz
                    // marker makes a quiz, and a picture-story layout overrides that.
                    if (SfmParser.hasMarkerInUsfmStringList("quiz", lines))
                    {
                        bookTab.setBookType(BookType.QUIZ);
                    }
                    if (SfmParser.isPictureStoryBook(lines))
                    {
                        bookTab.setBookType(BookType.PICTURE_STORY);
                    }
                    break;
            }

            // Tabs never come from a zip, so null is passed and any associated HTML files are read
            // from the tab's own path.
            copyBookFilesIntoDataFolder(bookFilename, bookTab, htmlImport, null);
            copyReferencedQuizAudioFiles(bookFilename, lines, bookTab);
        }
    }

    /**
     * Uses the DBL language name as the collection name when the name is blank or this is the
     * first collection, and the upper-cased ISO code as the id, with -2, -3 added while the id is
     * taken.
     */
    private void initBookCollectionFromDblMetadata(DblMetadata metadata)
    {

        DblLanguage lang = metadata.getLanguage();
        if (lang.hasName())
        {
            if (!mBookCollection.getName().hasText() ||
                    mBookCollection == mLibrary.getFirstBookCollection())
            {
                mBookCollection.setName(lang.getName());
            }
        }
        if (lang.hasIso())
        {
            String baseId = lang.getIso().toUpperCase();
            String id = baseId;
            int index = 1;
            while (mLibrary.hasBookCollectionWithId(id))
            {
                index++;
                id = baseId + "-" + index;
            }
            mBookCollection.setId(id);
        }
        if (metadata.getCopyright() != null && metadata.getCopyright().hasFullStatement())
        {
            String copyrightText = StringUtils.nullToEmpty(metadata.getCopyright().getFullStatement().getContent()).trim();
            if (StringUtils.isNotBlank(copyrightText))
            {
                mBookCollection.getMetadata().addOrModifyItem("copyright-text", copyrightText);
            }
        }
    }

    /**
     * Copies the main book file first, then the extra files its type needs.
     */
    private void copyBookFilesIntoDataFolder(String bookFilename, Book book, HtmlImportManager htmlImport, String zipFilename)
    {
        if (mBookCollection != null && book != null)
        {
            // copy main book file
            CommonReaderFileManager.copyBookIntoAppDefDir(mBookCollection, book, getDataDir());

            // A player book gets its whole folder copied into a bloom subfolder, the original
            // package copied beside it, and the font added if the pages use it.
            if (book.isBloomBook())
            {
                String srcDir = FileUtils.getParentDirOfFile(bookFilename);
                String bookDir = CommonReaderFileManager.getAppBookDir(mBookCollection, book, getDataDir());
                String destDir = FileUtils.fileSep(bookDir, "bloom");
                copyBloomBookFilesAndFolders(srcDir, destDir);
                if (FileUtils.fileExists(zipFilename))
                {
                    FileUtils.copy(zipFilename, FileUtils.fileSep(bookDir,
                        FileUtils.filenameWithoutPath(zipFilename)));
                }
                addBloomFontIfUsed(destDir);
            }
            else if (book.isHtml5Module())
            {
                // copy all files and folders in folder containing book file (folders needed for the html)
                String srcDir = FileUtils.getParentDirOfFile(bookFilename);
                String destDir = CommonReaderFileManager.getAppBookDir(mBookCollection, book, getDataDir());
                // The destination is emptied before copying so files from an earlier version of
                // the module do not remain.
                FileUtils.cleanDirectory(destDir);
                FileUtils.copyFolders(srcDir, destDir);
            }
            else
            {
                // Other HTML-based books pull in their linked CSS, script and HTML files from the
                // source path.
                if (htmlImport != null)
                {
                    htmlImport.extractAssociatedHtmlFiles(mBookCollection, book, book.getSourcePath(), book.getAssociatedHtmlFiles());
                }
            }
        }
    }

    /**
     * Copies audio named in a quiz book into the quiz folder of the build's audio dir; non-quiz
     * books and a missing settings object do nothing.
     */
    private void copyReferencedQuizAudioFiles(String bookFilename, List<String> lines, Book book)
    {
        if (book == null || !book.isQuizBook() || lines == null || getSettings() == null)
            return;

        // All quiz books share one folder, so files with the same name from different books
        // overwrite each other.
        String destDir = FileUtils.fileSep(getSettings().getBuildEnv().getAdkAudioDir(), "quiz");
        FileUtils.makeDirectories(destDir);
        for (String audioFilename : getAudioFilenamesFromQuizSource(lines))
        {
            String srcFilename = getReferencedQuizAudioSourceFilename(bookFilename, audioFilename);
            if (FileUtils.fileExists(srcFilename))
            {
                String destFilename = FileUtils.fileSep(destDir, FileUtils.filenameWithoutPath(srcFilename));
                FileUtils.copy(srcFilename, destFilename);
            }
        }
    }

    /**
     * Looks at the text after each marker: if the whole text is audio it is taken as one name,
     * otherwise each whitespace-separated word is checked; a set keeps each name once.
     */
    private Set<String> getAudioFilenamesFromQuizSource(List<String> lines)
    {
        Set<String> audioFilenames = new LinkedHashSet<>();
        for (String line : lines)
        {
            String content = getSfmMarkerContent(line);
            if (FileType.isAudio(content))
            {
                audioFilenames.add(content.trim());
                continue;
            }
            String[] parts = content.split("\\s+");
            for (String part : parts)
            {
                if (FileType.isAudio(part))
                {
                    audioFilenames.add(part.trim());
                }
            }
        }
        return audioFilenames;
    }

    /**
     * Returns the text after the first run of whitespace on a line starting with a backslash; a
     * line with only the marker, or without a backslash, gives an empty string.
     */
    private String getSfmMarkerContent(String line)
    {
        String content = "";
        if (StringUtils.isNotBlank(line) && line.startsWith("\\"))
        {
            String[] parts = line.split("\\s+", 2);
            if (parts.length > 1)
            {
                content = parts[1].trim();
            }
        }
        return content;
    }

    /**
     * A name that exists as given, absolute or relative to the working folder, is used as is;
     * otherwise it is taken relative to the book's folder.
     */
    private String getReferencedQuizAudioSourceFilename(String bookFilename, String audioFilename)
    {
        String srcFilename = audioFilename;
        if (!FileUtils.fileExists(srcFilename))
        {
            String bookDir = FileUtils.filePath(bookFilename);
            srcFilename = FileUtils.fileSep(bookDir, audioFilename);
        }
        return srcFilename;
    }

    /**
     * Recurses through subfolders first, then copies files, and empties each destination folder
     * before filling it, so a rerun leaves no stale files.
     */
    public void copyBloomBookFilesAndFolders(String srcDir, String destDir)
    {
        FileUtils.makeDirectories(destDir);
        FileUtils.cleanDirectory(destDir);
        List<String> subFolders = FileUtils.getSubDirectoryList(srcDir);
        for (String subFolder : getSafeLines(subFolders))
        {
            String srcSubDir = FileUtils.fileSep(srcDir, subFolder);
            String destSubDir = FileUtils.fileSep(destDir, subFolder);
            copyBloomBookFilesAndFolders(srcSubDir, destSubDir);
        }
        List<String> filenames = FileUtils.getFilenameList(srcDir);
        for (String filename : getSafeLines(filenames))
        {
            // Only files ending in .bak are left out.
            if (includeBloomFile(filename))
            {
                String srcFilename = FileUtils.fileSep(srcDir, filename);
                String destFilename = FileUtils.fileSep(destDir, filename);
                FileUtils.copy(srcFilename, destFilename);
            }
        }
    }

    /**
     * Copies the player book's HTML into a fresh psb folder and extracts its associated files, so
     * the book can also be shown as a picture story.
     */
    public void convertBloomBookToPictureStoryBook(BookCollection bc, Book book)
    {
        String bookFilename = FileUtils.fileSep(
            CommonReaderFileManager.getAppBookDir(bc, book, getDataDir()), "bloom", book.getFilename());
        if (FileUtils.fileExists(bookFilename))
        {
            String bookDir = CommonReaderFileManager.getAppBookDir(bc, book, getDataDir());
            String destDir = FileUtils.fileSep(bookDir, "psb");
            FileUtils.makeDirectories(destDir);
            FileUtils.cleanDirectory(destDir);
            FileUtils.copy(bookFilename, FileUtils.fileSep(destDir, FileUtils.filenameWithoutPath(bookFilename)));
            HtmlImportManager htmlImport = new HtmlImportManager(getLibrary(), getSettings());
            htmlImport.extractAssociatedHtmlFiles(bc, book, bookFilename, book.getAssociatedHtmlFiles());
        }
    }

    /**
     * Case is ignored, so .BAK files are skipped too.
     */
    private static boolean includeBloomFile(String filename)
    {
        return !StringUtils.nullToEmpty(filename).toLowerCase(Locale.ROOT).endsWith(".bak");
    }

    /**
     * Adds the font group and copies its files when the config lacks that family and any page in
     * the folder uses it.
     */
    private void addBloomFontIfUsed(String bloomDir)
    {
        Fonts fonts = getLibrary().getConfig().getFonts();
        if (!fonts.hasFont("Andika New Basic"))
        {
            if (BloomFontScanner.usesFontFamily(bloomDir, "Andika New Basic"))
            {
                FontFileManager ffMgr = new FontFileManager(getLibrary(), getSettings());
                FontGroup fontGroup = getSettings().getFontGroups().getFromFamilyName("Andika New Basic");
                ffMgr.addFontGroupAndCopyFiles(fonts, fontGroup, getSettings().getFontSourceDir(), "Andika New Basic");
            }
        }
    }

    /**
     * Prefers thumbnail.jpg beside the book file; otherwise takes the first background-image
     * url('...') in the page, relative to the book folder, with %20 turned into spaces.
     */
    private static String getDefaultContentsImageFromBloomBook(BookCollection bc, Book book, String dataDir)
    {
        String imgFilename = "";
        String bookFilename = CommonReaderFileManager.getFullBookFilename(bc, book, dataDir);
        if (FileUtils.fileExists(bookFilename))
        {
            String bookDir = FileUtils.getParentDirOfFile(bookFilename);
            if (FileUtils.fileExists(FileUtils.fileSep(bookDir, "thumbnail.jpg")))
            {
                imgFilename = FileUtils.fileSep(bookDir, "thumbnail.jpg");
            }
            if (StringUtils.isBlank(imgFilename))
            {
                String html = FileUtils.readFileToString(bookFilename);
                if (html != null)
                {
                    Pattern pattern = Pattern.compile("background-image:url\\('(.*?)'\\)");
                    Matcher m = pattern.matcher(html);
                    if (m.find())
                    {
                        imgFilename = FileUtils.fileSep(bookDir, m.group(1));
                        // ensure "%20" is space
                        imgFilename = imgFilename.replace("%20", " ");
                    }
                }
            }
        }
        return imgFilename;
    }

    /**
     * Copies the cover image into the contents images folder as collection id, book id and -cover
     * plus the lower-cased extension, for example C01-B001-cover.jpg, and returns that name or an
     * empty string.
     */
    public static String copyBloomBookContentsImage(AppLibrary library, BookCollection bc, Book book)
    {
        String result = "";
        String srcFilename = getDefaultContentsImageFromBloomBook(bc, book, FileManager.getDataDir(library));
        if (StringUtils.isNotBlank(srcFilename) && FileUtils.fileExists(srcFilename))
        {
            String ext = FileUtils.getFilenameExt(srcFilename).toLowerCase(Locale.ROOT);
            String destFilename = bc.getId() + "-" + book.getBookId() +
                "-cover" +
                (StringUtils.isNotBlank(ext) ? "." + ext : "");
            String destDir = CommonReaderFileManager.getDataContentsImagesDir(library);
            FileUtils.makeDirectories(destDir);
            if (FileUtils.copy(srcFilename, FileUtils.fileSep(destDir, destFilename)))
            {
                result = destFilename;
            }
        }
        return result;
    }

    /**
     * Before the library has a data dir, files go to the temporary new-app folder.
     */
    private String getDataDir()
    {
        return (mLibrary.hasDataDir() ? mLibrary.getDataDir() : FileManager.getTempNewAppFolder());
    }

    /**
     * Extracts the files linked from filename into a new list and appends them to the book's
     * existing associated files.
     */
    public void addAdditionalHtmlFilesToBook(Book book, String filename)
    {
        HtmlImportManager htmlImport = new HtmlImportManager(getLibrary(), getSettings());
        FileInfoList fileList = new FileInfoList();
        htmlImport.extractAssociatedHtmlFiles(mBookCollection, book, filename, fileList);
        book.getAssociatedHtmlFiles().addAll(fileList);
    }

    /**
     * Discover scripture reference settings from the book when it is added.
     */
    private void discoverScriptureReferenceSettings(String bookFilename, UsxBook usxBook,
                                                    BookSourceType srcType, List<String> lines)
    {
        // Values are changed only while the separator is still a colon and extra material is
        // blank, so settings already changed are never overwritten.
        Features features = mBookCollection.getFeatures();

        String currentSep = features.getValue("ref-chapter-verse-separator");
        String currentExtra = features.getValue("ref-extra-material");
        String currentRangeSep = features.getValue("ref-verse-range-separator");
        String currentChapRangeSep = features.getValue("ref-chapter-range-separator");

        if (":".equals(currentSep) && StringUtils.isBlank(currentExtra))
        {
            String sep = null;
            String extra = null;
            String verseRangeSep = null;
            String chapterRangeSep = null;

            // An unknown type is treated as SFM.
            if (srcType == null)
                srcType = BookSourceType.SFM;
            switch (srcType)
            {
                case SFM:
                    // For SFM the project settings file in the book's folder is used, and the
                    // separator is guessed from the text only when the settings give none.
                    ParatextProjectSettings projSettings = getParatextProjectSettings(bookFilename);
                    sep = projSettings.getValue("ChapterVerseSeparator");
                    extra = projSettings.getValue("ReferenceExtraMaterial");
                    verseRangeSep = projSettings.getValue("RangeIndicator");
                    chapterRangeSep = projSettings.getValue("ChapterRangeSeparator");
                    if (StringUtils.isBlank(sep))
                    {
                        sep = SfmParser.getChapterVerseSeparator(lines);
                    }
                    break;
                case USX:
                    if (usxBook != null)
                    {
                        sep = usxBook.getChapterVerseSeparator();
                    }
                    break;
            }

            // Each value is written only when found, so a USX book can change only the
            // chapter-verse separator.
            if (StringUtils.isNotBlank(sep))
            {
                features.setValue("ref-chapter-verse-separator", sep);
            }
            if (StringUtils.isNotBlank(verseRangeSep))
            {
                features.setValue("ref-verse-range-separator", verseRangeSep);
            }
            if (StringUtils.isNotBlank(chapterRangeSep))
            {
                features.setValue("ref-chapter-range-separator", chapterRangeSep);
            }
            if (StringUtils.isNotBlank(extra))
            {
                features.setValue("ref-extra-material", extra);
            }
        }
    }

    /**
     * Left-to-right is set whenever the sample is not right-to-left, so each added book can
     * reverse the direction again.
     */
    private void discoverTextDirection(UsxBook usxBook, BookSourceType srcType, List<String> lines)
    {
        String sampleText = getSampleText(usxBook, srcType, lines);
        boolean isRTL = StringUtils.isRtl(sampleText);
        mBookCollection.getStylesInfo().setTextDirection(isRTL ? TextDirection.RIGHT_TO_LEFT : TextDirection.LEFT_TO_RIGHT);
    }

    /**
     * Only the four gospels, Acts, 1 and 2 Corinthians and Revelation are checked; any line
     * containing \wj in SFM, or a wj character style in USX, sets wj-marked on the book.
     */
    private void discoverWordsOfJesus(Book book, UsxBook usxBook, BookSourceType srcType, List<String> lines)
    {
        boolean foundWordsOfJesusMarker = false;
        if (srcType == null)
            srcType = BookSourceType.SFM;
        String bookId = (book != null ? book.getBookId() : "");
        if ("MAT".equals(bookId) || "MRK".equals(bookId) || "LUK".equals(bookId) || "JHN".equals(bookId)  // gospels
            || "ACT".equals(bookId)     // Acts
            || "1CO".equals(bookId) || "2CO".equals(bookId)     // Epistles
            || "REV".equals(bookId))    // Revelation
        {
            switch(srcType)
            {
                case SFM:
                    for (String line : getSafeLines(lines))
                    {
                        if (StringUtils.nullToEmpty(line).contains("\\wj"))
                        {
                            foundWordsOfJesusMarker = true;
                            break;
                        }
                    }
                    break;
                case USX:
                    foundWordsOfJesusMarker = (usxBook != null && usxBook.hasCharStyle("wj"));
                    break;
            }
            if (foundWordsOfJesusMarker)
            {
                book.getFeatures().setBooleanValue("wj-marked", true);
            }
        }
    }

    /**
     * Gives text for script detection: ChordPro lyrics, SFM text after reflowing, or the first USX
     * paragraph longer than 8 characters; other types give the fixed word sample.
     */
    private String getSampleText(UsxBook usxBook, BookSourceType srcType, List<String> lines)
    {
        String sampleText = "";
        if (srcType == null)
            srcType = BookSourceType.SFM;   // treat an unknown type as SFM
        switch(srcType)
        {
            case CHORDPRO:
                sampleText = getChordProSampleText(lines);
                break;
            case SFM:
                List<String> reformatted = SfmParser.reformatWithLineBreaks(lines, mLibrary.getConfig().getMarkers());
                sampleText = SfmParser.getSampleTextFromFile(reformatted);
                break;
            case USX:
                // Only the first chapter is searched; a book with no long paragraph there gives an
                // empty sample.
                if (usxBook != null && usxBook.hasChapter())
                {
                    UsxChapter ch = usxBook.getChapters().get(0);
                    for (UsxPara para : ch.getParas())
                    {
                        if (StringUtils.isNotBlank(para.getText()) && para.getText().length() > 8)
                        {
                            sampleText = para.getText();
                            break;
                        }
                    }
                }
                break;
            default:
                sampleText = "sample";
                break;
        }
        return sampleText;
    }

    /**
     * Skips blank lines and lines starting with a brace, removes bracketed chords, keeps lines of
     * at least 8 characters and stops after four; [G]Amazing [C]grace how sweet gives Amazing
     * grace how sweet.
     */
    private String getChordProSampleText(List<String> lines)
    {
        StringBuilder sb = new StringBuilder();
        int sampleCount = 0;
        for (String line : getSafeLines(lines))
        {
            String trimmed = StringUtils.nullToEmpty(line).trim();
            if (!StringUtils.isNotBlank(trimmed) || trimmed.startsWith("{"))
                continue;
            String content = trimmed.replaceAll("\\[[^\\]]+]", "").trim();
            if (content.length() < 8)
                continue;
            if (sb.length() > 0)
                sb.append(" ");
            sb.append(content);
            sampleCount++;
            // The count is tested after adding, so four lines are joined, not three.
            if (sampleCount > 3)
                break;
        }
        return sb.toString().trim();
    }

    /**
     * For right-to-left text that looks Arabic, adds two escape sequences to the library's audio
     * phrase-end characters.
     */
    private void discoverPhraseEndingChars(Book book, UsxBook usxBook, BookSourceType srcType,
                                           List<String> lines)
    {
        TextDirection direction = mBookCollection.getStylesInfo().getTextDirection();
        if (direction == TextDirection.RIGHT_TO_LEFT)
        {
            String sampleText = getSampleText(usxBook, srcType, lines);
            if (isProbablyArabic(sampleText))
            {
                String phraseEndChars = getLibrary().getConfig().getFeatures().getValue(
                        "audio-phrase-end-chars");
                phraseEndChars = StringUtils.nullToEmpty(phraseEndChars);
                // The search is on lower-cased text, so an escape already present in either case
                // is not added twice.
                if (!phraseEndChars.toLowerCase(Locale.ROOT).contains("\\u060c"))
                {
                    phraseEndChars += " \\u060C";
                }
                if (!phraseEndChars.toLowerCase(Locale.ROOT).contains("\\u061f"))
                {
                    phraseEndChars += " \\u061F";
                }
                getLibrary().getConfig().getFeatures().setValue(
                        "audio-phrase-end-chars", phraseEndChars);
            }
        }
    }

    /**
     * Steps by code point so surrogate pairs are read whole; the first code point from 0x0600 to
     * 0x06E0 inclusive returns true.
     */
    public static boolean isProbablyArabic(String input)
    {
        String text = StringUtils.nullToEmpty(input);
        for (int i = 0; i < text.length();)
        {
            int c = text.codePointAt(i);
            if (c >= 0x0600 && c <= 0x06E0)
                return true;
            i += Character.charCount(c);
        }
        return false;
    }

    /**
     * Counts up from 1 and returns the first B id that is neither in the collection nor left
     * behind as a .deleted folder, so a deleted book's id is not reused.
     */
    private String getNextAvailableBookId()
    {
        final String BOOK_ID_PREFIX = "B";
        int i = 1;
        String bookId = BOOK_ID_PREFIX + StringUtils.padWithInitialZeros(i, 3);
        while (mBookCollection.hasBook(bookId) || hasDeletedBookFolder(bookId))
        {
            i++;
            bookId = BOOK_ID_PREFIX + StringUtils.padWithInitialZeros(i, 3);
        }
        return bookId;
    }

    /**
     * Checks books/<collection id>/<id>.deleted under the data dir.
     */
    private boolean hasDeletedBookFolder(String bookId)
    {
        String bookFolder = FileUtils.fileSep(getDataDir(), "books",
                mBookCollection.getId(), bookId + ".deleted");
        return FileUtils.directoryExists(bookFolder);
    }

    /**
     * Adds -2, -3 and so on to an id until unused; GEN with GEN-2 taken gives GEN-3. Deleted
     * folders are not checked here.
     */
    @NotNull
    private String getNextAvailableBookId(String bookId)
    {
        int index = 2;
        while (mBookCollection.hasBook(bookId + "-" + index))
            index++;
        return bookId + "-" + index;
    }

    /**
     * True for an empty collection; otherwise stops at the first book name the font cannot show.
     */
    public static boolean canDisplayBookNamesWithFont(BookCollection bc, Font font)
    {
        boolean result = true;
        for (Book book : bc.getBooks())
        {
            result = FontUtils.canDisplay(font, book.getName());
            if (!result)
            {
                break;
            }
        }
        return result;
    }

    /**
     * Reads the folder's names file once and caches it; a match overwrites both the name and the
     * abbreviation of the book.
     */
    private void updateBookNamesFromBookNamesXml(Book book, String folder)
    {
        DblBookNames bookNames = mBookNamesItems.getBookNames(folder);
        if (bookNames == null)
        {
            bookNames = ParatextDataManager.getBookNamesFromParatextBookNamesFile(folder);
            mBookNamesItems.addItem(folder, bookNames);
        }
        if (bookNames != null)
        {
            DblBookName bookName = bookNames.getFromCode(book.getBookId());
            if (bookName != null)
            {
                book.setAbbrevName(bookName.getAbbrev());
                book.setName(bookName.getShortName());
            }
        }
    }

    public static boolean loadConfig(String appDefFilename, AppLibrary library, Settings settings)
    {
        return loadConfig(appDefFilename, library, settings, true);
    }

    /**
     * Strips a UTF-8 BOM before parsing; a read error is printed and gives false, and the
     * after-load steps run only when parsing succeeded and were asked for.
     */
    public static boolean loadConfig(String appDefFilename, AppLibrary library, Settings settings, boolean initialiseAfterLoading)
    {
        boolean result = false;
        ConfigParser cfgParser = new ConfigParser();
        cfgParser.setLibrary(library);
        cfgParser.setBuilderProgram(settings.getProgram());
        try
        {
            InputStream is = new FileInputStream(appDefFilename);
            InputStream isWithoutBom = FileUtils.checkForUtf8BOMAndDiscardIfAny(is);
            try
            {
                cfgParser.setInputStream(isWithoutBom);
                result = cfgParser.parse();
            }
            finally
            {
                is.close();
                isWithoutBom.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        if (result && initialiseAfterLoading)
        {
            doAfterLoadingConfig(library, settings);
        }
        return result;
    }

    /**
     * Builds the adaptive icon from the old icon when none is defined, then makes sure default tab
     * types exist.
     */
    private static void doAfterLoadingConfig(AppLibrary library, Settings settings)
    {
        if (!library.getConfig().getAdaptiveIcon().isDefined())
        {
            ImageManager imgMgr = new ImageManager(library);
            imgMgr.initAdaptiveAndroidIconFromLegacyIcon();
        }
        addDefaultTabTypes(library, settings);
    }

    /**
     * Only a library with no tab types gets the six defaults: Text, Questions, Notes, Music, Video
     * and Assistant, each with its gallery icon.
     */
    public static void addDefaultTabTypes(AppLibrary library, Settings settings)
    {
        TabTypes tabTypes = library.getConfig().getTabTypes();
        if (tabTypes.isEmpty())
        {
            TabType tabType = tabTypes.add("T");
            tabType.getName().addOrModify(Translations.DEFAULT, "Text");
            CommonReaderFileManager.addImagesFromGalleryToTabType(library, tabType, "ic_article_black", settings);
            tabType = tabTypes.add("Q");
            tabType.getName().addOrModify(Translations.DEFAULT, "Questions");
            CommonReaderFileManager.addImagesFromGalleryToTabType(library, tabType, "ic_help_outline_black", settings);
            tabType = tabTypes.add("N");
            tabType.getName().addOrModify(Translations.DEFAULT, "Notes");
            CommonReaderFileManager.addImagesFromGalleryToTabType(library, tabType, "ic_info_black", settings);
            tabType = tabTypes.add("M");
            tabType.getName().addOrModify(Translations.DEFAULT, "Music");
            CommonReaderFileManager.addImagesFromGalleryToTabType(library, tabType, "ic_piano_black", settings);
            tabType = tabTypes.add("V");
            tabType.getName().addOrModify(Translations.DEFAULT, "Video");
            CommonReaderFileManager.addImagesFromGalleryToTabType(library, tabType, "ic_movie_black", settings);
            tabType = tabTypes.add("A");
            tabType.getName().addOrModify(Translations.DEFAULT, "Assistant");
            CommonReaderFileManager.addImagesFromGalleryToTabType(library, tabType, "ic_contact_support_black", settings);
            tabTypes.setDefault(true);
        }
    }

    /**
     * Converts the stored source into the form the app loads and returns its path: usually
     * destDir/<base>.usfm, the HTML file's own name for HTML, and an empty string for encrypted
     * sources, which are read elsewhere.
     */
    public String processBookFileToGetFormatForApp(BookCollection bc,
                                                 Book book, String srcFilename, String destDir, ImageManager imgManager)
    {
        BookSourceType srcType;
        // A source type stored on the book wins; otherwise it is detected from the file and stored
        // when it differs from the filename's type.
        if (book != null && book.hasExplicitBookSourceType())
            srcType = book.getBookSourceType();
        else
        {
            srcType = getBookSourceTypeFromFile(srcFilename);
            setExplicitBookSourceTypeIfNeeded(book, srcType);
        }
        if (srcType == null)
            srcType = BookSourceType.getFromFilename(srcFilename);

        String sourceFilename = getReadableSourceFilename(book, srcFilename);
        // For GEN.usx.enc the base is GEN, so the output is destDir/GEN.usfm.
        String usfmFilename = FileUtils.fileSep(destDir, getBookFilenameWithoutSourceExt(srcFilename)) + ".usfm";
        String outputFilename = usfmFilename;

        switch(srcType)
        {
            case DOCX:
                // convert to a temporary usfm file, then copy the result after changes to the usfm file
                String tempUsfmFilename = FileUtils.fileSep(destDir, StringUtils.filenameWithoutPathAndExt(sourceFilename)) + "-temp.usfm";
                // The document is converted to a temp file first, and its content-derived book
                // type is copied onto the book.
                DocxImportManager docxImport = new DocxImportManager(getLibrary(), mBookCollection, book);
                docxImport.convertDocxFileToUsfm(srcFilename, tempUsfmFilename, imgManager);
                book.setBookType(docxImport.getBookType());
                String replFilename = findAndReplaceChanges(bc, book, tempUsfmFilename, destDir);
                FileUtils.copy(replFilename, usfmFilename);
                break;
            case HTML:
                // Find-and-replace changes are applied before conversion for each type, so changes
                // are written against the source format.
                replFilename = findAndReplaceChanges(bc, book, sourceFilename, destDir);
                outputFilename = FileUtils.fileSep(destDir, FileUtils.filenameWithoutPath(sourceFilename));
                FileUtils.copy(replFilename, outputFilename);
                if (book != null)
                {
                    book.setContentFormat(BookContentFormat.HTML);
                }
                break;
            case CHORDPRO:
                replFilename = findAndReplaceChanges(bc, book, sourceFilename, destDir);
                List<String> chordProLines = readFileToStringList(replFilename);
                ChordProParser parser = new ChordProParser();
                // Without a book, the id and title come from the filename.
                String bookId = (book != null ? book.getBookId() : getBookFilenameWithoutSourceExt(srcFilename));
                String title = (book != null && book.hasName() ? book.getName() :
                                FileUtils.filenameWithoutPathAndExt(sourceFilename));
                List<String> usfmLines = parser.getUsfmLinesFromChordProLines(chordProLines, bookId, title);
                FileUtils.writeToFile(usfmLines, usfmFilename);
                if (book != null)
                    book.setBookType(getBookTypeForChordPro(usfmLines));
                break;
            case USX:
                // Encrypted USX is not converted to a file; loading decrypts and converts it in
                // memory.
                if (isEncryptedUsxFile(sourceFilename))
                {
                    outputFilename = "";
                    break;
                }
                replFilename = findAndReplaceChanges(bc, book, sourceFilename, destDir);
                UsxImportManager usxImport = new UsxImportManager();
                usxImport.convertUsxFileToUsfm(replFilename, usfmFilename, getLibrary());
                break;
            case SFM:
                if (isEncryptedUsfmFile(sourceFilename))
                {
                    outputFilename = "";
                    break;
                }
                replFilename = findAndReplaceChanges(bc, book, sourceFilename, destDir);
                reformatSfmFileForLineBreaks(replFilename, usfmFilename, getLibrary());
                break;
            case MARKDOWN:
                replFilename = findAndReplaceChanges(bc, book, sourceFilename, destDir);
                FileUtils.writeToFile(BurritoMdToSfmConverter.toSfmLines(readFileToStringList(replFilename), book.getBookId()), usfmFilename);
                break;
        }

        // An undefined type is settled as DEFAULT once the source has been processed.
        if (book.getBookType() == BookType.UNDEFINED)
        {
            book.setBookType(BookType.DEFAULT);
        }
        return outputFilename;
    }

    /**
     * Falls back to the book's recorded source path when srcFilename cannot be opened and the
     * source path differs and can be.
     */
    private String getReadableSourceFilename(Book book, String srcFilename)
    {
        String filename = srcFilename;
        if (!canOpenFile(srcFilename) && book != null
            && StringUtils.isNotBlank(book.getSourcePath())
            && !book.getSourcePath().equals(srcFilename)
            && canOpenFile(book.getSourcePath()))
        {
            filename = book.getSourcePath();
        }
        return filename;
    }

    /**
     * Tests by opening and closing the file; a blank name or any IOException gives false.
     */
    private boolean canOpenFile(String filename)
    {
        boolean result = false;
        if (StringUtils.isNotBlank(filename))
        {
            try
            {
                InputStream is = new FileInputStream(filename);
                is.close();
                result = true;
            }
            catch (IOException e)
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Applies the collection's and the book's changes, either of which may be null, and returns
     * the file holding the result.
     */
    private String findAndReplaceChanges(BookCollection bc, Book book, String srcFilename, String destDir)
    {
        Changes bcChanges = (bc != null ? bc.getChanges() : null);
        Changes bookChanges = (book != null ? book.getChanges() : null);
        return FileManager.findAndReplaceChanges(srcFilename, destDir, getLibrary(), bcChanges, bookChanges);
    }

    /**
     * Removes the two-part extension of encrypted files, so /x/01GEN.usx.enc gives 01GEN; other
     * names lose only the normal extension.
     */
    public static String getBookFilenameWithoutSourceExt(String filename)
    {
        String result;
        if (isEncryptedUsxFile(filename))
        {
            String filenameOnly = FileUtils.filenameWithoutPath(filename);
            result = filenameOnly.substring(0, filenameOnly.length() - ".usx.enc".length());
        }
        else if (isEncryptedUsfmFile(filename))
        {
            String filenameOnly = FileUtils.filenameWithoutPath(filename);
            result = filenameOnly.substring(0, filenameOnly.length() - ".usfm.enc".length());
        }
        else
        {
            result = StringUtils.filenameWithoutPathAndExt(filename);
        }
        return result;
    }

    /**
     * Counts lines starting with \c followed by a space; two or more songs make a song book.
     */
    private BookType getBookTypeForChordPro(List<String> usfmLines)
    {
        int songCount = 0;
        for (String line : getSafeLines(usfmLines))
        {
            if (StringUtils.nullToEmpty(line).startsWith("\\c "))
            {
                songCount++;
            }
        }
        return (songCount > 1 ? BookType.SONG_BOOK : BookType.DEFAULT);
    }

    /**
     * Records the type only when it differs from what the filename implies, so most books keep no
     * explicit type.
     */
    private void setExplicitBookSourceTypeIfNeeded(Book book, BookSourceType sourceType)
    {
        if (book != null && sourceType != BookSourceType.getFromFilename(book.getFilename()))
        {
            book.setBookSourceType(sourceType);
        }
    }

    /**
     * Reflows SFM so markers sit on their own lines using the library's markers, writing the
     * result to destFilename.
     */
    private static void reformatSfmFileForLineBreaks(String srcFilename, String destFilename, AppLibrary library)
    {
        List<String> lines = readFileToStringList(srcFilename);
        List<String> reformatted = SfmParser.reformatWithLineBreaks(lines, library.getConfig().getMarkers());
        FileUtils.writeToFile(reformatted, destFilename);
    }

    /**
     * Writes id, toc2 and toc3 lines, then for each chapter a page marker, its image with custom
     * start and end rectangles, and its elements as strings.
     */
    public void saveStoryBookAsSfm(Book book, String filename)
    {
        List<String> lines = new ArrayList<>();
        lines.add("\\id " + book.getBookId());
        lines.add("\\toc2 " + book.getName());
        lines.add("\\toc3 " + book.getAbbrevName());
        for (Chapter chapter : book.getChapters())
        {
            lines.add("");
            lines.add("\\page " + chapter.getChapterNumberAsString());
            if (chapter.hasImage())
            {
                lines.add("\\img " + chapter.getImageFilename());
                // Only CUSTOM motion writes rectangles; other motion types write no motion lines.
                if (chapter.hasImageMotion())
                {
                    ImageMotion motion = chapter.getImageMotion();
                    switch (motion.getMotionType())
                    {
                        case CUSTOM:
                            if (motion.hasStartRect())
                            {
                                ImageRect rect = motion.getStartRect();
                                lines.add("\\imgms " + rect.getAsString());
                            }
                            if (motion.hasEndRect())
                            {
                                ImageRect rect = motion.getEndRect();
                                lines.add("\\imgme " + rect.getAsString());
                            }
                            break;
                    }
                }
                lines.add("");
            }
            for (Element el : chapter.getElements())
            {
                lines.add(el.getAsString());
            }
        }
        FileUtils.writeToFile(lines, filename);
    }

    public void loadBookIfNotAlready(BookCollection bc, Book book)
    {
        loadBookIfNotAlreadyWithImgManager(bc, book, mImageManager);
    }

    /**
     * Loads a book once, choosing the loader by its source type; it also sets mBookCollection to
     * bc, which changes the collection later calls act on.
     */
    public void loadBookIfNotAlreadyWithImgManager(BookCollection bc, Book book, ImageManager imgManager)
    {
        if (book != null && !book.isLoaded())
        {
            mBookCollection = bc;
            String filename = CommonReaderFileManager.getFullBookFilename(mBookCollection, book, getDataDir());
            switch (book.getBookSourceType())
            {
                case EPUB:
                    loadEpubBook(book);
                    break;
                case HTML:
                    // Player books get a single empty chapter; their pages are shown as a whole
                    // rather than parsed into chapters.
                    if (book.isUsingBloomPlayer())
                    {
                        book.getOrAddChapter(1);
                    }
                    else
                    {
                        loadAssociatedFiles(book);
                        AudioSource audioSource = null;
                        // Audio in the associated files needs an audio source, so one is created
                        // if none exists and the default is used.
                        if (book.getAssociatedHtmlFiles().hasAudio())
                        {
                            getLibrary().getConfig().getAudioSources().ensureAtLeastOneAudioSource();
                            audioSource = getLibrary().getConfig().getAudioSources().getDefault();
                        }
                        book.assignContentToChapters(audioSource);
                    }
                    break;
                case YOUVERSION:
                    loadYouVersionBook(book, filename);
                    break;
                case NONE:
                    if (book.isAudioOnly())
                    {
                        book.loadChaptersForAudioOnlyBook();
                    }
                    break;
                default:
                    if (StringUtils.isNotBlank(filename))
                    {
                        List<String> strs;
                        // Encrypted sources are decrypted and converted in memory so no plain copy
                        // is written; others are converted into the temp books dir and read back.
                        if (isEncryptedBookSourceFile(filename))
                        {
                            strs = getUsfmLinesFromEncryptedBookSourceFile(filename);
                        }
                        else
                        {
                            filename = processBookFileToGetFormatForApp(mBookCollection,
                                book, filename, CommonReaderFileManager.getTempBooksDir(), imgManager);
                            strs = readFileToStringList(filename);
                        }
                        if (strs != null && !strs.isEmpty())
                        {
                            SfmParser parser = new SfmParser(getLibrary());
                            parser.loadBookFromStringList(strs, book);
                            // Portions are trimmed only after a successful parse.
                            removeUnselectedPortions(book);
                        }
                    }
                    break;
            }
        }
    }


    /**
     * Loads the collection's first book if needed and returns its character inventory, or null
     * when there is no book.
     */
    public CharacterInventory getCharacterInventoryForFirstBook(BookCollection bc)
    {
        CharacterInventory result = null;
        if (bc != null && bc.hasBooks())
        {
            Book book = bc.getFirstBook();
            if (book != null)
            {
                loadBookIfNotAlready(bc, book);
                result = book.getCharacterInventory();
            }
        }
        return result;
    }

    public Character.UnicodeScript getMainScriptForFirstBook(BookCollection bc)
    {
        CharacterInventory chars = getCharacterInventoryForFirstBook(bc);
        return ScriptUtils.getMainScript(chars);
    }

    /**
     * Any file that is not encrypted USX is read as encrypted USFM.
     */
    public List<String> getUsfmLinesFromEncryptedBookSourceFile(String filename)
    {
        List<String> lines;
        if (isEncryptedUsxFile(filename))
        {
            lines = getUsfmLinesFromEncryptedUsxFile(filename);
        }
        else
        {
            lines = getSfmLinesFromEncryptedUsfmFile(filename);
        }
        return lines;
    }

    private List<String> getUsfmLinesFromEncryptedUsxFile(String filename)
    {
        List<String> usxLines = readBookSourceFileToStringList(filename);
        UsxImportManager usxImport = new UsxImportManager();
        return getSafeLines(usxImport.getUsfmLinesFromUsxLines(usxLines, getLibrary()));
    }

    public List<String> getSfmLinesFromEncryptedUsfmFile(String filename)
    {
        List<String> lines = readBookSourceFileToStringList(filename);
        return getSafeLines(SfmParser.reformatWithLineBreaks(lines, getLibrary().getConfig().getMarkers()));
    }

    /**
     * Derives the password from the config's app key, decrypts the file to lines and parses them
     * into the book.
     */
    private void loadYouVersionBook(Book book, String filename)
    {
        String password = BiblesManager.derivePasswordFromAppKey(getLibrary().getYouVersionConfig().getAppKey());
        List<String> lines = getBiblesManager().decryptFileToLines(filename, password);
        SfmParser parser = new SfmParser(getLibrary());
        parser.loadBookFromStringList(lines, book);
    }

    /**
     * Keeps only the chapters listed in the book's portions and drops the introduction unless
     * portion 0 is listed; for example, 0, 1, 3:1-5 keeps the intro, chapter 1 and verses 1 to 5
     * of chapter 3.
     */
    private void removeUnselectedPortions(Book book)
    {
        if (book.hasPortions())
        {
            // Commas become spaces and double spaces collapse, so 1, 2 and 1 2 split alike.
            String portions = book.getPortions().replace(',', ' ');
            portions = StringUtils.removeDoubleSpaces(portions);
            List<String> portionList = StringUtils.split(portions, ' ');
            boolean includeIntro = false;
            List<Chapter> includedChapters = new ArrayList<>();
            Markers markers = getLibrary().getConfig().getMarkers();
            for (String portionItem : portionList)
            {
                // A whole number is a full chapter, with 0 meaning the introduction.
                if (StringUtils.isPositiveInteger(portionItem))
                {
                    int chapterNum = StringUtils.getIntFromString(portionItem);
                    if (chapterNum == 0)
                    {
                        includeIntro = true;
                    }
                    else
                    {
                        Chapter chapter = book.getChapter(chapterNum);
                        if (chapter != null)
                        {
                            includedChapters.add(chapter);
                        }
                    }
                }
                else
                {
                    // Anything else is parsed as a reference prefixed with the book id and may
                    // cover a chapter range.
                    String refStr = book.getBookId() + "." + portionItem;
                    Reference ref = new Reference(refStr);
                    for (int c = ref.getChapterNumber(); c <= ref.getToChapter(); c++)
                    {
                        if (c == 0)
                        {
                            includeIntro = true;
                        }
                        else
                        {
                            Chapter chapter = book.getChapter(c);
                            if (chapter != null)
                            {
                                if (ref.hasVerse())
                                {
                                    int fromVerse, toVerse;
                                    // In a chapter range the first chapter starts at the
                                    // from-verse, middle chapters are whole, and the last chapter
                                    // ends at the to-verse.
                                    if (ref.hasChapterRange())
                                    {
                                        if (c == ref.getChapterNumber())
                                        {
                                            fromVerse = ref.getFromVerse();
                                        }
                                        else
                                        {
                                            fromVerse = 1;
                                        }
                                        if (c == ref.getToChapter())
                                        {
                                            toVerse = ref.getToVerse();
                                        }
                                        else
                                        {
                                            toVerse = StringUtils.getFirstDigitsAsInt(chapter.getLastVerse());
                                        }
                                    }
                                    else
                                    {
                                        fromVerse = ref.getFromVerse();
                                        toVerse = ref.getToVerse();
                                    }
                                    Elements elements = new Elements();
                                    // A chapter already included with saved elements keeps its
                                    // current elements and gets a b line and then the new range,
                                    // so two ranges in one chapter both appear.
                                    if (includedChapters.contains(chapter) && chapter.hasSavedElements())
                                    {
                                        elements = chapter.getElements();
                                        chapter.setElements(chapter.getSavedElements());
                                        elements.addElement("b", "");
                                    }
                                    else
                                    {
                                        chapter.saveElements();
                                    }
                                    chapter.addElementsForVerseRange(elements, markers, fromVerse, toVerse);
                                    // A chapter marker is put first when the range has none, so
                                    // the parsed chapter still starts with its number.
                                    if (!elements.hasMarker("c"))
                                    {
                                        Element el = new Element("c",
                                            chapter.getChapterNumber(), "");
                                        elements.add(0, el);
                                    }
                                    chapter.setElements(elements);
                                }
                                if (!includedChapters.contains(chapter))
                                {
                                    includedChapters.add(chapter);
                                }
                            }
                        }
                    }
                }
            }
            if (!includeIntro)
            {
                book.removeIntroduction();
            }
            // Chapters end up in the order the portions first name them.
            book.setChapters(includedChapters);
        }
    }

    private Elements getElementsFromChapter(Chapter chapter, int fromVerse, int toVerse)
    {
        return mLibrary.getElementsFromChapter(chapter, fromVerse, toVerse);
    }

    /**
     * Adds the EPUB's files to the book, reads their contents, then spreads them over chapters.
     */
    private void loadEpubBook(Book book)
    {
        HtmlImportManager htmlImport = new HtmlImportManager(getLibrary(), getSettings());
        htmlImport.addEpubFilesForBook(mBookCollection, book);
        loadAssociatedFiles(book);
        book.assignContentToChapters();
    }

    /**
     * Resolves each file not found as given through the data folder by type, reads it, and applies
     * the app's changes to HTML content only.
     */
    private void loadAssociatedFiles(Book book)
    {
        if (book.hasAssociatedHtmlFiles())
        {
            for (FileInfo fi : book.getAssociatedHtmlFiles())
            {
                String filename = fi.getFilename();
                if (!FileUtils.fileExists(filename))
                {
                    switch (fi.getFileType())
                    {
                        case CSS:
                            filename = CommonReaderFileManager.getFullCssFilename(mBookCollection, book, filename, getDataDir());
                            break;
                        case JAVASCRIPT:
                            filename = CommonReaderFileManager.getFullJsFilename(mBookCollection, book, filename, getDataDir());
                            break;
                        case HTML:
                            filename = CommonReaderFileManager.getFullBookSourceFilename(mBookCollection, book, filename, getDataDir());
                            break;
                    }
                }
                if (FileUtils.fileExists(filename))
                {
                    String contents = FileUtils.readFileToString(filename);
                    if (fi.getFileType() == FileType.HTML)
                        contents = getLibrary().getAppConfig().getChanges().findAndReplace(contents, 256);
                    fi.setContents(contents);
                }
            }
        }
    }

    /**
     * Names an unnamed book from the first element with at least 3 characters after removing SFM
     * formatting.
     */
    private void findBookNameFromContentIfNotAlready(BookCollection bc, Book book)
    {
        if (!book.hasName())
        {
            loadBookIfNotAlready(bc, book);
            Chapter chapter = book.getFirstChapter();
            if (chapter != null)
            {
                for (Element el : chapter.getElements())
                {
                    if (el.hasContent())
                    {
                        String content = TextWriter.removeAllSfmFormatting(el.getContent(),
                            TextWriter.createFormattingMatcher());
                        if (content.length() >= 3)
                        {
                            String name = content;
                            // Cuts at the last space while past 25 characters: In the beginning
                            // God created the heavens becomes In the beginning God.
                            while (name.length() > MAX_BOOK_NAME_LENGTH)
                            {
                                int spacePos = name.lastIndexOf(' ');
                                if (spacePos > 10)
                                {
                                    name = name.substring(0, spacePos);
                                }
                                else
                                {
                                    // With no space past position 10, takes the first 24
                                    // characters and an ellipsis, making exactly 25, which ends
                                    // the loop.
                                    name = StringUtils.left(content, MAX_BOOK_NAME_LENGTH - 1) + "\u2026";
                                }
                            }

                            // Trailing punctuation and spaces are removed from the final name.
                            name = name.replaceAll("\\s*\\p{Punct}+\\s*$", "");
                            book.setName(name);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the working collection and loads each book and its tabs.
     */
    public void loadAllBooksInCollection(BookCollection bc)
    {
        setBookCollection(bc);
        if (bc != null)
        {
            for (Book book : bc.getBooks())
            {
                loadBookIfNotAlready(bc, book);
                BookTabs bookTabs = bc.getBookTabs(book);
                if (bookTabs != null)
                {
                    for (Book bookTab : bookTabs)
                    {
                        loadBookIfNotAlready(bc, bookTab);
                    }
                }
            }
        }
    }

    public void loadAllBooksInLibrary()
    {
        for (BookCollection bc : getLibrary().getBookCollections())
        {
            loadAllBooksInCollection(bc);
        }
    }

    /**
     * Rebuilds the traits from scratch: multiple books, audio, downloadable audio and verse
     * numbers.
     */
    public void updateAppTraits()
    {
        Config config = getLibrary().getConfig();
        config.getTraits().clear();
        List<Map.Entry<BookCollection, Book>> books = new ArrayList<>();
        for (BookCollection bc : getLibrary().getBookCollections())
        {
            for (Book book : bc.getBooks())
            {
                books.add(new AbstractMap.SimpleEntry<>(bc, book));
                BookTabs bookTabs = bc.getBookTabs(book);
                if (bookTabs != null)
                {
                    for (Book bookTab : bookTabs)
                    {
                        books.add(new AbstractMap.SimpleEntry(bc, bookTab));
                    }
                }
            }
            // One collection with more than one book is enough for has-multiple-books.
            if (bc.getBooks().size() > 1)
            {
                config.setTrait("has-multiple-books", true);
            }
        }

        for (Map.Entry<BookCollection, Book> entry : books)
        {
            updateAudioTraitsForBook(entry.getValue());
        }

        if (getLibrary().hasDownloadableAudioFiles())
        {
            config.setTrait("has-downloadable-audio", true);
        }

        // Loaded books are checked first, so unloaded ones are loaded only when no loaded book has
        // verses.
        if (hasVersesInLoadedBooks(books) ||
            hasVersesInBooksNotLoaded(books))
        {
            config.setTrait("has-verse-numbers", true);
        }
    }

    /**
     * Any audio info sets has-audio; audio files or a timing file also set has-sync-audio; a
     * section with an audio filename sets has-audio too.
     */
    private void updateAudioTraitsForBook(Book book)
    {
        Config config = getLibrary().getConfig();
        for (AudioInfo audio: book.getAudioInfoList())
        {
            if (audio.hasAudioFiles() || audio.hasTimingFilename())
            {
                config.setTrait("has-sync-audio", true);
            }
            config.setTrait("has-audio", true);
        }
        if (book.hasAudioSection())
        {
            for (AudioSection audioSection : book.getAudioSections())
            {
                if (audioSection.getAudioFile().hasFilename())
                {
                    config.setTrait("has-audio", true);
                }
            }
        }
    }

    private static boolean hasVersesInLoadedBooks(List<Map.Entry<BookCollection, Book>> books)
    {
        boolean result = false;
        for (Map.Entry<BookCollection, Book> entry : books)
        {
            Book book = entry.getValue();
            if (book.isLoaded() && canHaveVerses(book))
            {
                if (hasVerses(book))
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Loads unloaded books one at a time until one has verses; an error in one book is printed and
     * the search goes on.
     */
    private boolean hasVersesInBooksNotLoaded(List<Map.Entry<BookCollection, Book>> books)
    {
        boolean result = false;
        for (Map.Entry<BookCollection, Book> entry : books)
        {
            Book book = entry.getValue();
            if (book.isLoaded() || !canHaveVerses(book))
                continue;
            try
            {
                loadBookIfNotAlready(entry.getKey(), book);
                result = hasVerses(book);
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }
            if (result)
                break;
        }
        return result;
    }

    /**
     * Books of these three kinds are never counted for verse numbers.
     */
    private static boolean canHaveVerses(Book book)
    {
        return !book.isBloomBook() && !book.isSongBook() && !book.isGlossary();
    }

    private static boolean hasVerses(Book book)
    {
        boolean result = false;
        for (Chapter chapter : book.getChapters())
        {
            if (chapter.getElements().hasVerses())
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Gives the book name for chapter 0 or below; otherwise the section heading in force at the
     * reference, carried over from the previous chapter when the chapter has none before the
     * verse.
     */
    public String getTitleFromReference(BookCollection bc, Reference ref)
    {
        String result = "";
        Book book = (bc != null && ref != null ? bc.getBook(ref.getBookId()) : null);
        if (book != null)
        {
            loadBookIfNotAlready(bc, book);
            if (ref.getChapterNumber() <= 0)
            {
                result = book.getName();
            }
            else
            {
                String sectionHeading = "";
                Chapter chapter = book.getChapter(ref.getChapterNumber());
                Chapter prevChapter = book.getPreviousChapter(chapter);
                // Only the last heading of the previous chapter survives, since each heading
                // overwrites the one before.
                if (prevChapter != null)
                {
                    for (Element el : prevChapter.getElements())
                    {
                        if (isSectionHeadingMarker(el))
                        {
                            sectionHeading = StringUtils.nullToEmpty(el.getContent());
                            sectionHeading = sectionHeading.replace("//", "");
                        }
                    }
                }
                if (chapter != null)
                {
                    for (Element el : chapter.getElements())
                    {
                        if (isSectionHeadingMarker(el))
                        {
                            sectionHeading = StringUtils.nullToEmpty(el.getContent());
                            sectionHeading = sectionHeading.replace("//", "");
                            // Without a verse the first heading of the chapter is used; with a
                            // verse the scan goes on and stops at that verse.
                            if (!ref.hasFromVerse())
                            {
                                break;
                            }
                        }
                        else if ("v".equals(el.getMarker()) && ref.hasFromVerse() &&
                            Integer.toString(ref.getFromVerse()).equals(el.getIndex()))
                        {
                            break;
                        }
                    }

                    result = sectionHeading;
                }
            }
        }
        return result;
    }

    /**
     * Counts s, s1 and ms markers as section headings.
     */
    private static boolean isSectionHeadingMarker(Element el)
    {
        return el != null && ("s".equals(el.getMarker()) ||
            "s1".equals(el.getMarker()) ||
            "ms".equals(el.getMarker()));
    }

    /**
     * Updates one book, or every book in the library when book is null.
     */
    public static void updateChaptersForAudioOnlyBooks(AppLibrary library, Book book)
    {
        if (book != null)
        {
            book.updateChaptersForAudioOnlyBook();
        }
        else if (library != null)
        {
            for (BookCollection bc : library.getBookCollections())
            {
                for (Book b : bc.getBooks())
                {
                    b.updateChaptersForAudioOnlyBook();
                }
            }
        }
    }

    /**
     * Clears the timings and reloads them from the timing file, using the chapter's verse numbers
     * when given; an unresolvable file clears the timing filename.
     */
    public static void loadAudioTimingsForChapter(AppLibrary library, Chapter chapter, AudioInfo audioInfo)
    {
        if (audioInfo != null && audioInfo.hasTimingFilename())
        {
            AudioTimingParser parser = new AudioTimingParser();
            audioInfo.getTimings().clear();
            String filename = CommonReaderFileManager.getFullTimingFilename(audioInfo, library.getDataDir());
            if (StringUtils.isNotBlank(filename))
            {
                List<String> strs = FileUtils.readFileToStringList(filename);
                if (strs != null)
                {
                    List<String> verseNumbers = (chapter != null ? chapter.getVerseNumbers() : null);
                    parser.loadTimingsFromStringList(strs, audioInfo, verseNumbers);
                }
            }
            else
            {
                audioInfo.setTimingFilename("");
            }
        }
    }

    /**
     * Encrypted files are decrypted with the collection's password; the result is never null.
     */
    private List<String> readBookSourceFileToStringList(String filename)
    {
        List<String> lines;
        if (isEncryptedBookSourceFile(filename))
        {
            String password = getBiblesManager().getEncryptedBookSourcePassword(getLibrary(), mBookCollection);
            lines = getBiblesManager().decryptFileToLines(filename, password);
        }
        else
        {
            lines = readFileToStringList(filename);
        }
        return getSafeLines(lines);
    }

    /**
     * Created on first use with the current settings.
     */
    private BiblesManager getBiblesManager()
    {
        if (mBiblesManager == null)
        {
            mBiblesManager = new BiblesManager(getSettings());
        }
        return mBiblesManager;
    }

    /**
     * Reads UTF-8 text, strips a BOM from the first line, and drops lines starting with \rem, \sts
     * or \periph; an IOException keeps the lines read so far.
     */
    private static List<String> readFileToStringList(String filename)
    {
        List<String> strs = new ArrayList<String>();
        if (StringUtils.isNotBlank(filename))
        {
            boolean isFirstLine = true;
            try
            {
                InputStream is = new FileInputStream(filename);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    if (isFirstLine)
                    {
                        line = StringUtils.removeUTF8BOM(line);
                        isFirstLine = false;
                    }
                    if (!line.startsWith("\\rem") && !line.startsWith("\\sts") &&
                            !line.startsWith("\\periph"))
                    {
                        strs.add(line);
                    }
                }
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return strs;
    }

    /**
     * Turns null into an empty list so loops need no null check.
     */
    private static List<String> getSafeLines(List<String> lines)
    {
        return (lines != null ? lines : new ArrayList<>());
    }

    public static void exportBookToEpub(AppLibrary library, Book book, CommonReaderSettings settings)
    {
        List<Book> books = new ArrayList<>();
        books.add(book);
        exportBooksToEpub(library, books, settings);
    }

    /**
     * Writes one EPUB per book and opens the output folder once, after the first is written.
     */
    public static void exportBooksToEpub(AppLibrary library, List<Book> books, CommonReaderSettings settings)
    {
        EpubFileWriter epub = new EpubFileWriter(library, settings);

        String destDir = epub.getOutputDir();
        boolean folderOpen = false;
        for (Book book : books)
        {
            epub.writeEpubDocumentForBook(book);
            if (!folderOpen)
            {
                FileUtils.viewFolder(destDir);
                folderOpen = true;
            }
        }
    }

    /**
     * Writes books.xml and copies each book file into a temp folder named after the package, then
     * zips books.xml and the books folder into filename.
     */
    public void exportBookCollection(BookCollection bc, String filename)
    {
        String zipDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(), "zip");
        String tempDir = FileUtils.fileSep(zipDir, getLibrary().getPackageName());
        FileUtils.makeDirectories(tempDir);
        FileUtils.cleanDirectory(tempDir);
        String booksFilename = FileUtils.fileSep(tempDir, "books.xml");
        CommonReaderAppWriter writer = new CommonReaderAppWriter(getLibrary(), getSettings());
        writer.writeBookCollectionXml(bc, booksFilename);
        String booksDir = FileUtils.fileSep(tempDir, "books");
        FileUtils.makeDirectories(booksDir);
        for (Book book : bc.getBooks())
        {
            String bookFilename = CommonReaderFileManager.getFullBookFilename(bc, book, getDataDir());
            String destFilename = FileUtils.fileSep(booksDir, FileUtils.filenameWithoutPath(bookFilename));
            FileUtils.copy(bookFilename, destFilename);
        }
        try
        {
            FileOutputStream fileOutputStream = new FileOutputStream(filename);
            ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
            ZipUtils.zipFile(booksFilename, zipOutputStream);
            ZipUtils.zipFolder(booksDir, zipOutputStream);
            zipOutputStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Unzips the file, loads books.xml into the library and copies the book files; returns null
     * unless unzip, load and the books folder all succeed.
     */
    public BookCollection importBookCollection(String bcFilename)
    {
        BookCollection bc = null;
        String unzipDir = getUnzipDir(bcFilename);
        boolean unzipped = ZipUtils.unZipFileToDir(bcFilename, unzipDir);
        if (unzipped)
        {
            String booksXmlFilename = FileUtils.fileSep(unzipDir, "books.xml");
            if (FileUtils.fileExists(booksXmlFilename))
            {
                if (loadConfig(booksXmlFilename, getLibrary(), getSettings()))
                {
                    String booksDir = FileUtils.fileSep(unzipDir, "books");
                    if (FileUtils.directoryExists(booksDir))
                    {
                        List<String> bookFilenames = FileUtils.getFilenameList(booksDir);
                        // The loaded collection is taken as the last one in the library, which
                        // assumes loading books.xml appended it.
                        bc = getLibrary().getBookCollections().get(getLibrary().getBookCollections().size() - 1);
                        for (String bookFilename : bookFilenames)
                        {
                            String srcFilename = FileUtils.fileSep(booksDir, bookFilename);
                            CommonReaderFileManager.copyFileIntoAppBooksDir(bc, srcFilename, getDataDir());
                        }
                        getLibrary().setModified(true);
                    }
                }
            }
        }
        return bc;
    }

    /**
     * Reads project settings once per folder and caches them until the next batch import.
     */
    private ParatextProjectSettings getParatextProjectSettings(String bookFilename)
    {
        String bookDir = FileUtils.filePath(bookFilename);
        ParatextProjectSettings projSettings = mParatextSettings.get(bookDir);
        if (projSettings == null)
        {
            projSettings = ParatextDataManager.readParatextProjectSettings(bookDir);
            mParatextSettings.put(bookDir, projSettings);
        }
        return projSettings;
    }

    /**
     * Sorts song items with a collator for the book's language, or the collection's when the book
     * has none.
     */
    public static SongItems getSortedSongItemsByTitle(BookCollection bc, Book book)
    {
        SongItems items = book.getSongItems(true);

        String lang = (book.getStylesInfo().hasLanguageCode() ?
                book.getStylesInfo().getLanguageCode() :
                bc.getStylesInfo().getLanguageCode());
        WritingSystem ws = new WritingSystem(lang);
        SongItemCompare comp = new CollatorSongItemCompare(ws);
        items.sort(comp);
        return items;
    }

    public ImageManager getImageManager() { return mImageManager; }

    public void setImageManager(ImageManager imgManager) { mImageManager = imgManager; }

    /**
     * Parses the versification file and replaces any versification the collection already had.
     */
    public static Versification addVersificationToBookCollection(BookCollection bc, String vrsFilename)
    {
        List<String> lines = FileUtils.readFileToStringList(vrsFilename);
        Versification versification = new Versification();
        VersificationParser parser = new VersificationParser(versification);
        parser.parse(lines);
        bc.clearVersification();
        bc.addVersification(versification);
        return versification;
    }

    public boolean inferVersificationForBookCollectionIfMissing()
    {
        return inferVersificationForBookCollectionIfMissingWithResult().hasMappings();
    }

    /**
     * Only a collection without versification mappings is inferred; every book is loaded first
     * because inference reads book content.
     */
    public BookCollectionVersificationInferrer.InferenceResult inferVersificationForBookCollectionIfMissingWithResult()
    {
        BookCollectionVersificationInferrer.InferenceResult result =
                new BookCollectionVersificationInferrer.InferenceResult(
                        BookCollectionVersificationInferrer.InferenceStatus.NOT_INFERRED);
        if (mBookCollection != null && !mBookCollection.hasVersificationMappings())
        {
            mBookCollection.clearVersification();
            for (Book b : mBookCollection.getBooks())
            {
                loadBookIfNotAlready(mBookCollection, b);
            }
            result = BookCollectionVersificationInferrer.inferWithResult(mBookCollection);
        }
        return result;
    }

    /**
     * Copies a newer source over the stored book and records its name; the book is marked for
     * reload whenever the source is newer, even if the names differ and nothing was copied.
     */
    public void updateBookFromSource(BookCollection bc, Book book, List<String> updatedFiles)
    {
        String srcFilename = book.getSourcePath();
        if (StringUtils.isNotBlank(srcFilename))
        {
            String bookDir;
            String bookFilename;
            boolean isBloomd = false;
            String ext = FileUtils.getFilenameExt(srcFilename);
            // For a packaged player book the stored file is the package in the book folder, not
            // the extracted HTML.
            if (book.isBloomBook() && (ext.equalsIgnoreCase("bloompub")
                || ext.equalsIgnoreCase("bloomd")))
            {
                bookDir = CommonReaderFileManager.getAppBookDir(bc, book, getLibrary().getDataDir());
                bookFilename = FileUtils.fileSep(bookDir, FileUtils.filenameWithoutPath(srcFilename));
                isBloomd = true;
            }
            else
            {
                bookFilename = CommonReaderFileManager.getFullBookFilename(bc, book, getLibrary().getDataDir());
                bookDir = FileUtils.getParentDirOfFile(bookFilename);
            }
            long sourceModified = FileUtils.getFileLastModified(srcFilename);
            long bookModified = FileUtils.getFileLastModified(bookFilename);
            if (sourceModified > bookModified)
            {
                String sourceFilenameWithoutPath = FileUtils.filenameWithoutPath(srcFilename);
                String bookFilenameWithoutPath = FileUtils.filenameWithoutPath(bookFilename);
                // The copy happens only when the bare names match, ignoring case.
                if (sourceFilenameWithoutPath.equalsIgnoreCase(bookFilenameWithoutPath))
                {
                    // we only update the book if the existing book's filename (minus path) exactly
                    // matches the source filename.
                    FileUtils.copy(srcFilename, bookFilename);
                    updatedFiles.add(bookFilenameWithoutPath);
                    if (isBloomd)
                    {
                        // Both derived folders are deleted and rebuilt from the new package, and
                        // the picture-story copy is remade for story books.
                        FileUtils.deleteFolder(FileUtils.fileSep(bookDir, "bloom"));
                        FileUtils.deleteFolder(FileUtils.fileSep(bookDir, "psb"));
                        String unzipDir = unzipBloomBookToTempFolder(srcFilename);
                        if (StringUtils.isNotBlank(unzipDir))
                        {
                            String bloomDir = FileUtils.fileSep(bookDir, "bloom");
                            copyBloomBookFilesAndFolders(unzipDir, bloomDir);
                            addBloomFontIfUsed(bloomDir);
                            if (book.isStoryBook())
                            {
                                convertBloomBookToPictureStoryBook(bc, book);
                            }
                        }
                    }
                }

                book.clearForReload();
                getLibrary().setModified();
            }
        }
    }

    /**
     * Lists up to 12 names, then a count of the rest; 15 updated files show 12 names and and 3
     * more.
     */
    public void showUpdatedBookFilesMessage(Component parent, List<String> updatedFiles)
    {
        final int MAX_MESSAGE_LINES = 12;
        String msg;
        if (!updatedFiles.isEmpty())
        {
            int lineCount = 0;
            msg = getString("Book_Collection_Update_From_Source_Files_Updated");
            for (String filename : updatedFiles)
            {
                if (lineCount < MAX_MESSAGE_LINES)
                {
                    msg += "\n    " + filename;
                    lineCount++;
                }
                else
                {
                    int moreCount = updatedFiles.size() - lineCount;
                    msg += "\n    and " + moreCount + " more.";
                    break;
                }
            }
        }
        else
        {
            msg = getString("Book_Collection_Update_From_Source_No_Files_Updated");
        }
        JOptionPane.showMessageDialog(parent, msg, getSettings().getProgramName(),
            JOptionPane.INFORMATION_MESSAGE);
    }

    public void failIfIsEncryptedBook(Book book, boolean hasUserInterface)
    {
        Books books = new Books();
        books.add(book);
        failIfHasEncryptedBooks(books, hasUserInterface);
    }

    /**
     * Uses the first book's collection in the message; with a UI it shows a dialog and throws,
     * otherwise it prints the message and exits with status 1.
     */
    public void failIfHasEncryptedBooks(Books books, boolean hasUserInterface)
    {
        if (books.hasEncryptedBooks())
        {
            Book book = books.get(0);
            BookCollection bc = getLibrary().getBookCollectionFromBook(book);
            String message = StringUtils.format(getString("Message_Build_PWA_Book_Encrypted"),
                    bc.getFirstAbbrevOrName());
            if (hasUserInterface)
            {
                JOptionPane.showMessageDialog(null, message, getSettings().getProgramName(),
                        JOptionPane.INFORMATION_MESSAGE);
                throw new RuntimeException(message);
            }
            else
            {
                System.out.println(message);
                System.exit(1);
            }
        }
    }

    private String getString(String id)
    {
        return StringManager.INSTANCE.getString(id);
    }

    /**
     * Adds a reference link for each book without one, skipping front and back matter, with the
     * cover image or the book's default image, then the audio-only image as a fallback.
     */
    public void buildContentsItemsForBooks(BookCollection bc,
                                           Iterable<Book> books, ContentsItems contentsItems,
                                           String audioOnlyImageFilename)
    {
        for (Book book : books)
        {
            loadBookIfNotAlready(bc, book);
            if (BookCodes.isFrontOrBackMatterBook(book.getBookId()))
                continue;
            boolean itemFound = false;
            // A book counts as present when any item with a link target points at its book id.
            for (ContentsItem item : contentsItems)
            {
                if (item.hasLinkTarget())
                {
                    if (item.getReference().getBookId().equals(book.getBookId()))
                    {
                        itemFound = true;
                        break;
                    }
                }
            }
            if (!itemFound)
            {
                ContentsItem item = contentsItems.add();
                item.setLinkType(LinkType.LINK_TO_REFERENCE);
                item.setLinkTarget(book.getBookId());
                item.getTitle().add(Translations.DEFAULT, book.getName());
                boolean showRef = isShowReferenceForBookItem(book);
                item.getFeatures().setBooleanValue("show-reference", showRef);
                if (book.isUsingBloomPlayer())
                {
                    String imgFilename = copyBloomBookContentsImage(getLibrary(), bc, book);
                    if (StringUtils.isNotBlank(imgFilename))
                    {
                        item.setImageFilename(imgFilename);
                    }
                }
                else
                {
                    String imgFilename = book.getDefaultContentsImage();
                    if (StringUtils.isNotBlank(imgFilename))
                    {
                        item.setImageFilename(imgFilename);
                    }
                }
                if (!item.hasImage() && StringUtils.isNotBlank(audioOnlyImageFilename))
                {
                    item.setImageFilename(FileUtils.filenameWithoutPath(audioOnlyImageFilename));
                }
            }
        }
    }

    /**
     * References are shown only in Sab mode, and never for player books, documents or HTML books.
     */
    private boolean isShowReferenceForBookItem(Book book)
    {
        boolean result = false;
        if (mSettings != null && mSettings.isSab())
        {
            result = (!book.isBloomBook() && book.getBookSourceType() != BookSourceType.DOCX
                && book.getBookSourceType() != BookSourceType.HTML);
        }
        return result;
    }


    /**
     * Appends new items to both the contents list and the home screen; the title type is set to
     * the app name only when the contents had no items before.
     */
    public void commitContentsItemsToLibrary(AppLibrary library, ContentsItems contentsItems)
    {
        if (contentsItems.isEmpty())
            return;

        Contents contents = library.getContents();
        contents.addHomeScreenIfNotAlready();
        ContentsScreen homeScreen = contents.getFirstScreen();
        if (contents.getItems().isEmpty())
        {
            contents.setTitleType(ContentsTitleType.APP_NAME);
        }
        for (ContentsItem item : contentsItems)
        {
            if (!contents.getItems().contains(item))
            {
                contents.getItems().add(item);
                homeScreen.getItems().add(item);
            }
        }
    }
}
