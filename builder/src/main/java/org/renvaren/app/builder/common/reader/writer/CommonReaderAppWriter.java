package org.renvaren.app.builder.common.reader.writer;

import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.renvaren.app.builder.common.FileManager;
import org.renvaren.app.builder.common.android.AssetPackPlanner;
import org.renvaren.app.builder.common.reader.CommonReaderFileManager;
import org.renvaren.app.builder.common.reader.aquifer.ResourceDatabaseWriter;
import org.renvaren.app.builder.common.reader.books.BloomFontScanner;
import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.builder.common.reader.importing.HtmlImportManager;
import org.renvaren.app.builder.common.reader.search.SearchWordBuilder;
import org.renvaren.app.builder.common.settings.BuildDependencies;
import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.builder.common.utils.AudioUtils;
import org.renvaren.app.builder.common.utils.Encryption;
import org.renvaren.app.builder.common.utils.FileUtils;
import org.renvaren.app.builder.common.utils.ImageUtils;
import org.renvaren.app.builder.common.writer.AppWriter;
import org.renvaren.app.builder.common.writer.ScriptWriter;
import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.EncryptMode;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.FileInfo;
import org.renvaren.app.lib.common.config.FileInfoList;
import org.renvaren.app.lib.common.config.FileType;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.font.Fonts;
import org.renvaren.app.lib.common.utils.AppPlatform;
import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.common.writer.ConfigWriter;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.annotations.AnnotationsDisplayWriter;
import org.renvaren.app.lib.scripture.assistant.Assistant;
import org.renvaren.app.lib.scripture.audio.AudioSection;
import org.renvaren.app.lib.scripture.audio.RadioStation;
import org.renvaren.app.lib.scripture.audio.RadioStations;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.config.TabTypes;
import org.renvaren.app.lib.scripture.contents.Contents;
import org.renvaren.app.lib.scripture.contents.ContentsDisplayWriter;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;
import org.renvaren.app.lib.scripture.contents.ContentsWriter;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.BookSourceType;
import org.renvaren.app.lib.scripture.library.BookTabs;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.library.SongItems;
import org.renvaren.app.lib.scripture.plans.Plan;
import org.renvaren.app.lib.scripture.plans.PlanDisplayWriter;
import org.renvaren.app.lib.scripture.plans.Plans;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;
import org.renvaren.app.lib.scripture.writer.ScriptureConfigWriter;

public class CommonReaderAppWriter extends AppWriter {

    /**
     * Quiz audio clips that writeQuizAssets adds to the app definition's clip list. They stay
     * there while the config is written, and writeConfigFileForApp then removes them. The field is
     * null when the library has no quiz, and then nothing is removed.
     */
    private List<org.renvaren.app.lib.common.config.AudioFileInfo> mAudioClipsForApp;
    /**
     * Tab type ids whose icons must be copied. writeAssets creates the set fresh,
     * writeBookTabsToAssets fills it during the book loop, and writeTabTypeIcons reads it, so the
     * icon step has to run after the books.
     */
    private Set<String> mUsedBookTabTypeIds;
    /**
     * Asset-relative paths of the audio files copied into the assets, kept in insertion order.
     * getAssetPackCandidateTiers hands them out as the "audio files" tier.
     */
    private final Set<String> mAudioAssetFiles = new LinkedHashSet<>();
    /**
     * Full paths of the book folders copied whole into the assets. They are expanded into their
     * files for the "book files" asset pack tier.
     */
    private final Set<String> mBookAssetFolders = new LinkedHashSet<>();
    /**
     * The probe command, resolved lazily by getFFmpegCommand.
     */
    private String mFFmpegCommand;

    /**
     * Class name that getJsInterfaces appends to the base list.
     */
    private static final String JS_INTERFACE_WEBVIEW = "org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder$JsInterfaceForWebView";
    /**
     * Folder under the builder's temp directory that holds resized contents images, with one
     * subfolder per package name.
     */
    private static final String CONTENTS_IMAGE_CACHE_FOLDER = "contents-image-cache";
    private static final String BLOOM_ANDIKA_FONT_FAMILY = "Andika";
    /**
     * Font files copied next to the player when a book uses BLOOM_ANDIKA_FONT_FAMILY. Each name is
     * looked up in the family's "web" folder under the font source dir.
     */
    private static final String[] BLOOM_ANDIKA_FONTS = new String[] {
            "Andika-Regular.woff2",
            "Andika-Bold.woff2",
            "Andika-BoldItalic.woff2",
            "Andika-Italic.woff2"
    };

    /**
     * Creates the app writer
     */
    public CommonReaderAppWriter(AppLibrary library, Settings settings) {
        super(library, settings);
    }

    /**
     * Resolves the command path once and caches it. The "ffprobe" path is preferred, and the
     * "ffmpeg" path is used only when that one is blank. A null result leaves the field null, so
     * the lookup is tried again on the next call.
     */
    private String getFFmpegCommand() {
        if (mFFmpegCommand == null) {
            mFFmpegCommand = getSettings().getBuildEnv().getFfmpegCommandPath("ffprobe");
            if (StringUtils.isBlank(mFFmpegCommand)) {
                mFFmpegCommand = getSettings().getBuildEnv().getFfmpegCommandPath("ffmpeg");
            }
        }
        return mFFmpegCommand;
    }

    @Override
    protected ConfigWriter createConfigWriter() {
        // Config exports from this writer use the scripture config writer, built with the
        // settings' version and with this writer passed in.
        return new ScriptureConfigWriter(getLibrary(), getSettings().getVersion(), this);
    }

    @Override
    protected String getHtmlForAbout(String aboutText, ExportType exportType) {
        // The about box is rendered through DisplayWriter for the given export type.
        // updateAvailableIllustrations is called with nulls before rendering, and a fresh Links
        // object is passed to the HTML step.
        DisplayWriter writer = new DisplayWriter(getLibrary(), exportType);
        Links links = new Links();
        writer.updateAvailableIllustrations(null, null);
        return writer.getHtmlForAboutBox(aboutText, links);
    }

    @Override
    protected void writeAssets() {
        // The base class writes its shared assets first; everything after this adds
        // reader-specific content.
        super.writeAssets();

        // Per-pass state is reset here, so tab ids, audio paths and book folders from an earlier
        // call of writeAssets are not carried into this one.
        mUsedBookTabTypeIds = new HashSet<>();
        mAudioAssetFiles.clear();
        mBookAssetFolders.clear();
        // The book processing and encryption steps write into these temp folders, so the folders
        // must exist before any book is written.
        FileUtils.makeDirectories(CommonReaderFileManager.getTempBooksDir());
        FileUtils.makeDirectories(CommonReaderFileManager.getTempEncryptDir());

        // Clear requested traits from config file settings,
        // since they are rebuilt based on the presence of the features.
        getAppConfig().getTraits().clear();

        // Make sure we start with fresh (unloaded) books
        getLibrary().clearAllBooksForReload();
        // Books are loaded again after clearAllBooksForReload, so the asset pass works from the
        // current source files.
        BookManager bm = new BookManager(getLibrary(), getSettings());
        bm.loadAllBooksInLibrary();
        // A false result means the user cancelled during the book loop, and every later asset step
        // is skipped.
        boolean ok = writeBooksAndAudio();
        if (!ok)
            return;
        writeAudioClips();
        if (getLibrary().hasQuiz())
            writeQuizAssets();
        writeIllustrations();
        writeTextOnImageImages();
        // Must follow writeBooksAndAudio, which fills mUsedBookTabTypeIds with the tab types the
        // books use.
        writeTabTypeIcons();
        writeVideos();
        writeImagesForUseInWritingHtml();
        if (getLibrary().isUsingBloomPlayer()) {
            writeBloomPlayerFiles();
        }
        writeBorders();
        writeMenuItemImages(getAppConfig().getMenuItems());
        writeMenuItemImages(getAppConfig().getBottomNavigationItems());
        writeContentsToAssets();
        writeFonts();
        // Runs after writeFonts and after the book folders have been copied, because it prepends
        // font rules to each copied book's fonts.css.
        addFontsToBloomCss();
        writeAbout();
        writeExpiry();
        writeKeyboards();
        writePlans();
        writeRadioStationsToAssets();
        writeResourcesToDatabase();
        // Only PWA builds get the standalone stylesheets and the manifest.
        if (getPlatform() == AppPlatform.PWA) {
            writePWAStylesheets();
            writePWAManifest();
        }
    }

    /**
     * Copies the icon images of every tab type used by a book tab, plus the ones the assistant
     * needs. With the assistant enabled, the first tab type is added, and so is either the
     * assistant's own tab type or, when it has none, the last tab type in the list. Ids with no
     * matching tab type are passed over by the null check. PWA builds put the icons under
     * icons/tabs, other platforms at the assets root.
     */
    private void writeTabTypeIcons() {
        Assistant assistant = getLibrary().getAssistant();
        TabTypes tabTypes = getLibrary().getConfig().getTabTypes();
        if (assistant.isEnabled()) {
            mUsedBookTabTypeIds.add(tabTypes.getFirstId());
            if (assistant.hasTabTypeId()) {
                mUsedBookTabTypeIds.add(assistant.getTabTypeId());
            } else {
                mUsedBookTabTypeIds.add(tabTypes.get(tabTypes.size()-1).getId());
            }
        }
        if (!mUsedBookTabTypeIds.isEmpty())
            updateProgress(getString("Build_Progress_Writing_Tab_Icons"));
        // The ids sit in a HashSet, so an id shared by several books is copied only once and the
        // copy order is not fixed.
        for (String tabId : mUsedBookTabTypeIds) {
            TabType tabType = getLibrary().getConfig().getTabTypes().getFromId(tabId);
            if (tabType != null) {
                for (Image image : tabType.getImages()) {
                    String srcFilename = FileUtils.fileSep(FileManager.getTabImagesFolder(getLibrary().getDataDir()), image.getFilename());
                    String subDir = isPWA() ? fileSep("icons", "tabs") : null;
                    saveToAssetsSubDir(srcFilename, subDir, EncryptMode.NONE);
                }
            }
        }
    }

    /*----------------------------------------------------------------------------------------------
        Config File Methods
    ----------------------------------------------------------------------------------------------*/

    @Override
    protected void writeConfigFileForApp() {
        // The base writes the config while the quiz clips added by writeQuizAssets are still in
        // the list. They are then taken off the app definition so they do not stay in its own clip
        // list.
        super.writeConfigFileForApp();
        if (mAudioClipsForApp != null)
            getAppDefinition().getAudioClips().removeAll(mAudioClipsForApp);
    }

    /*----------------------------------------------------------------------------------------------
        Book Methods
    ----------------------------------------------------------------------------------------------*/

    /**
     * Process all books in the selected book collections
     */
    private boolean writeBooksAndAudio() {
        // Returns false as soon as isCancelled is seen, and true after every book in every
        // collection has been written. The total is counted first so progress can be a percentage:
        // with 8 books, the third gives (3 × 100) / 8 = 37 by integer division, and the last gives
        // 100. With no books the inner loop never runs, so the division is never reached.
        String dataDir = getLibrary().getDataDir();
        int bookCount = 0;
        for (BookCollection bc : getLibrary().getBookCollections()) {
            bookCount += bc.getBooks().size();
        }
        int bookIndex = 0;
        for (BookCollection bc : getLibrary().getBookCollections()) {
            writeBookCollectionImage(bc);
            for (Book book : bc.getBooks()) {
                bookIndex++;
                int percent = (bookIndex * 100) / bookCount;
                String progressMessage = getBookProgressMessage(bc, book);
                updateProgress(progressMessage, percent);
                // Cancellation is checked after the progress update and before the write, so the
                // book named in the last message is not written.
                if (isCancelled())
                    return false;
                writeBookAndAudioToAssets(dataDir, bc, book);
                writeBookTabsToAssets(dataDir, bc, book);
                // isUsingBookDetailsConfigFiles returns true, so every book gets its own details
                // file.
                if (isUsingBookDetailsConfigFiles()) {
                    writeBookDetailsConfigFile(bc, book);
                }
            }

            // The trait comes from the collection's book count, whatever happened to those books
            // in the loop.
            if (bc.getBooks().size() > 1) {
                getAppConfig().setTrait("has-multiple-books", true);
            }
        }
        return true;
    }

    /**
     * Copies the collection's image, when it has one, into the illustrations assets folder. The
     * copied name is prefixed by getImageFilenamePrefix(bc, null).
     */
    private void writeBookCollectionImage(BookCollection bc) {
        if (bc.hasImage()) {
            String srcDir = CommonReaderFileManager.getAppBookDir(bc, getLibrary().getDataDir(), null);
            String srcFilename = FileUtils.fileSep(srcDir, bc.getImage().getFilename());
            String destAssetsDir = getAssetsIllustrationsDir();
            FileUtils.makeDirectories(destAssetsDir);
            String imgPrefix = AppLibrary.getImageFilenamePrefix(bc, null);
            String destFilename = fileSep(destAssetsDir, imgPrefix + bc.getImage().getFilename());
            copyRequiredAppFile(srcFilename, destFilename);
        }
    }

    /**
     * A book with tabs gets each tab written like a book, and every tab's type id is recorded for
     * writeTabTypeIcons. The main book's own tab type is its tabTypeId, or the first configured
     * tab type when it has none. A null BookTabs adds no ids.
     */
    private void writeBookTabsToAssets(String dataDir, BookCollection bc, Book book) {
        BookTabs bookTabs = bc.getBookTabs(book);
        if (bookTabs != null) {
            String mainTabTypeId;
            if (book.hasTabTypeId()) {
                mainTabTypeId = book.getTabTypeId();
            } else {
                mainTabTypeId = getLibrary().getConfig().getTabTypes().getFirstId();
            }
            mUsedBookTabTypeIds.add(mainTabTypeId);
            for (Book bookTab : bookTabs) {
                writeBookAndAudioToAssets(dataDir, bc, bookTab);
                mUsedBookTabTypeIds.add(bookTab.getTabTypeId());
            }
        }
    }

    /**
     * Writes one book's text, audio, timings, images, associated HTML and song lists, and sets
     * config traits as audio turns up. EPUB books are unpacked by HtmlImportManager, and the
     * folder it returns is later used to locate the associated HTML files. Every other source type
     * goes through writeBookToAssets and leaves srcFolder null.
     */
    private void writeBookAndAudioToAssets(String dataDir, BookCollection bc, Book book) {

        String srcFolder = null;

        Config config = getLibrary().getConfig();
        BookSourceType bst = book.getBookSourceType();
        if (bst == BookSourceType.EPUB) {
            HtmlImportManager htmlImport = new HtmlImportManager(getLibrary(), getSettings());
            srcFolder = htmlImport.addEpubFilesForBook(bc, book);
        } else {
            writeBookToAssets(dataDir, bc, book);
        }

        // An AudioInfo can supply a main file, a list of synchronized files, a background file, a
        // timing file and an image. Any AudioInfo sets "has-audio", and a non-empty file list also
        // sets "has-sync-audio".
        for (AudioInfo audio : book.getAudioInfoList()) {
            if (audio.hasAudioFilename()) {
                writeAudioFileToAssets(audio.getAudioFile(), dataDir);
            }
            if (audio.hasAudioFiles()) {
                for (org.renvaren.app.lib.common.config.AudioFileInfo afi : audio.getAudioFiles()) {
                    writeAudioFileToAssets(afi, dataDir);
                    config.setTrait("has-sync-audio", true);
                }
            }
            if (audio.hasBackgroundAudioFilename()) {
                writeAudioFileToAssets(audio.getBackgroundAudioFile(), dataDir);
            }
            writeTimingFileToAssets(dataDir, audio);
            if (audio.hasImageFilename()) {
                writeAudioImageToAssets(bc, book, dataDir, audio.getImageFilename());
            }
            config.setTrait("has-audio", true);
        }
        if (book.hasAudioSection()) {
            writeAudioSectionsToAssets(bc, book, dataDir);
        }
        // This test is library-wide, so every book sets the same result.
        if (getLibrary().hasDownloadableAudioFiles()) {
            config.setTrait("has-downloadable-audio", true);
        }

        if (book.hasAudioClips()) {
            writeAudioClips(book.getAudioClips());
        }

        if (book.hasAssociatedHtmlFiles()) {
            FileInfoList files = book.getAssociatedHtmlFiles();
            for (FileInfo info : files) {
                writeAssociatedHtmlFileToAssets(bc, book, info, srcFolder);
            }
        }

        if (book.hasImages()) {
            writeImagesForBook(bc, book);
        }

        if (book.hasAudioOnlyImage()) {
            writeAudioOnlyImageToAssets(book);
        }

        if (book.isSongBook()) {
            writeSongListItemsToAssets(bc, book);
        }
    }

    /**
     * Find all the audio files and images associated with audio sections
     */
    private void writeAudioSectionsToAssets(BookCollection bc, Book book, String dataDir) {
        // Each section contributes its audio file, when it has a filename, and its image. Only
        // sections with an audio filename set "has-audio".
        for (AudioSection audioSection : book.getAudioSections()) {
            AudioFileInfo afi = audioSection.getAudioFile();
            if (afi.hasFilename()) {
                writeAudioFileToAssets(afi, dataDir);
                getLibrary().getConfig().setTrait("has-audio", true);
            }
            if (audioSection.hasImageFilename()) {
                writeAudioImageToAssets(bc, book, dataDir, audioSection.getImageFilename());
            }
        }
    }

    /**
     * Audio images are read from the book's folder in the data dir and copied under their own
     * filename into the illustrations assets folder. Two books with the same image name therefore
     * write to the same destination.
     */
    private void writeAudioImageToAssets(BookCollection bc, Book book, String dataDir, String imageFilename) {
        String srcFolder = CommonReaderFileManager.getAppBookDir(bc, book, dataDir);
        String srcFilename = fileSep(srcFolder, imageFilename);
        String illustrationsAssetsDir = getAssetsIllustrationsDir();
        FileUtils.makeDirectories(illustrationsAssetsDir);
        copyRequiredAppFile(srcFilename, fileSep(illustrationsAssetsDir, imageFilename));
    }

    private void writeBookDetailsConfigFile(BookCollection bc, Book book) {
        ScriptureConfigWriter writer = new ScriptureConfigWriter(getLibrary(), getSettings().getVersion(), this);
        String xml = writer.getBookDetailsXml(bc, book, isObfuscated());
        if (isObfuscated()) {
            String filename = newRandomFilename();
            book.setBookDetailsConfigFilename(filename);
            EncryptMode encryptMode = getAppDefinition().isDataCompressed() ?
                    EncryptMode.COMPRESS : EncryptMode.SIMPLE;
            saveStringToAssetsDir(xml, filename, encryptMode);
        } else {
            String destFolder = fileSep(getAssetsDir(), "book-details", bc.getId());
            String destFilename = fileSep(destFolder, "book-details-" + book.getBookId() + ".xml");
            FileUtils.makeDirectories(destFolder);
            writeToFile(xml, destFilename);
        }
    }

    /**
     * Whether a separate book details config file is written for each book
     */
    private boolean isUsingBookDetailsConfigFiles() {
        // Fixed to true, so writeBooksAndAudio writes a details file for every book.
        return true;
    }

    /**
     * Builds the progress text. With several collections, a prefix is added: the collection's
     * first name, or its id when book names can't be shown in the system font, followed by " - ".
     * The book part is likewise its name or its book id. Example: two collections with displayable
     * names "Bible" and "Genesis" give "Bible - Genesis", which is filled into the
     * Build_Progress_Writing_Book format.
     */
    private String getBookProgressMessage(BookCollection bc, Book book) {
        boolean hasMultipleBc = getLibrary().getBookCollections().size() > 1;
        boolean useName = bc.canDisplayBookNamesInSystemFont();
        String bookStr = "";
        if (hasMultipleBc) {
            if (useName) {
                bookStr = bc.getName().getFirstText() + " - ";
            } else {
                bookStr = bc.getId() + " - ";
            }
        }
        if (useName) {
            bookStr = bookStr + book.getName();
        } else {
            bookStr = bookStr + book.getBookId();
        }
        return StringUtils.format(getString("Build_Progress_Writing_Book"), bookStr);
    }

    /**
     * Book images are read from the book's images folder and written with a prefix from
     * getImageFilenamePrefix(bc, book). The base writeIllustrations receives the book's own
     * features.
     */
    private void writeImagesForBook(BookCollection bc, Book book) {
        Images images = book.getImages();
        Features features = book.getFeatures();
        String srcFolder = CommonReaderFileManager.getFullPathForBookImagesFolder(bc, book, getDataDir());
        String destFilenamePrefix = AppLibrary.getImageFilenamePrefix(bc, book);
        writeIllustrations(images, features, srcFolder, destFilenamePrefix);
    }

    /**
     * For any audio source that can be found, fills in missing size and duration; for the ASSETS
     * type it also copies the file into the assets. An AudioFileInfo whose AudioSource is null is
     * ignored. For ASSETS, a file not found under its expected name throws if the name is blank.
     * Otherwise the name is passed to requireAppSourceFile, whose result replaces srcFilename.
     */
    private void writeAudioFileToAssets(org.renvaren.app.lib.common.config.AudioFileInfo afi, String dataDir) {
        AudioSource audioSource = getLibrary().getAudioSource(afi);
        if (audioSource != null) {
            String srcFilename = CommonReaderFileManager.getFullAudioFilename(afi, dataDir);
            if (!FileUtils.fileExists(srcFilename) && audioSource.getType() == AudioSourceType.ASSETS) {
                if (StringUtils.isBlank(srcFilename)) {
                    throw missingAppFileException(afi.getFilename());
                }
                srcFilename = requireAppSourceFile(srcFilename);
            }

            // Write the audio file only if it exists
            if (FileUtils.fileExists(srcFilename)) {
                if (!afi.hasAudioFileSize()) {
                    long fileSize = FileUtils.getFileSize(srcFilename);
                    afi.setAudioFileSize(fileSize);
                }
                if (!afi.hasDuration()) {
                    // The duration is measured in milliseconds with the command from
                    // getFFmpegCommand.
                    int duration = AudioUtils.getAudioFileDurationInMilliseconds(srcFilename, getFFmpegCommand());
                    afi.setDuration(duration);
                }

                if (audioSource.getType() == AudioSourceType.ASSETS) {
                    if (isObfuscated()) {
                        String obfAudioFilename = getObfuscatedFilenameForAudioFile(srcFilename);
                        afi.setFilename(obfAudioFilename, true);
                        saveToAssetsDir(srcFilename, obfAudioFilename, EncryptMode.NONE);
                        mAudioAssetFiles.add(obfAudioFilename);
                    } else {
                        saveToAssetsSubDir(srcFilename, "audio", EncryptMode.NONE);
                        mAudioAssetFiles.add(fileSep("audio", FileUtils.filenameWithoutPath(srcFilename)));
                    }
                }
            }
        }
    }

    @Override
    protected Map<String, Collection<String>> getAssetPackCandidateTiers() {
        // Offers three groups of asset files for asset packs, in the order audio, video, book
        // files, which LinkedHashMap keeps. Book folders are expanded into their file paths
        // relative to the assets dir. The audio set is passed as it is, so it reflects the latest
        // writeAssets pass.
        List<String> bookFolderFiles = new ArrayList<>();
        for (String folder : mBookAssetFolders) {
            bookFolderFiles.addAll(AssetPackPlanner.getRelativeFilePaths(getAssetsDir(), folder));
        }
        Map<String, Collection<String>> tiers = new LinkedHashMap<>();
        tiers.put("audio files", mAudioAssetFiles);
        tiers.put("video files", getVideoAssetFiles());
        tiers.put("book files", bookFolderFiles);
        return tiers;
    }

    private void writeBookToAssets(String dataDir, BookCollection bc, Book book) {
        // Chooses how a book file reaches the assets from its source type. SFM, DOCX and CHORDPRO
        // books are split into chapter files, except quiz books, which stay whole. USX books are
        // always split. NONE and YOUVERSION write nothing. Any other type is copied as a whole
        // folder for player or HTML5 books, or as a single processed file.
        switch (book.getBookSourceType()) {
            case SFM:
            case DOCX:
            case CHORDPRO:
                if (Book.isQuizBook(book))
                    writeBookToAssetsAsSingleFile(dataDir, bc, book);
                else
                    writeBookToAssetsByChapter(bc, book);
                break;

            case USX:
                writeBookToAssetsByChapter(bc, book);
                break;

            case NONE:
                // No book file (just headers and audio).
                // Nothing to do.
                break;

            case YOUVERSION:
                // Nothing to do.
                break;

            default:
                if (book.isUsingBloomPlayer()) {
                    writeBookToAssetsForBloomPlayer(dataDir, bc, book);
                } else if (book.isHtml5Module()) {
                    writeBookToAssetsWithAllHtmlFilesAndFolders(dataDir, bc, book);
                } else {
                    writeBookToAssetsAsSingleFile(dataDir, bc, book);
                }
                break;
        }
    }

    private void writeBookToAssetsAsSingleFile(String dataDir, BookCollection bc, Book book) {
        // Copy the entire book as a single file

        String srcFilename = CommonReaderFileManager.getFullBookFilename(bc, book, dataDir);
        if (StringUtils.isBlank(srcFilename)) {
            throw missingAppFileException(book.getFilename());
        }
        if (BookManager.isEncryptedBookSourceFile(srcFilename)) {
            BookManager bm = new BookManager(getLibrary(), getSettings());
            List<String> lines = bm.getUsfmLinesFromEncryptedBookSourceFile(srcFilename);

            // Save the usfm lines to the book file.
            saveSingleBookLinesToAssets(bc, book, lines, srcFilename);
        } else {
            String tempBooksDir = CommonReaderFileManager.getTempBooksDir();
            BookManager bm = new BookManager(getLibrary(), getSettings());
            srcFilename = bm.processBookFileToGetFormatForApp(bc, book, srcFilename, tempBooksDir,
                    null);
            if (StringUtils.isBlank(srcFilename)) {
                throw missingAppFileException(book.getFilename());
            }

            // Save the book file.
            if (isObfuscated()) {
                String obfFilename = getObfuscatedFilenameForBook(book);
                book.setFilename(obfFilename, true);
                saveToAssetsDir(srcFilename, obfFilename,
                        getLibrary().isDataCompressed() ? EncryptMode.COMPRESS : EncryptMode.SIMPLE);
            } else {
                String subDir = fileSep("books", bc.getId());
                saveToAssetsSubDir(srcFilename, subDir, EncryptMode.NONE);
            }
        }
    }

    private void saveSingleBookLinesToAssets(BookCollection bc, Book book, List<String> lines, String srcFilename) {
        if (isObfuscated()) {
            String obfFilename = getObfuscatedFilenameForBook(book);
            book.setFilename(obfFilename, true);
            saveLinesToAssetsDir(lines, obfFilename,
                    getLibrary().isDataCompressed() ? EncryptMode.COMPRESS : EncryptMode.SIMPLE);
        } else {
            String filename = BookManager.getBookFilenameWithoutSourceExt(srcFilename) + ".usfm";
            saveLinesToAssetsDir(lines, fileSep("books", bc.getId(), filename), EncryptMode.NONE);
        }
    }

    private void writeBookToAssetsByChapter(BookCollection bc, Book book) {
        // Copy the book file by chapter

        String srcFilename = CommonReaderFileManager.getFullBookFilename(bc, book, getDataDir());
        if (StringUtils.isBlank(srcFilename)) {
            throw missingAppFileException(book.getFilename());
        }

        BookManager bm = new BookManager(getLibrary(), getSettings());
        book.clearForReload();
        bm.loadBookIfNotAlready(bc, book);

        // Use an obfuscated filename for the book if needed
        if (isObfuscated()) {
            String obfFilename = getObfuscatedFilenameForBook(book);
            book.setFilename(obfFilename, true);
        }

        // Save the book header info as chapter 0.
        List<String> lines = book.getHeaderTitleAndIntroElementsAsSfm();
        // Chapter 0 carries the header, title and introduction elements, so every chapter number
        // from 1 up keeps its own file.
        saveBookChapterLinesToAssets(bc, book, lines, 0);

        // Save the chapter SFM files using the book file name and
        // chapter number (padded with zeros)
        for (Chapter chapter : book.getChapters()) {
            if (isCancelled())
                return;
            int chapterNum = chapter.getChapterNumber();
            lines = chapter.getElementsAsSfm();
            saveBookChapterLinesToAssets(bc, book, lines, chapterNum);
        }
    }

    private void saveBookChapterLinesToAssets(BookCollection bc, Book book,
                                              List<String> lines, int chapterNum) {
        if (isObfuscated()) {
            String obfFilenameForChapter = book.getFilenameForChapter(chapterNum, true);
            // The app reads chapters compressed or simply encrypted, as the data-compression setting says.
            EncryptMode encryptMode = getLibrary().isDataCompressed() ? EncryptMode.COMPRESS : EncryptMode.SIMPLE;
            saveLinesToAssetsDir(lines, obfFilenameForChapter, encryptMode);
        } else {
            // Use a name made of the book filename without its extension, the zero-padded
            // chapter number, and the ".sfm" extension.
            String sfmFilename = BookManager.getBookFilenameWithoutSourceExt(book.getFilename()) +
                    "-" + StringUtils.padWithInitialZeros(chapterNum, 3) + ".sfm";
            // Example: if the name without extension is "GEN", chapter 5 is saved as
            // books/<collection id>/GEN-005.sfm and chapter 0 as GEN-000.sfm.
            saveLinesToAssetsDir(lines, fileSep("books", bc.getId(), sfmFilename), EncryptMode.NONE);
        }
    }

    /**
     * Writes lines to a path under the assets dir and creates the parent folders first. COMPRESS
     * joins the lines with getTextFromLines and hands the text to compressAndEncryptStringToFile.
     * SIMPLE encrypts the joined text with getKey. NONE writes the lines unchanged. The modified
     * time is changed only when success is true, and SIMPLE sets it to true without reading the
     * write result.
     */
    private boolean saveLinesToAssetsDir(List<String> lines, String destFilename, EncryptMode encryptMode) {
        boolean success = false;
        String dest = fileSep(getAssetsDir(), destFilename);
        FileUtils.makeDirectories(FileUtils.filePath(dest));
        switch (encryptMode) {
            case COMPRESS:
                success = FileManager.compressAndEncryptStringToFile(getTextFromLines(lines), dest);
                break;
            case SIMPLE:
                Encryption encrypter = new Encryption(getKey());
                FileUtils.writeToFile(encrypter.encrypt(getTextFromLines(lines)), dest);
                success = true;
                break;
            case NONE:
            default:
                success = FileUtils.writeToFile(lines, dest);
                break;
        }
        if (success) {
            changeLastModifiedDateTime(dest);
        }
        return success;
    }

    /**
     * Joins the lines, ends each with "\n" and writes null entries as empty lines. Example: ["a",
     * null, "b"] becomes "a\n\nb\n".
     */
    private String getTextFromLines(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line != null ? line : "")
              .append("\n");
        }
        return sb.toString();
    }

    /**
     * Copies the book's whole source folder to assets/books/<collection id>/<book id> and records
     * that folder for the asset pack tiers. It then stores on the book the instance id that
     * getBloomBookInstanceId reads from the source data.
     */
    private void writeBookToAssetsForBloomPlayer(String dataDir, BookCollection bc, Book book) {
        String srcDir = CommonReaderFileManager.getFullPathForBookFolder(bc, book, dataDir);
        String destDir = getBookFolderInAssets(bc, book);
        copyRequiredAppFolder(srcDir, destDir);
        mBookAssetFolders.add(destDir);

        // Compute and save the instance ID
        String instanceId = BookManager.getBloomBookInstanceId(dataDir, bc, book);
        book.setBloomId(instanceId);
    }

    /**
     * Does the same folder copy and recording as the player books, without setting an instance id.
     */
    private void writeBookToAssetsWithAllHtmlFilesAndFolders(String dataDir, BookCollection bc, Book book) {
        String srcDir = CommonReaderFileManager.getFullPathForBookFolder(bc, book, dataDir);
        String destDir = getBookFolderInAssets(bc, book);
        copyRequiredAppFolder(srcDir, destDir);
        mBookAssetFolders.add(destDir);
    }

    /**
     * For player books, puts the app fonts' CSS in front of each copied book's fonts.css. The CSS
     * comes from writeFontsToCss, is built once from getFontsWithAssetsUrls and is reused for
     * every book. Books without a fonts.css are left unchanged.
     */
    private void addFontsToBloomCss() {
        if (!getLibrary().isUsingBloomPlayer())
            return;

        BaseWriter writer = new BaseWriter();
        StringBuilder fontsCssSb = new StringBuilder();
        writer.writeFontsToCss(getFontsWithAssetsUrls(), "", fontsCssSb, false);
        String fontsCss = fontsCssSb.toString();

        for (BookCollection bc : getLibrary().getBookCollections()) {
            for (Book book : bc.getBooks()) {
                if (book.isUsingBloomPlayer()) {
                    addFontsToBloomCss(bc, book, fontsCss);
                }
            }
        }
    }

    private Fonts getFontsWithAssetsUrls() {
        Fonts result = new Fonts();
        String assetsUrl = isPWA() ? "/" : "file:///android_asset/";
        for (Font font : getAppConfig().getFonts()) {
            Font fontCopy = new Font(font);
            fontCopy.setFilename(assetsUrl + getFontPathInAssets(font), false);
            result.add(fontCopy);
        }
        return result;
    }

    /**
     * The font rules are prepended, so the book's own rules come later in the file.
     */
    private void addFontsToBloomCss(BookCollection bc, Book book, String fontsCss) {
        String bookDir = getBookFolderInAssets(bc, book);
        String fontsCssFilename = fileSep(bookDir, "fonts.css");
        if (FileUtils.fileExists(fontsCssFilename)) {
            String css = FileUtils.readFileToString(fontsCssFilename);
            css = fontsCss + css;
            FileUtils.writeToFile(css, fontsCssFilename);
        }
    }

    /**
     * Example: collection "C01" and book "B02" give <assets>/books/C01/B02.
     */
    private String getBookFolderInAssets(BookCollection bc, Book book) {
        return fileSep(fileSep(getAssetsDir(), "books"), bc.getId(), book.getBookId());
    }

    /**
     * The cache key is the filename plus the source path. Two books with the same filename from
     * different places therefore get separate random names, and a repeat call for the same book
     * returns the name it got before.
     */
    private String getObfuscatedFilenameForBook(Book book) {
        String bookFilename = book.getFilename();
        String lookupKey = bookFilename + "|" + book.getSourcePath();
        String obfFilename = getObsFilenames().get(lookupKey);
        if (StringUtils.isBlank(obfFilename)) {
            obfFilename = newRandomFilename();
            getObsFilenames().put(lookupKey, obfFilename);
        }
        return obfFilename;
    }

    private void writeTimingFileToAssets(String dataDir, AudioInfo audio) {
        // Only write timing file if we have a filename
        if (audio.hasTimingFilename()) {
            String srcFilename = CommonReaderFileManager.getFullTimingFilename(audio, dataDir);
            if (StringUtils.isBlank(srcFilename)) {
                throw missingAppFileException(audio.getTimingFilename());
            }
            if (isObfuscated()) {
                EncryptMode encryptMode = getLibrary().isDataCompressed() ?
                        EncryptMode.COMPRESS : EncryptMode.SIMPLE;
                audio.setTimingFilename(newRandomFilename(), true);
                saveToAssetsDir(srcFilename, audio.getTimingFilename(true), encryptMode);
            } else {
                saveToAssetsSubDir(srcFilename, "timings", EncryptMode.NONE);
            }
            getAppConfig().setTrait("has-sync-audio", true);
        }
    }

    /**
     * The audio-only image is read from the library's illustrations folder and copied under the
     * same name into the illustrations assets folder.
     */
    private void writeAudioOnlyImageToAssets(Book book) {
        String illustrationsAssetsDir = getAssetsIllustrationsDir();
        FileUtils.makeDirectories(illustrationsAssetsDir);
        String srcFilename = fileSep(FileManager.getIllustrationsFolder(getLibrary().getDataDir()),
                book.getAudioOnlyImageFilename());
        String destFilename = fileSep(illustrationsAssetsDir, book.getAudioOnlyImageFilename());
        copyRequiredAppFile(srcFilename, destFilename);
    }

    // Consumers must ensure this is only called if this app uses Bloom HTML books
    private void writeBloomPlayerFiles() {
        // Player files go to bloom-player under the assets dir; only the asset pass calls this
        // overload.
        String destDir = fileSep(getAssetsDir(), "bloom-player");
        writeBloomPlayerFiles(destDir);
    }

    /**
     * Copies the player from the build environment's HTML folder into destDir. It adds the four
     * font files only when BloomFontScanner finds BLOOM_ANDIKA_FONT_FAMILY used in one of the
     * player books' source folders. Because it is public, callers can point it at a folder other
     * than the assets.
     */
    public void writeBloomPlayerFiles(String destDir) {
        String srcDir = fileSep(getSettings().getBuildEnv().getAdkHtmlDir(), "bloom");
        copyRequiredAppFolder(srcDir, destDir);

        if (!BloomFontScanner.usesFontFamily(getBloomPlayerBookDirs(), BLOOM_ANDIKA_FONT_FAMILY))
            return;

        String srcFontDir = fileSep(getSettings().getFontSourceDir(), BLOOM_ANDIKA_FONT_FAMILY, "web");
        String destFontDir = fileSep(destDir, "host", "fonts");
        FileUtils.makeDirectories(destFontDir);
        for (String fontFilename : BLOOM_ANDIKA_FONTS) {
            copyRequiredAppFile(fileSep(srcFontDir, fontFilename), fileSep(destFontDir, fontFilename));
        }
    }

    /**
     * Collects the source folders, not the asset copies, of every book whose isUsingBloomPlayer is
     * true.
     */
    private List<String> getBloomPlayerBookDirs() {
        List<String> result = new ArrayList<>();
        for (BookCollection bc : getLibrary().getBookCollections()) {
            for (Book book : bc.getBooks()) {
                if (book.isUsingBloomPlayer()) {
                    result.add(
                            CommonReaderFileManager.getFullPathForBookFolder(bc, book, getDataDir()));
                }
            }
        }
        return result;
    }

    /**
     * Writes the stylesheets for the PWA.
     */
    private void writePWAStylesheets() {
        // The lower-cased program abbreviation prefixes every stylesheet name. With prefix p the
        // files are p-app.css, p-bc-<collection id>.css and p-annotations.css in assets/styles.
        // toLowerCase here uses the default locale.
        String prefix = getSettings().getProgramAbbrev().toLowerCase();

        // Write the CSS for app, annotations, and all book collection pages
        DisplayWriter writer = new DisplayWriter(getLibrary(), ExportType.APP);
        writer.setPwa(true);
        String destDir = fileSep(getAssetsDir(), "styles");
        FileUtils.makeDirectories(destDir);

        // Include CSS for the app contents page, plans, and fonts
        String appCss = ContentsDisplayWriter.getContentsCss(null, null) +
                PlanDisplayWriter.getPlansCss() +
                writer.getStylesheetCss(null, null, "/fonts", false);
        // The app sheet joins the contents, plans and general stylesheet CSS, and refers to fonts
        // under "/fonts".
        FileUtils.writeToFile(appCss, fileSep(destDir, prefix + "-app.css"));

        // Include CSS for each book collection
        for (BookCollection bc : getLibrary().getBookCollections()) {
            String bcCss = writer.getBookCollectionStylesheetCss(bc,
                    null, "/fonts", false);
            FileUtils.writeToFile(bcCss, fileSep(destDir, prefix + "-bc-" + bc.getId() + ".css"));
        }

        AnnotationsDisplayWriter annotationsDisplayWriter = new AnnotationsDisplayWriter(getLibrary());
        String annoatationsCss = annotationsDisplayWriter.geAnnotationCss();
        FileUtils.writeToFile(annoatationsCss, fileSep(destDir, prefix + "-annotations.css"));
    }

    /**
     * Writes the audio files for quizzes
     */
    private void writeQuizAssets() {

        String srcDir = fileSep(getSettings().getBuildEnv().getAdkAudioDir(), "quiz");
        String dstDir = isObfuscated() ? getAssetsDir() : fileSep(getAssetsDir(), "quiz");
        FileUtils.makeDirectories(dstDir);
        mAudioClipsForApp = new ArrayList<>();
        List<String> audioFilenames = FileUtils.getFilenameList(srcDir);
        for (String audioFilename : audioFilenames) {
            if (FileType.isAudio(audioFilename)) {
                // Add the audio file to the list of audio clips for the app.
                // During the xml export we'll include the audio clips for just the app's quiz.
                // At the end of the build, we'll remove them from the list of app audio clips.
                AudioFileInfo audioClip = getAppDefinition().getAudioClips().addAudioClip(audioFilename);
                AudioSource audioSource = getAppDefinition().getAppConfig().getAudioSources().getAssetsAudioSource();
                if (audioSource == null) {
                    audioSource = getAppDefinition().getAppConfig().getAudioSources().add(AudioSourceType.ASSETS);
                    audioSource.setName("Assets");
                }
                audioClip.setAudioSourceId(audioSource.getId());
                mAudioClipsForApp.add(audioClip);
                copyRequiredAppFile(FileUtils.fileSep(srcDir, audioFilename),
                        FileUtils.fileSep(dstDir, audioFilename));
            }
        }
    }

    /**
     * Writes the images that are built into the app (not ones that the user uploads for use
     * in the app, such as background images).
     */
    @Override
    protected void writeImagesForUseInWritingHtml() {
        // PWA builds put these icons under icons/, other platforms at the assets root. Annotation
        // icons depend on needsAnnotationIcons, and the quiz, plan and contents icons on the
        // library having those parts. Chevron and download-done icons are copied in every case.
        super.writeImagesForUseInWritingHtml();

        String srcDir = fileSep(getSettings().getImagesDir(), "html");
        String subDir = getPlatform() == AppPlatform.PWA ? "icons" : null;
        if (needsAnnotationIcons()) {
            // Icons for annotations
            saveToAssetsSubDir(fileSep(srcDir, "ic_arrow_drop_down_24_white.png"), subDir,
                    EncryptMode.NONE);
            saveToAssetsSubDir(fileSep(srcDir, "ic_arrow_drop_down_24_black.png"), subDir,
                    EncryptMode.NONE);

            saveToAssetsSubDir(fileSep(srcDir, "ic_bookmark_24_black.png"), subDir,
                    EncryptMode.NONE);
            saveToAssetsSubDir(fileSep(srcDir, "ic_bookmark_24_red.png"), subDir,
                    EncryptMode.NONE);

            saveToAssetsSubDir(fileSep(srcDir, "ic_dots_vertical_24_black.png"), subDir,
                    EncryptMode.NONE);
            saveToAssetsSubDir(fileSep(srcDir, "ic_dots_vertical_24_white.png"), subDir,
                    EncryptMode.NONE);

            saveToAssetsSubDir(fileSep(srcDir, "ic_edit_24_black.png"), subDir,
                    EncryptMode.NONE);
            saveToAssetsSubDir(fileSep(srcDir, "ic_edit_24_white.png"), subDir,
                    EncryptMode.NONE);

            saveToAssetsSubDir(fileSep(srcDir, "ic_note_24_black.png"), subDir,
                    EncryptMode.NONE);
            saveToAssetsSubDir(fileSep(srcDir, "ic_note_24_white.png"), subDir,
                    EncryptMode.NONE);

            saveToAssetsSubDir(fileSep(srcDir, "ic_launch_24_black.png"), subDir,
                    EncryptMode.NONE);
            saveToAssetsSubDir(fileSep(srcDir, "ic_launch_24_white.png"), subDir,
                    EncryptMode.NONE);
        }

        if (getLibrary().hasQuiz()) {
            // Icons for quiz
            saveToAssetsSubDir(fileSep(srcDir, "arrow_right_48_black.png"), subDir,
                    EncryptMode.NONE);
            saveToAssetsSubDir(fileSep(srcDir, "arrow_left_48_black.png"), subDir,
                    EncryptMode.NONE);
            saveToAssetsSubDir(fileSep(srcDir, "ic_backspace_black_24.png"), subDir,
                    EncryptMode.NONE);
            saveToAssetsSubDir(fileSep(srcDir, "ic_lock_open_black_24.png"), subDir,
                    EncryptMode.NONE);
            saveToAssetsSubDir(fileSep(srcDir, "ic_lock_black_24.png"), subDir,
                    EncryptMode.NONE);
            saveToAssetsSubDir(fileSep(srcDir, "ic_lock_white_24.png"), subDir,
                    EncryptMode.NONE);
        }

        if (getLibrary().hasPlan()) {
            // Icons for plan
            saveToAssetsSubDir(fileSep(srcDir, "ic_close_black_18.png"), subDir,
                    EncryptMode.NONE);
            saveToAssetsSubDir(fileSep(srcDir, "ic_close_white_18.png"), subDir,
                    EncryptMode.NONE);
        }

        if (getLibrary().hasContentsScreen()) {
            // Icons for contents audio
            saveToAssetsSubDir(fileSep(srcDir, "ic_volume_up_white_24.png"), subDir,
                    EncryptMode.NONE);
            saveToAssetsSubDir(fileSep(srcDir, "ic_volume_up_black_24.png"), subDir,
                    EncryptMode.NONE);
        }

        // Chevrons for prev/next buttons
        saveToAssetsSubDir(fileSep(srcDir, "ic_chevron_left_black_24.png"), subDir,
                EncryptMode.NONE);
        saveToAssetsSubDir(fileSep(srcDir, "ic_chevron_left_white_24.png"), subDir,
                EncryptMode.NONE);
        saveToAssetsSubDir(fileSep(srcDir, "ic_chevron_right_black_24.png"), subDir,
                EncryptMode.NONE);
        saveToAssetsSubDir(fileSep(srcDir, "ic_chevron_right_white_24.png"), subDir,
                EncryptMode.NONE);

        // Download done icons
        saveToAssetsSubDir(fileSep(srcDir, "ic_download_done_black_24.png"), subDir,
                EncryptMode.NONE);
        saveToAssetsSubDir(fileSep(srcDir, "ic_download_done_white_24.png"), subDir,
                EncryptMode.NONE);
    }

    /**
     * Overridable; here annotation icons are written for every platform except PWA.
     */
    protected boolean needsAnnotationIcons() {
        return getPlatform() != AppPlatform.PWA;
    }

    /**
     * Write an associated file of the book to the assets folder.
     *
     * @param srcFolder Used for epub files only. Gives the filename prefix before the css/js/html/
     *                  images folders found in the epub file. Null otherwise.
     */
    private void writeAssociatedHtmlFileToAssets(BookCollection bc, Book book,
                                       FileInfo fileInfo, String srcFolder) {
        HtmlImportManager htmlImport = new HtmlImportManager(getLibrary(), getSettings());
        String srcFilename = htmlImport.getFullFilenameForFile(bc, book, fileInfo, srcFolder);
        if (StringUtils.isBlank(srcFilename)) {
            throw missingAppFileException(fileInfo.getFilename());
        }
        String tempDir = CommonReaderFileManager.getTempBooksDir();
        FileType fileType = fileInfo.getFileType();
        switch (fileType) {
            case CSS:
            case JAVASCRIPT:
            case HTML:
                boolean needToEncrypt = false;
                if (fileType == FileType.HTML) {
                    srcFilename = FileManager.findAndReplaceChanges(srcFilename, tempDir, getLibrary(),
                            bc.getChanges(), book.getChanges());
                }
                if (isObfuscated()) {
                    EncryptMode encryptMode = getLibrary().isDataCompressed() ?
                            EncryptMode.COMPRESS : EncryptMode.SIMPLE;
                    String obfFilename = getObsFilenames().get(fileInfo.getFilename());
                    if (StringUtils.isBlank(obfFilename)) {
                        // Create a random obfuscated filename and cache it in our map
                        obfFilename = newRandomFilename();
                        getObsFilenames().put(fileInfo.getFilename(), obfFilename);
                    }
                    fileInfo.setObfFilename(obfFilename);
                    saveToAssetsDir(srcFilename, obfFilename, encryptMode);
                } else {
                    saveToAssetsSubDir(srcFilename, "html", EncryptMode.NONE);
                }
                break;
            case IMAGE_PNG:
            case IMAGE_JPEG:
                String illustrationsAssetsDir = getAssetsIllustrationsDir();
                FileUtils.makeDirectories(illustrationsAssetsDir);
                String destFilename = fileSep(illustrationsAssetsDir, FileUtils.filenameWithoutPath(srcFilename));
                copyRequiredAppFile(srcFilename, destFilename);
                break;
            default:
                break;
        }
    }

    /*----------------------------------------------------------------------------------------------
        Output Type Methods
    ----------------------------------------------------------------------------------------------*/

    /**
     * Writes the library data file and the contents file.
     */
    @Override
    public void writeAppDefinition() {
        // The steps run in this order: messages are saved, signing passwords encrypted,
        // contents.xml written to the data contents folder, and then the full config XML written
        // to the library's file.
        AppLibrary library = getLibrary();
        saveMessages(library);
        encryptSigningPasswords(library);
        writeContentsFile(library);

        ScriptureConfigWriter writer = new ScriptureConfigWriter(library, getSettings().getVersion(), this);
        String xml = writer.getConfigXml(false, 0);
        writeToFile(xml, library.getFilename());
    }

    @Override
    protected void encryptSigningPasswords(AppDefinition app) {
        // Besides the base passwords, the library's app key is encrypted with getKey and stored in
        // its encrypted field.
        super.encryptSigningPasswords(app);
        AppLibrary library = (AppLibrary)app;

        Encryption encrypter = new Encryption(getKey());
        String encrypted = encrypter.encrypt(library.getYouVersionConfig().getAppKey());
        library.getYouVersionConfig().setAppKeyEncrypted(encrypted);
    }

    @Override
    public void decryptSigningPasswords(AppDefinition app) {
        // Restores the plain app key only when it is blank, so a key that is already present is
        // kept. A blank encrypted value leaves the key empty.
        super.decryptSigningPasswords(app);
        AppLibrary library = (AppLibrary)app;

        // Decrypt the YouVersion app key if it isn't already set
        if (StringUtils.isBlank(library.getYouVersionConfig().getAppKey())) {
            String decrypted = "";
            String encrypted = library.getYouVersionConfig().getAppKeyEncrypted();
            if (StringUtils.isNotBlank(encrypted)) {
                Encryption encrypter = new Encryption(getKey());
                decrypted = encrypter.decrypt(encrypted);
            }
            library.getYouVersionConfig().setAppKey(decrypted);
        }
    }

    /**
     * Controlled by the "text-on-image" config feature, which also adds an image library to the
     * Android dependencies.
     */
    protected boolean needsTextOnImageImages() {
        return getLibrary().getConfig().hasFeature("text-on-image");
    }

    /**
     * Writes out the text-on-image background and watermark images if specified in the library.
     */
    protected void writeTextOnImageImages() {
        if (isCancelled())
            return;
        if (!needsTextOnImageImages())
            return;
        Images images = getAppConfig().getImageCollections().getImages("background");
        if (!images.isEmpty()) {
            updateProgress(getString("Build_Progress_Writing_Background_Images"));
            Features features = getAppConfig().getFeatures();
            String srcFolder = FileManager.getBackgroundImagesFolder(getAppDefinition().getDataDir());
            boolean isCropEnabled = features.hasFeature("backgrounds-crop");
            boolean isResizeEnabled = features.hasFeature("backgrounds-resize");
            int resizeWidth = features.getIntegerValue("backgrounds-resize-width");
            for (Image image : images) {
                String srcFilename = fileSep(srcFolder, image.getFilename());
                srcFilename = requireAppSourceFile(srcFilename);
                if (isCropEnabled) {
                    // Make the image square using the smaller dimension, if it isn't already
                    if (image.getWidth() != image.getHeight()) {
                        String tmpFilename = fileSep(FileManager.getTempAppBuilderDir(), image.getFilename());
                        // Crops the centre square. Example: 1200×800 gives x = (1200 − 800) / 2 =
                        // 200 and an 800×800 square from (200, 0). 600×900 gives y = 150 and a
                        // 600×600 square from (0, 150).
                        if (image.getWidth() > image.getHeight()) {
                            // Wider
                            int x = (image.getWidth() - image.getHeight()) / 2;
                            ImageUtils.cropImage(srcFilename, tmpFilename, x, 0, image.getHeight(), image.getHeight());
                        } else {
                            // Taller
                            int y = (image.getHeight() - image.getWidth()) / 2;
                            ImageUtils.cropImage(srcFilename, tmpFilename, 0, y, image.getWidth(), image.getWidth());
                        }
                        srcFilename = tmpFilename;
                    }
                }

                String destFilename;
                if (isObfuscated()) {
                    String obfFilename = getObfuscatedFilenameForImage(srcFilename);
                    destFilename = fileSep(getAssetsDir(), obfFilename);
                    image.setFilename(obfFilename, true);
                } else {
                    String backgroundsDir = fileSep(getAssetsDir(), "backgrounds");
                    FileUtils.makeDirectories(backgroundsDir);
                    destFilename = fileSep(backgroundsDir, image.getFilename());
                }
                // The width test reads image.getWidth(), the width stored on the Image, not the
                // size of the cropped file. Resized dimensions are stored on the image only when
                // resizeImageFile returns them.
                if (isResizeEnabled && image.getWidth() > resizeWidth) {
                    Dimension resizedDim = ImageUtils.resizeImageFile(srcFilename, destFilename, resizeWidth);
                    if (resizedDim != null)
                        image.setResizedDimension(resizedDim.width, resizedDim.height);
                } else {
                    copyRequiredAppFile(srcFilename, destFilename);
                }
            }
        }

        images = getAppConfig().getImageCollections().getImages("watermark");
        if (!images.isEmpty()) {
            for (Image image : images) {
                // Watermarks pass through no requireAppSourceFile, crop or resize step;
                // copyRequiredAppFile gets the plain path.
                String srcFolder = FileManager.getWatermarkImagesFolder(getAppDefinition().getDataDir());
                String srcFilename = fileSep(srcFolder, image.getFilename());
                String destFilename;
                if (isObfuscated()) {
                    String obfFilename = getObfuscatedFilenameForImage(srcFilename);
                    destFilename = fileSep(getAssetsDir(), obfFilename);
                    image.setFilename(obfFilename, true);
                } else {
                    String watermarksDir = fileSep(getAssetsDir(), "watermarks");
                    FileUtils.makeDirectories(watermarksDir);
                    destFilename = fileSep(watermarksDir, image.getFilename());
                }
                copyRequiredAppFile(srcFilename, destFilename);
            }
        }
    }

    /**
     * Writes out the contents.xml file<br/>
     * Get the contents object and write the file to the data/contents folder.
     */
    private static void writeContentsFile(AppLibrary library) {
        // Writes contents.xml into the library's data contents folder.
        String contentsFilename = fileSep(CommonReaderFileManager.getDataContentsDir(library), "contents.xml");
        writeContentsFile(library.getContents(), contentsFilename);
    }

    /**
     * Write the contents file that will be in use in the app. This method can be used to get
     * a sense of what the final, installed app uses for contents data.
     *
     * @return The full filename of the contents file
     */
    public static String writeContentsFile(Contents contents, String contentsFilename) {
        // Serializes the contents with ContentsWriter, makes the target's parent folders, writes
        // the XML and returns the same filename it was given.
        ContentsWriter cWriter = new ContentsWriter(contents);
        String cXml = cWriter.getContentsXml();
        FileUtils.makeDirectories(FileUtils.filePath(contentsFilename));
        writeToFile(cXml, contentsFilename);
        return contentsFilename;
    }

    /**
     * Write the contents file, screens, and items to the assets folder.
     */
    private void writeContentsToAssets() {
        Contents contents = getLibrary().getContents();
        if (contents.hasScreenWithItems()) {
            updateProgress(getString("Build_Progress_Writing_Contents"));
            String contentsFilename = newRandomFilename();
            contents.setFilename(contentsFilename);

            // The filename is used as the obfuscated filename. In unobfuscated runs, the
            // actual filename is "contents.xml" in the assets dir.
            String srcFilename = fileSep(getLibrary().getDataDir(), "contents", "contents.xml");
            if (isObfuscated()) {
                saveToAssetsDir(srcFilename, contentsFilename,
                        getLibrary().isDataCompressed() ? EncryptMode.COMPRESS : EncryptMode.SIMPLE);
            } else {
                saveToAssetsDir(srcFilename, EncryptMode.NONE);
            }

            String contentsAssetsDir = fileSep(getAssetsDir(), "contents");

            String illustrationsAssetsDir = isObfuscated() ? getAssetsIllustrationsDir() : contentsAssetsDir;
            // Passing true applies the contents resize settings for the app build; the
            // two-argument public overload copies without resizing.
            copyContentsImagesToFolder(getLibrary(), illustrationsAssetsDir, true);

            String audioAssetsDir = isObfuscated() ? getAssetsDir() : contentsAssetsDir;
            copyContentsAudioToFolder(getLibrary(), audioAssetsDir);
        } else {
            contents.setFilename("");
        }
    }

    public static void copyContentsImagesToFolder(AppLibrary library, String destImagesDir) {
        copyContentsImagesToFolder(library, destImagesDir, false);
    }

    /**
     * Returns the file to copy for a contents image: the source as resolved case-insensitively, or
     * a cached resized copy. Resizing needs four things: the source must exist,
     * applyResizeSettings must be set, the "contents-images-resize" feature must be on, and the
     * image must be wider than the limit, which defaults to 400. The cache is rebuilt only when
     * isThumbnailUpToDate reports it stale, and the source is returned if the cached file is still
     * missing.
     */
    public static String getContentsImageFilenameForOutput(AppLibrary library,
            String srcImageFilename, boolean applyResizeSettings) {
        String resolvedSrcImageFilename = FileUtils.resolveCaseInsensitiveFilename(srcImageFilename);
        String outputFilename = resolvedSrcImageFilename;
        if (FileUtils.fileExists(resolvedSrcImageFilename) && applyResizeSettings) {
            Features features = library.getContents().getFeatures();
            boolean resizeImages = features.hasFeature("contents-images-resize");
            int resizeWidth = features.getIntegerValue("contents-images-resize-width", 400);
            if (resizeImages) {
                Dimension imageSize = FileUtils.getImageDimension(resolvedSrcImageFilename);
                if (imageSize != null && imageSize.width > resizeWidth) {
                    String cachedFilename = getCachedContentsImageFilename(library,
                            resolvedSrcImageFilename, resizeWidth);
                    // Cached copies of the same source at other widths are deleted before the
                    // current one is checked.
                    deleteOldCachedContentsImageVariants(library, resolvedSrcImageFilename, resizeWidth);
                    if (!FileUtils.isThumbnailUpToDate(resolvedSrcImageFilename, cachedFilename, true)) {
                        ImageUtils.resizeImageFile(resolvedSrcImageFilename,
                                cachedFilename, resizeWidth);
                    }
                    if (FileUtils.fileExists(cachedFilename)) {
                        outputFilename = cachedFilename;
                    }
                }
            }
        }
        return outputFilename;
    }

    /**
     * The cache name is the base name, the hex hash of the lower-cased full source path, "-w" with
     * the width, and then the extension. Example: Lion.jpg at width 400 becomes
     * Lion-<hash>-w400.jpg. The path hash keeps same-named images from different folders apart.
     * The cache folder is created on each call.
     */
    private static String getCachedContentsImageFilename(AppLibrary library,
            String srcImageFilename, int resizeWidth) {
        String cacheDir = getContentsImageCacheDir(library);
        FileUtils.makeDirectories(cacheDir);
        String baseName = FileUtils.filenameWithoutPathAndExt(srcImageFilename);
        String ext = FileUtils.getFilenameExt(srcImageFilename);
        String sourceHash = Integer.toHexString(srcImageFilename.toLowerCase(Locale.ROOT).hashCode());
        String cacheName = baseName + "-" + sourceHash + "-w" + resizeWidth + "." + ext;
        return FileUtils.fileSep(cacheDir, cacheName);
    }

    /**
     * Builds <temp builder dir>/contents-image-cache/<package name>, so each package name has its
     * own cached images.
     */
    private static String getContentsImageCacheDir(AppLibrary library) {
        String cacheDir = FileUtils.fileSep(FileManager.getTempAppBuilderDir(),
                CONTENTS_IMAGE_CACHE_FOLDER);
        return FileUtils.fileSep(cacheDir, library.getPackageName());
    }

    /**
     * Deletes each cached file for this source whose name starts with its base name, hash and "-w"
     * and ends with its extension, except the one for the current width. Example: after the width
     * changes from 400 to 300, Lion-<hash>-w400.jpg is deleted and the -w300 file is kept. Nothing
     * happens if the cache folder doesn't exist yet.
     */
    private static void deleteOldCachedContentsImageVariants(AppLibrary library,
            String srcImageFilename, int resizeWidth) {
        String cacheDir = getContentsImageCacheDir(library);
        if (!FileUtils.directoryExists(cacheDir)) {
            return;
        }
        String baseName = FileUtils.filenameWithoutPathAndExt(srcImageFilename);
        String ext = FileUtils.getFilenameExt(srcImageFilename);
        String sourceHash = Integer.toHexString(srcImageFilename.toLowerCase(Locale.ROOT).hashCode());
        String cacheNamePrefix = baseName + "-" + sourceHash + "-w";
        String currentCacheName = FileUtils.filenameWithoutPath(getCachedContentsImageFilename(
                library, srcImageFilename, resizeWidth));
        List<String> filenames = FileUtils.getFilenameListUsingFilter(cacheDir,
                (dir, name) -> name.startsWith(cacheNamePrefix) && name.endsWith("." + ext));
        if (filenames != null) {
            for (String filename : filenames) {
                if (!filename.equals(currentCacheName)) {
                    FileUtils.deleteFile(FileUtils.fileSep(cacheDir, filename));
                }
            }
        }
    }

    /**
     * Covers every screen's items and their direct sub-items, all written into one flat
     * destination folder.
     */
    public static void copyContentsImagesToFolder(AppLibrary library, String destImagesDir,
            boolean applyResizeSettings) {
        Contents contents = library.getContents();
        FileUtils.makeDirectories(destImagesDir);

        // Write all the images for all the items
        for (ContentsScreen screen : contents.getScreens()) {
            for (ContentsItem item : screen.getItems()) {
                copyContentsImageToFolder(library, item, destImagesDir, applyResizeSettings);

                if (item.hasSubItems()) {
                    for (ContentsItem subItem : item.getSubItems()) {
                        copyContentsImageToFolder(library, subItem, destImagesDir, applyResizeSettings);
                    }
                }
            }
        }
    }

    private static void copyContentsImageToFolder(AppLibrary library, ContentsItem item,
            String destImagesDir, boolean applyResizeSettings) {
        // Items without an image are skipped. A missing source image is reported on standard
        // output and skipped, but a failed copy of an existing one throws. The destination keeps
        // the item's filename even when a resized cache file is the source.
        if (StringUtils.isNotBlank(item.getImageFilename())) {

            BookChapter bookInfo = ContentsDisplayWriter.getBookCollectionAndBookForItem(library, item);
            String srcImageFilename = CommonReaderFileManager.getFullContentsImageFilename(
                    item.getImageFilename(), library, bookInfo.getBookCollection(), bookInfo.getBook());
            FileUtils.FileCheckResult result = FileUtils.fileExistsCaseInsensitive(srcImageFilename);
            if (result.exists) {
                String destImageFilename = FileUtils.fileSep(destImagesDir, item.getImageFilename());
                String outputImageFilename = getContentsImageFilenameForOutput(library,
                        result.filename, applyResizeSettings);
                copyRequiredContentsFile(outputImageFilename, destImageFilename);
            } else {
                System.out.println("Contents item image not found, skipped: " + item.getImageFilename());
            }
        }
    }

    /**
     * Copies each audio file named by a top-level item's audio translations from the data contents
     * audio folder. A missing file throws through requireContentsSourceFile.
     */
    public static void copyContentsAudioToFolder(AppLibrary library, String destAudioDir) {
        Contents contents = library.getContents();
        String srcAudioDir = CommonReaderFileManager.getDataContentsAudioDir(library);
        FileUtils.makeDirectories(destAudioDir);

        for (ContentsScreen screen : contents.getScreens()) {
            for (ContentsItem item : screen.getItems()) {
                for (Translation audio : item.getAudio()) {
                    String srcAudioFilename = fileSep(srcAudioDir, audio.getText());
                    String destAudioFilename = FileUtils.fileSep(destAudioDir, audio.getText());
                    copyRequiredContentsFile(srcAudioFilename, destAudioFilename);
                }
            }
        }
    }

    /**
     * Write the radio station files
     */
    private void writeRadioStationsToAssets() {
        AppLibrary library = getLibrary();
        if (library.hasRadioStation()) {
            updateProgress(getString("Build_Progress_Writing_Radio_Stations"));

            RadioStations radioStations = library.getRadioStations();
            String srcImagesDir = CommonReaderFileManager.getDataRadioImagesDir(library);
            String destImagesDir = getAssetsIllustrationsDir();
            FileUtils.makeDirectories(destImagesDir);

            for (RadioStation radioStation : radioStations) {
                if (StringUtils.isNotBlank(radioStation.getImageFilename())) {
                    String srcImageFilename = fileSep(srcImagesDir, radioStation.getImageFilename());
                    String destImageFilename;
                    if (isObfuscated()) {
                        String obfFilename = getObfuscatedFilenameForImage(radioStation.getImageFilename());
                        destImageFilename = fileSep(getAssetsDir(), obfFilename);
                        radioStation.setImageFilename(obfFilename, true);
                    } else {
                        destImageFilename = FileUtils.fileSep(destImagesDir, radioStation.getImageFilename());
                    }
                    copyRequiredAppFile(srcImageFilename, destImageFilename);
                }
            }
        }
    }

    /**
     * Resolves the source case-insensitively, then turns a failed copy into an
     * UncheckedIOException carrying the localized copy-error message.
     */
    private static void copyRequiredContentsFile(String srcFilename, String destFilename) {
        String resolvedSrcFilename = requireContentsSourceFile(srcFilename);
        if (!FileUtils.copy(resolvedSrcFilename, destFilename)) {
            String message = StringUtils.format(
                    StringManager.INSTANCE.getString("Build_Dialog_Error_Copy_App_File"),
                    resolvedSrcFilename);
            throw new UncheckedIOException(message, new IOException(resolvedSrcFilename));
        }
    }

    /**
     * Throws an UncheckedIOException that wraps a FileNotFoundException when the name is blank or
     * has no case-insensitive match. Otherwise it returns the matching file's actual name.
     */
    private static String requireContentsSourceFile(String filename) {
        FileUtils.FileCheckResult result = FileUtils.fileExistsCaseInsensitive(filename);
        if (StringUtils.isBlank(filename) || !result.exists) {
            String message = StringUtils.format(
                    StringManager.INSTANCE.getString("Build_Dialog_Error_Missing_App_File"),
                    filename);
            throw new UncheckedIOException(message, new FileNotFoundException(filename));
        }
        return result.filename;
    }

    private void writeSongListItemsToAssets(BookCollection bc, Book book) {
        String destDir = CommonReaderFileManager.getTempContentsDir();
        FileUtils.makeDirectories(destDir);

        SongItems items = BookManager.getSortedSongItemsByTitle(bc, book);
        List<String> strs = items.toStringList();
        String filename = fileSep(destDir, bc.getId() + "-" + book.getBookId() + "-songs-by-title.txt");

        // Songs-by-title list written to local temp location,
        // then saved to assets (obfuscated or not)
        writeToFile(strs, filename);
        if (isObfuscated()) {
            String destFilename = newRandomFilename();
            book.setSongIndexByTitleFilename(destFilename, true);
            saveToAssetsDir(filename, destFilename, EncryptMode.SIMPLE);
        } else {
            saveToAssetsSubDir(filename, "songs", EncryptMode.NONE);
            book.setSongIndexByTitleFilename(fileSep("songs", FileUtils.filenameWithoutPath(filename)));
        }

        // Sorted by number specification is returned already sorted
        items = book.getSongItemsByNumber();
        strs = items.toStringList();
        filename = fileSep(destDir, bc.getId() + "-" + book.getBookId() + "-songs-by-number.txt");

        // Songs-by-number list written to local temp location,
        // then saved to assets (obfuscated or not)
        writeToFile(strs, filename);
        if (isObfuscated()) {
            String destFilename = newRandomFilename();
            book.setSongIndexByNumberFilename(destFilename, true);
            saveToAssetsDir(filename, destFilename, EncryptMode.SIMPLE);
        } else {
            saveToAssetsSubDir(filename, "songs", EncryptMode.NONE);
            book.setSongIndexByNumberFilename(fileSep("songs", FileUtils.filenameWithoutPath(filename)));
        }
    }

    /**
     * Write the app's reading plans to the assets folder, and any plan images to the plans assets folder
     */
    private void writePlans() {
        Plans plans = getLibrary().getPlans();
        String srcPlansFolder = fileSep(getLibrary().getDataDir(), "plans");

        if (!plans.isEmpty())
            updateProgress(getString("Build_Progress_Writing_Plans"));
        for (Plan plan : plans) {
            String srcFilename = fileSep(srcPlansFolder, plan.getPlanFilename());

            // Save the plan file (encrypted, if needed)
            if (isObfuscated() && !getLibrary().isDataCompressed()) {
                // Data kept uncompressed: the plan is only encrypted, as the app reads it then
                String planFilename = newRandomFilename();
                plan.setPlanFilename(planFilename, true);
                saveToAssetsDir(srcFilename, planFilename, EncryptMode.SIMPLE);
            } else if (isObfuscated()) {
                String planFilename = newRandomFilename();
                plan.setPlanFilename(planFilename, true);
                // Encrypt the plan file
                String destDir = CommonReaderFileManager.getTempContentsDir();
                FileUtils.makeDirectories(destDir);
                String encFilename = fileSep(destDir,
                        StringUtils.filenameWithoutPathAndExt(srcFilename)) + ".enc";
                FileManager.compressAndEncryptFile(srcFilename, encFilename);
                saveToAssetsDir(encFilename, planFilename, EncryptMode.NONE);
            } else {
                saveToAssetsSubDir(srcFilename, "plans", EncryptMode.NONE);
            }

            for (Image image : plan.getImages()) {
                if (image.hasFilename()) {
                    String srcImageFilename = fileSep(srcPlansFolder, image.getFilename());
                    srcImageFilename = requireAppSourceFile(srcImageFilename);

                    if (isObfuscated()) {
                        String imageFilename = newRandomFilename() + "." +
                                FileUtils.getFilenameExt(srcImageFilename);
                        image.setFilename(imageFilename, true);
                        saveToAssetsDir(srcImageFilename, imageFilename, EncryptMode.NONE);
                    } else {
                        saveToAssetsSubDir(srcImageFilename, "plans", image.getFilename(), EncryptMode.NONE);
                    }
                }
            }
        }
    }

    /**
     * Writes the book collection XML to the given file, for use in the app.
     */
    public void writeBookCollectionXml(BookCollection bc, String filename) {
        // Uses true for forApp.
        writeBookCollectionXml(bc, filename, true);
    }
    public void writeBookCollectionXml(BookCollection bc, String filename, boolean forApp) {
        ScriptureConfigWriter writer = new ScriptureConfigWriter(getLibrary(), getSettings().getVersion(), this);
        String xml = writer.getBookCollectionXml(bc, forApp);
        writeToFile(xml, filename);
    }

    /**
     * Writes the resources to a sqlite database
     */
    private void writeResourcesToDatabase() {
        // initDatabaseFilename runs before the name is read. ResourceDatabaseWriter then fills
        // that database with the library's resources and reports through the callback.
        initDatabaseFilename();
        String dbFilename = getDatabaseFilenameInAssets();
        ResourceDatabaseWriter dbWriter = new ResourceDatabaseWriter(getLibrary(), dbFilename, getCallback());
        dbWriter.writeResourcesToDatabase();
    }

    /**
     * Adds a search words table for each collection to the same assets database file, after the
     * same filename initialization.
     */
    private void writeSearchWordsIndex() {
        initDatabaseFilename();
        SearchWordBuilder swBuilder = new SearchWordBuilder(getLibrary(), getCallback());
        for (BookCollection bc : getLibrary().getBookCollections()) {
            swBuilder.addSearchWordsTableToDatabase(bc, getDatabaseFilenameInAssets());
        }
    }

    /*----------------------------------------------------------------------------------------------
        Android-Specific Methods
    ----------------------------------------------------------------------------------------------*/

    /**
     * Creates the java code files related to activities (MainActivity and IntroActivity).
     */
    @Override
    protected void writeActivityJavaCode() {
        // IntroActivity is generated only when the app has an Android splash screen; the main,
        // image viewer, keyboard and application classes follow.
        super.writeActivityJavaCode();

        String packageName = getLibrary().getPackageName();
        String srcDir = makeSrcDirForJavaClasses(packageName);

        // Write the intro activity if the app has a splash screen
        if (hasSplash(AppPlatform.ANDROID)) {
            writeActivityJavaFile(srcDir, "IntroActivity", "org.renvaren.app.android.scripture.IntroActivity");
        }

        // Write the main activity file
        writeActivityJavaFile(srcDir, "MainActivity", "org.renvaren.app.android.scripture.MainActivity");
        writeImageViewerActivityJavaFile(srcDir);
        writeKeyboardJavaFile(srcDir);
        writeApplicationJavaFile(srcDir, "ReaderApplication", "org.renvaren.app.android.scripture.ReaderApplication");
    }

    /**
     * Adds the receivers that are used for reminders of various sorts.
     */
    @Override
    protected void addReceiversTosManifest(List<String> strs) {
        // When verse-of-the-day or daily-reminder is on, adds a receiver entry that listens for
        // boot events and generates AppAlertReceiver.java, an empty subclass of AlertReceiver in
        // the app's package. The leading dot in the manifest name makes Android resolve it against
        // the package, which matches the generated class.
        super.addReceiversTosManifest(strs);
        if (hasAlertReceiver()) {
            strs.add("");
            strs.add("        <receiver android:name=\".AppAlertReceiver\"");
            strs.add("                  android:enabled=\"true\"");
            strs.add("                  android:exported=\"false\"");
            strs.add("                  android:permission=\"android.permission.RECEIVE_BOOT_COMPLETED\">");
            strs.add("            <intent-filter>");
            strs.add("                <action android:name=\"android.intent.action.BOOT_COMPLETED\" />");
            strs.add("                <action android:name=\"android.intent.action.QUICKBOOT_POWERON\" />");
            strs.add("                <category android:name=\"android.intent.category.DEFAULT\" />");
            strs.add("            </intent-filter>");
            strs.add("        </receiver>");
            String packageName = getAppDefinition().getPackageName();
            String srcDir = makeSrcDirForJavaClasses(packageName);
            List<String> lines = new ArrayList<>();
            lines.add("package " + getAppDefinition().getPackageName() + ";");
            lines.add("");
            lines.add("import org.renvaren.app.android.scripture.AlertReceiver;");
            lines.add("");
            lines.add("public class AppAlertReceiver extends AlertReceiver {");
            lines.add("");
            lines.add("}");
            writeToFile(lines, fileSep(srcDir, "AppAlertReceiver.java"));
        }
    }

    private boolean hasAlertReceiver() {
        // Verse of the day counts only when isSab is true (see hasVerseOfTheDayFeature), while
        // daily reminders need only their feature.
        return hasVerseOfTheDayFeature() || hasDailyReminderFeature();
    }

    /**
     * Adds the specified code lines inside the application class to write program-dependent
     * functions
     *
     * @param strs
     */
    @Override
    protected void writeProgramSpecificFunctionsForApplicationClass(List<String> strs) {
        // Uses the same hasAlertReceiver test as the manifest step, so the application class
        // returns AppAlertReceiver only in builds where that class is generated.
        super.writeProgramSpecificFunctionsForApplicationClass(strs);
        if (hasAlertReceiver()) {
            strs.add("");
            strs.add("    @Override");
            strs.add("    public Class<?> getAlertReceiverClass() {");
            strs.add("        return AppAlertReceiver.class;");
            strs.add("    }");
        }
    }

    /**
     * Adds information about this app to the build script.
     *
     * @param s
     */
    @Override
    protected void addAppInformation(ScriptWriter s) {
        // Lists the audio source types collection by collection, in a fixed order per collection.
        // Repeats are not merged, so two collections with asset audio give "Package in Assets,
        // Package in Assets". When no type matches, the message says "None".
        super.addAppInformation(s);

        // Audio sources
        StringBuilder sb = new StringBuilder();
        for (BookCollection bc : getLibrary().getBookCollections()) {
            if (bc.hasAudioSourceType(AudioSourceType.ASSETS)) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append("Package in Assets");
            }
            if (bc.hasAudioSourceType(AudioSourceType.DOWNLOAD)) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append("Download from Internet");
            }
            if (bc.hasAudioSourceType(AudioSourceType.FCBH)) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append("Download from FCBH");
            }
            if (bc.hasAudioSourceType(AudioSourceType.FOLDER)) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append("External Folder");
            }
        }

        if (sb.length() == 0)
            sb.append("None");
        s.addMessage("Audio:         " + sb);
    }

    /**
     * Get external build dependencies to add to the app's manifest
     */
    @Override
    protected BuildDependencies getBuildDependencies() {
        // isSab picks the scripture or the reading libraries. Web service, common and
        // text-on-image libraries are added around the program-independent ones.
        BuildDependencies dependencies = new BuildDependencies();
        addSupportLibraryDependencies(dependencies);

        // For using web services
        dependencies.add("com.squareup.okhttp:okhttp:2.7.5");
        dependencies.add("com.squareup.okhttp:okhttp-urlconnection:2.7.5");

        // For using our Java classes
        String progStr = getSettings().isSab() ? "scripture" : "reading";
        dependencies.add("org.renvaren.app.android:app-android-" + progStr + ":1.0@aar");
        dependencies.add("org.renvaren.app.android:app-android-common:1.0@aar");
        dependencies.add("org.renvaren.app.lib:app-lib-" + progStr + ":1.0@jar");
        if (getSettings().isSab())
            dependencies.add("org.renvaren.app.lib:app-lib-scripture-youversion:1.0@jar");
        else
            dependencies.add("org.renvaren.app.lib:app-lib-reading-platform:1.0@jar");
        dependencies.add("org.renvaren.app.lib:app-lib-common:1.0@jar");
        dependencies.add("org.renvaren.app.lib:app-lib-common-openai:1.0@jar");

        addProgramIndependentBuildDependencies(dependencies);

        if (getLibrary().getConfig().hasFeature("text-on-image")) {
            dependencies.add("com.github.bumptech.glide:glide:4.16.0");
        }
        return dependencies;
    }

    /**
     * Add code lines for all the activities in the manifest.
     */
    @Override
    protected void addActivitiesToManifest(List<String> strs) {
        // The launcher intent filter goes to the first activity written: the splash if present,
        // else onboarding, else main. The list is cleared after use so later activities don't
        // repeat the filter. Deep-linking filters always go to the main activity, and this order
        // matches getStartActivityName.
        List<String> intents = new ArrayList<>();

        addLauncherIntentFilter(intents);

        if (hasSplash(AppPlatform.ANDROID)) {
            addActivityToManifest(strs, "Splash Screen Activity", ".AppIntroActivity",
                    "@style/AppTheme.Splash", intents);
            intents.clear();
        }
        if (getAppDefinition().hasOnboardingScreen()) {
            addActivityToManifest(strs, "Onboarding Activity", ".AppOnboardingActivity",
                    null, intents);
            intents.clear();
        }

        // Deep linking intent filter for the main activity
        addDeepLinkingIntentFilter(intents);

        addActivityToManifest(strs, "Main Activity", ".AppMainActivity", null, intents);
        addActivityToManifest(strs, "Image Viewer Activity", ".AppImageViewerActivity", null, null);
    }

    @Override
    protected String getStartActivityName() {
        // Uses the same precedence as addActivitiesToManifest: splash first, then onboarding, then
        // main.
        String activityName;
        if (hasSplash(AppPlatform.ANDROID)) {
            activityName = ".AppIntroActivity";
        } else if (getAppDefinition().hasOnboardingScreen()) {
            activityName = ".AppOnboardingActivity";
        } else {
            activityName = ".AppMainActivity";
        }
        return activityName;
    }

    @Override
    protected String getKey() {
        // Key given to every Encryption created in this writer, for chapter and line assets,
        // passwords and the app key.
        return "ENCRYPTION_KEY_PLACEHOLDER";
    }

    @Override
    protected List<String> getJsInterfaces() {
        // Adds the WebView interface class to the base list and returns that list.
        List<String> result = super.getJsInterfaces();
        result.add(JS_INTERFACE_WEBVIEW);
        return result;
    }

    protected boolean hasVerseOfTheDayFeature() {
        return getSettings().isSab() &&
                getLibrary().getConfig().hasFeature("verse-of-the-day");
    }

    private boolean hasDailyReminderFeature() {
        return getLibrary().getConfig().hasFeature("daily-reminder");
    }

    /**
     * The base class's app definition is used as an AppLibrary throughout this writer.
     */
    protected AppLibrary getLibrary() {
        return (AppLibrary)getAppDefinition();
    }
}
