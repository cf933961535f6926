/*
 * Builds XML text line by line through the ConfigWriter base, using addLine with an indent level,
 * encodeForXml for text and attribute values, and shared helpers such as writeFeatures and
 * writeTranslations. It fills the base class's app-specific hooks with the scripture sections of
 * the app configuration, and its two public entry points each write a document of their own: one
 * book collection, or the pages and audio of one book. Output modes (for app, formatted,
 * multi-line, and the filename mode) are state of the writer, so each entry point sets the ones it
 * relies on before clear() empties the buffer. In the for-app mode, a book that has a details
 * filename gets a reference to that file instead of its pages and audio inline.
 */
package org.renvaren.app.lib.scripture.writer;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.FileInfo;
import org.renvaren.app.lib.common.config.Translation;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ConfigWriter;
import org.renvaren.app.lib.common.writer.ConfigWriterCallback;
import org.renvaren.app.lib.scripture.assistant.Assistant;
import org.renvaren.app.lib.scripture.assistant.AssistantTask;
import org.renvaren.app.lib.scripture.assistant.AssistantTaskContext;
import org.renvaren.app.lib.scripture.audio.AudioSection;
import org.renvaren.app.lib.scripture.audio.RadioStation;
import org.renvaren.app.lib.scripture.config.ChapterConfig;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.FontChoice;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.config.LayoutItem;
import org.renvaren.app.lib.scripture.config.StylesInfo;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.config.YouVersionConfig;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.BookContentFormat;
import org.renvaren.app.lib.scripture.library.BookSourceType;
import org.renvaren.app.lib.scripture.library.BookTabs;
import org.renvaren.app.lib.scripture.library.EpubSettings;
import org.renvaren.app.lib.scripture.library.StoryBookAudioMode;
import org.renvaren.app.lib.scripture.parser.paratext.versification.VersificationMapping;
import org.renvaren.app.lib.scripture.parser.sfm.Marker;
import org.renvaren.app.lib.scripture.plans.Plan;
import org.renvaren.app.lib.scripture.resources.ResourceCollection;
import org.renvaren.app.lib.scripture.resources.ResourceCollectionConfig;
import org.renvaren.app.lib.scripture.resources.ResourceCollections;

/**
 * Writes the scripture-specific parts of the app configuration (contents file, layouts, book
 * collections with their books, plans), and the separate book collection and book details files,
 * in the form ScriptureConfigHandler reads.
 */
public class ScriptureConfigWriter extends ConfigWriter {

    public ScriptureConfigWriter(AppLibrary library, String programVersion, ConfigWriterCallback callback) {
        super(library, programVersion, callback);
    }

    private AppLibrary getLibrary() {
        // The cast holds because the constructor hands an AppLibrary to the base class as the app
        // definition.
        return (AppLibrary)getAppDefinition();
    }

    private Config getConfig() {
        return getLibrary().getConfig();
    }

    /**
     * The XML of one book collection on its own, as read back into a library.
     */
    public String getBookCollectionXml(BookCollection bc) {
        // Defaults to the for-app form, in which books that have a details filename point to it
        // instead of carrying their details.
        return getBookCollectionXml(bc, true);
    }

    /**
     * The collection is written at indent 0, so its books element is the root of the document.
     */
    public String getBookCollectionXml(BookCollection bc, boolean forApp) {
        setForApp(forApp);
        setFormatted(true);
        setMultiLine(true);
        // Clearing before the declaration leaves only this collection in the buffer, whatever an
        // earlier call wrote.
        clear();
        addXmlDeclaration();
        writeBookCollection(0, bc);
        return getXmlAsString();
    }

    /**
     * The details of one book (pages and audio) in a file of their own, read with the book and its
     * collection already set in the parser.
     */
    public String getBookDetailsXml(BookCollection bc, Book book, boolean obfuscated) {
        // The filename mode set here decides which filename writeBookDetails and writeAudio pick
        // for timing files; the output is unformatted and on one line.
        setObfuscated(obfuscated);
        setForApp(true);
        setFormatted(false);
        setMultiLine(false);
        clear();
        addXmlDeclaration();
        // The book-details root wraps exactly what writeBook would otherwise write inline for this
        // book.
        addLine(0, "<book-details>");
        writeBookDetails(1, book);
        addLine(0, "</book-details>");
        return getXmlAsString();
    }

    @Override
    protected void writeAppSpecificConfigSection1() {
        // The element is left out when no contents filename is set, rather than written empty.
        String contentsFilename = getLibrary().getContents().getFilename();
        if (StringUtils.isNotBlank(contentsFilename)) {
            addLine(1, "<contents-filename>" + encodeForXml(contentsFilename) + "</contents-filename>");
        }
    }

    @Override
    protected void writeAppSpecificConfigSection2() {
        // Custom markers come first in this section, ahead of the book collections, each
        // collection preceded by a blank line.
        writeCustomMarkers();
        for (BookCollection bc : getLibrary().getBookCollections()) {
            addBlankLine();
            writeBookCollection(1, bc);
        }
        // After the collections, since a layout keeps only the collections already read.
        writeLayouts();
        writePlans();
        writeYouVersion();
        writeTabTypes();
        writeRadioStations();
        writeResourceCollections();
        // After the collections, since a task keeps only the collections already read.
        writeAssistant();
    }

    /**
     * The text-on-image backgrounds and watermarks, named as the app writer puts them in the
     * assets (under backgrounds/ and watermarks/, or the obfuscated name at the top).
     */
    @Override
    protected void writeImageCollectionsForApp() {
        // Two image types are written, each with the folder name its files sit under in the app's
        // assets.
        writeImageCollectionForApp(AppConfig.IMAGE_BACKGROUND, "backgrounds");
        writeImageCollectionForApp(AppConfig.IMAGE_WATERMARK, "watermarks");
    }

    private void writeImageCollectionForApp(String type, String folder) {
        Images images = getAppConfig().getImageCollections().getImages(type);
        if (images != null) {
            Images appImages = new Images(type);
            for (Image image : images) {
                // The filename is changed on this new Image, so the library's own entry keeps its
                // plain name.
                Image appImage = new Image(image);
                if (!isObfuscated()) {
                    appImage.setFilename(folder + "/" + image.getFilename());
                }
                appImages.add(appImage);
            }
            writeImageCollection(1, appImages);
        }
    }

    private void writeAssistant() {
        Assistant assistant = getLibrary().getAssistant();
        // Nothing at all is written, not even a blank line, when the assistant is empty and has no
        // providers.
        if (assistant.isEmpty() && assistant.getProviders().isEmpty()) {
            return;
        }
        addBlankLine();
        // The boolean is concatenated directly, giving enabled="true" or enabled="false".
        addLine(1, "<assistant enabled=\"" + assistant.isEnabled() + "\">");
        writeFeatures(2, assistant.getFeatures(), "assistant");
        for (AIProvider provider : assistant.getProviders()) {
            addLine(2, "<provider service=\"" + provider.getProviderService().getText() + "\" enabled=\"" + provider.isEnabled() + "\">");
            writeFeatures(3, provider.getFeatures(), "ai-provider");
            // Base URL, model, key, client id and client secret are each optional and written only
            // when the provider reports having one.
            if (provider.hasCustomBaseUrl()) {
                addLine(3, "<base-url value=\"" + encodeForXml(provider.getCustomBaseUrl()) + "\"/>");
            }
            if (provider.hasModel()) {
                addLine(3, "<model value=\"" + encodeForXml(provider.getModel()) + "\"/>");
            }
            if (provider.hasApiKey()) {
                addLine(3, "<api-key>" + encodeForXml(provider.getApiKey()) + "</api-key>");
            }
            if (provider.hasClientId()) {
                addLine(3, "<client-id>" + encodeForXml(provider.getClientId()) + "</client-id>");
            }
            if (provider.hasClientSecret()) {
                addLine(3, "<client-secret>" + encodeForXml(provider.getClientSecret()) + "</client-secret>");
            }
            addLine(2, "</provider>");
        }
        // The heading and both footers are skipped when they have no translations; the chat footer
        // differs from the plain footer only by its type attribute.
        writeAssistantTranslations(2, "<heading>", assistant.getHeading(), "</heading>");
        writeAssistantTranslations(2, "<footer>", assistant.getFooter(), "</footer>");
        writeAssistantTranslations(2, "<footer type=\"chat\">", assistant.getChatFooter(), "</footer>");
        // A default role is a self-closing element; otherwise the instructions become the element
        // text, with null written as an empty element.
        if (assistant.isDefaultRole()) {
            addLine(2, "<role default=\"true\"/>");
        } else {
            addLine(2, "<role default=\"false\">" + encodeForXml(StringUtils.nullToEmpty(assistant.getRoleInstructions())) + "</role>");
        }
        if (assistant.hasTask()) {
            addLine(2, "<tasks>");
            for (AssistantTask task : assistant.getTasks()) {
                addLine(3, "<task enabled=\"" + task.isEnabled() + "\">");
                writeAssistantTranslations(4, "<name>", task.getName(), "</name>");
                writeAssistantTranslations(4, "<title>", task.getTitle(), "</title>");
                if (task.hasPrompt()) {
                    addLine(4, "<prompt>" + encodeForXml(task.getPrompt()) + "</prompt>");
                }
                // Context names are joined with "|", so two contexts with texts "a" and "b" give
                // value="a|b"; the element is omitted when the task has no contexts.
                List<String> contexts = new ArrayList<>();
                for (AssistantTaskContext context : task.getContexts()) {
                    contexts.add(context.getText());
                }
                if (!contexts.isEmpty()) {
                    addLine(4, "<context value=\"" + encodeForXml(String.join("|", contexts)) + "\"/>");
                }
                // Each book filter is written only when its list is non-blank; the collection
                // filter is also gated by hasIncludedBookCollections.
                writeBookContext(4, "include-groups", task.getIncludeBookGroupsAsString());
                writeBookContext(4, "include-books", task.getIncludeBooksAsString());
                writeBookContext(4, "exclude-books", task.getExcludeBooksAsString());
                if (task.hasIncludedBookCollections()) {
                    writeBookContext(4, "include-book-collections", task.getIncludeBookCollectionsAsString());
                }
                addLine(3, "</task>");
            }
            addLine(2, "</tasks>");
        }
        if (!assistant.getChatTranslationMappings().isEmpty()) {
            writeTranslationMappings(2, assistant.getChatTranslationMappings());
        }
        addLine(1, "</assistant>");
    }

    /**
     * The start tag is passed whole so it can carry attributes, as the chat footer does, and the
     * translations go one indent deeper than it.
     */
    private void writeAssistantTranslations(int indent, String startTag, Translations translations, String endTag) {
        if (!translations.isEmpty()) {
            addLine(indent, startTag);
            writeTranslations(indent + 1, translations);
            addLine(indent, endTag);
        }
    }

    /**
     * The type is written as given, while the value list is encoded for XML.
     */
    private void writeBookContext(int indent, String type, String valueList) {
        if (StringUtils.isNotBlank(valueList)) {
            addLine(indent, "<book-context type=\"" + type + "\" value=\"" + encodeForXml(valueList) + "\"/>");
        }
    }

    private void writeCustomMarkers() {
        // Only markers flagged custom and with a style type are written; other entries of the
        // markers map are skipped.
        for (Marker marker : getConfig().getMarkers().values()) {
            if (marker.isCustom() && marker.getStyleType() != null) {
                addLine(1, "<marker name=\"" + encodeForXml(marker.getName()) + "\" type=\"" +
                        marker.getStyleType().getText() + "\"/>");
            }
        }
    }

    private void writeLayouts() {
        // An empty layouts list writes nothing, including no blank line.
        if (getConfig().getLayoutsConfig().isEmpty()) {
            return;
        }
        addBlankLine();
        // The default attribute appears only when a default layout mode is set.
        String defaultAttr = getConfig().getLayoutsConfig().getDefaultLayoutMode() != null ?
                " default=\"" + getConfig().getLayoutsConfig().getDefaultLayoutMode().getText() + "\"" : "";
        addLine(1, "<layouts" + defaultAttr + ">");
        for (LayoutConfig layout : getConfig().getLayoutsConfig()) {
            addLine(2, "<layout mode=\"" + layout.getLayoutMode().getText() + "\" enabled=\"" +
                    booleanToString(layout.isEnabled()) + "\">");
            writeFeatures(3, layout.getFeatures(), "layout");
            // Each item refers to a book collection by id, with the item type that the layout uses
            // it for.
            for (LayoutItem item : layout.getItems()) {
                addLine(3, "<layout-collection id=\"" + encodeForXml(item.getBookCollectionId()) +
                        "\" type=\"" + item.getType().getText() + "\"/>");
            }
            addLine(2, "</layout>");
        }
        addLine(1, "</layouts>");
    }

    private void writeBookCollection(int indent, BookCollection bc) {
        // The bibleId attribute is added only when the collection has a YouVersion Bible id.
        String bibleIdAttr = bc.hasYouVersionBibleId() ? " bibleId=\"" + bc.getYouVersionBibleId() + "\"" : "";
        addLine(indent, "<books id=\"" + encodeForXml(bc.getId()) + "\"" + bibleIdAttr + ">");
        // Names, abbreviations and descriptions are written one element per language, and
        // writeLangElements skips blank translations.
        writeLangElements(indent + 1, "book-collection-name", bc.getName());
        writeLangElements(indent + 1, "book-collection-abbrev", bc.getAbbrev());
        writeLangElements(indent + 1, "book-collection-description", bc.getDescription());
        // A canon whose name is blank writes nothing.
        if (bc.hasCanon() && StringUtils.isNotBlank(bc.getCanon().getName())) {
            addLine(indent + 1, "<canon-name>" + encodeForXml(bc.getCanon().getName()) + "</canon-name>");
        }
        if (StringUtils.isNotBlank(bc.getBookshelfId())) {
            addLine(indent + 1, "<bookshelf id=\"" + encodeForXml(bc.getBookshelfId()) + "\"/>");
        }
        if (bc.hasFcbhLanguage()) {
            // Null country and language codes are written as empty attributes so the element
            // always has all three.
            addLine(indent + 1, "<fcbh-audio country=\"" + encodeForXml(StringUtils.nullToEmpty(bc.getFcbhCountryCode())) +
                    "\" language-id=\"" + encodeForXml(bc.getFcbhLanguageId()) + "\" language-code=\"" +
                    encodeForXml(StringUtils.nullToEmpty(bc.getFcbhLanguageCode())) + "\"/>");
        }
        writeWritingSystem(indent + 1, bc.getWritingSystem(), true);
        // Styles are written only when the collection does not use the defaults.
        if (!bc.getStylesInfo().isUseDefaults()) {
            writeStylesInfo(indent + 1, bc.getStylesInfo());
        }
        writeFeatures(indent + 1, bc.getFeatures(), "bc");
        writeFooter(indent + 1, bc.getFooter());
        writeFontChoice(indent + 1, bc.getFontChoice());
        writeEpubSettings(indent + 1, bc.getEpubSettings());
        writeChanges(indent + 1, bc.getChanges(), "bc");
        writeMetadata(indent + 1, bc.getMetadata());
        // Each resource collection setting records whether that collection is available and
        // whether it is displayed for this book collection.
        for (ResourceCollectionConfig collectionConfig : bc.getResourceConfig().getCollectionConfigList()) {
            addLine(indent + 1, "<resource-collection-config id=\"" + encodeForXml(collectionConfig.getId()) +
                    "\" available=\"" + collectionConfig.isAvailable() + "\" display=\"" + collectionConfig.isDisplayed() + "\"/>");
        }
        // Books are written after all the collection-level settings, each through writeBook.
        for (Book book : bc.getBooks()) {
            writeBook(indent + 1, bc, book);
        }
        addLine(indent, "</books>");
    }

    private void writeBook(int indent, BookCollection bc, Book book) {
        // The type attribute is always present; format appears only for HTML content.
        String typeAttr = " type=\"" + book.getBookType().getText() + "\"";
        String formatAttr = (book.getContentFormat() == BookContentFormat.HTML) ? " format=\"html\"" : "";
        String groupAttr = book.hasGroup() ? " group=\"" + encodeForXml(book.getGroup()) + "\"" : "";
        String subGroupAttr = StringUtils.isNotBlank(book.getSubGroup()) ?
                " subgroup=\"" + encodeForXml(book.getSubGroup()) + "\"" : "";
        // A source type is written only when set explicitly and not NONE, as the enum constant's
        // name in lower case.
        String sourceTypeAttr = book.hasExplicitBookSourceType() && book.getBookSourceType() != BookSourceType.NONE ?
                " source-type=\"" + book.getBookSourceType().name().toLowerCase() + "\"" : "";
        // The bloom-id attribute can appear only together with bloom="true".
        String bloomAttr = book.isBloomBook() ? " bloom=\"true\"" +
                (book.hasBloomId() ? " bloom-id=\"" + encodeForXml(book.getBloomId()) + "\"" : "") : "";
        addLine(indent, "<book id=\"" + encodeForXml(book.getBookId()) + "\"" + typeAttr + formatAttr +
                groupAttr + subGroupAttr + sourceTypeAttr + bloomAttr + ">");
        if (book.hasName()) {
            addLine(indent + 1, "<name>" + encodeForXml(book.getName()) + "</name>");
        }
        if (book.hasAbbrevName()) {
            addLine(indent + 1, "<abbrev>" + encodeForXml(book.getAbbrevName()) + "</abbrev>");
        }
        if (book.hasAdditionalNames()) {
            addLine(indent + 1, "<additional-names>");
            for (String name : book.getAdditionalNames()) {
                addLine(indent + 2, "<name>" + encodeForXml(name) + "</name>");
            }
            addLine(indent + 1, "</additional-names>");
        }
        // The name for the current filename mode is preferred and the plain filename is the
        // fallback when it is blank.
        String filename = book.getFilename(isObfuscated());
        if (StringUtils.isBlank(filename)) {
            filename = book.getFilename();
        }
        if (StringUtils.isNotBlank(filename)) {
            addLine(indent + 1, "<filename>" + encodeForXml(filename) + "</filename>");
        }
        // The source path goes only into output for the app builder.
        if (isForAppBuilder() && StringUtils.isNotBlank(book.getSourcePath())) {
            addLine(indent + 1, "<source>" + encodeForXml(book.getSourcePath()) + "</source>");
        }
        // For a loaded book the counts come from its content: 50 chapters of which 2 are empty,
        // plus an introduction, give c="48" i="1"; otherwise the stored counts are used, and a
        // negative count leaves out the element.
        int chapterCount = book.isLoaded() ? book.getNonEmptyChapterCount() : book.getChapterCount();
        int introCount = book.isLoaded() ? (book.hasIntroduction() ? 1 : 0) : book.getIntroCount();
        if (chapterCount >= 0 && introCount >= 0) {
            addLine(indent + 1, "<count c=\"" + chapterCount + "\" i=\"" + introCount + "\"/>");
        }
        if (book.isLoaded()) {
            // Chapter numbers are known only from loaded content, so unloaded books never write
            // them.
            String chapterNumbers = book.getChapterNumbersAsString();
            if (StringUtils.isNotBlank(chapterNumbers)) {
                addLine(indent + 1, "<chapter-numbers value=\"" + chapterNumbers + "\"/>");
            }
        }
        if (book.isAudioOnly() && StringUtils.isNotBlank(book.getAudioOnlyChapters())) {
            addLine(indent + 1, "<audio-chapters value=\"" + book.getAudioOnlyChapters() + "\"/>");
        }
        // Reference 1 is written as from and reference 2 as to, the direction from this
        // versification to the original one.
        if (book.hasVersification() && book.getVersification().hasMappings()) {
            for (VersificationMapping mapping : book.getVersification().getMappings()) {
                addLine(indent + 1, "<verse-mapping from=\"" + mapping.getReference1().getUsfmReferenceString() +
                        "\" to=\"" + mapping.getReference2().getUsfmReferenceString() + "\"/>");
            }
        }
        if (book.hasEpubSettings()) {
            writeEpubSettings(indent + 1, book.getEpubSettings());
        }
        if (book.hasPortions()) {
            addLine(indent + 1, "<portions value=\"" + encodeForXml(book.getPortions()) + "\"/>");
        }
        if (!book.getStylesInfo().isUseDefaults()) {
            writeStylesInfo(indent + 1, book.getStylesInfo());
        }
        writeFeatures(indent + 1, book.getFeatures(), "book");
        writeFooter(indent + 1, book.getFooter());
        writeFontChoice(indent + 1, book.getFontChoice());
        if (book.hasAudioOnlyImage()) {
            addLine(indent + 1, "<audio-image-filename>" + encodeForXml(book.getAudioOnlyImageFilename()) +
                    "</audio-image-filename>");
        }
        // Each song index file uses the name for the current filename mode if there is one, else
        // the plain name.
        writeObfuscatedFilename(indent + 1, "song-index-by-number-filename",
                book.getSongIndexByNumberFilename(isObfuscated()), book.getSongIndexByNumberFilename());
        writeObfuscatedFilename(indent + 1, "song-index-by-title-filename",
                book.getSongIndexByTitleFilename(isObfuscated()), book.getSongIndexByTitleFilename());
        for (FileInfo file : book.getAssociatedHtmlFiles()) {
            // The obf and index attributes are each added only when the file has that value.
            String obfAttr = file.hasObfFilename() ? " obf=\"" + encodeForXml(file.getObfFilename()) + "\"" : "";
            String indexAttr = file.hasIndex() ? " index=\"" + encodeForXml(file.getIndex()) + "\"" : "";
            addLine(indent + 1, "<file name=\"" + encodeForXml(file.getFilename()) + "\"" + obfAttr + indexAttr + "/>");
        }
        writeImageCollection(indent + 1, book.getImages());
        writeChanges(indent + 1, book.getChanges(), "book");
        writeMetadata(indent + 1, book.getMetadata());
        // Only in the for-app form does a details filename replace the inline pages and audio;
        // otherwise they are always written here.
        if (isForApp() && book.hasBookDetailsConfigFilename()) {
            addLine(indent + 1, "<book-details-filename>" + encodeForXml(book.getBookDetailsConfigFilename()) +
                    "</book-details-filename>");
        } else {
            writeBookDetails(indent + 1, book);
        }
        writeBookTabs(indent + 1, bc, book);
        addLine(indent, "</book>");
    }

    /**
     * Written last in the book, since from each book-tab element on the reader fills the tab.
     */
    private void writeBookTabs(int indent, BookCollection bc, Book book) {
        // Tabs are looked up on the collection by book id, and a missing or empty list writes
        // nothing.
        BookTabs bookTabs = bc.getBookTabs(book.getBookId());
        if (bookTabs == null || bookTabs.isEmpty()) {
            return;
        }
        // The main-type attribute records the tab type of the book's own text when it has one.
        String mainTypeAttr = book.hasTabTypeId() ? " main-type=\"" + encodeForXml(book.getTabTypeId()) + "\"" : "";
        addLine(indent, "<book-tabs" + mainTypeAttr + ">");
        for (Book tab : bookTabs) {
            // Format and source type follow the same rules as for the book itself.
            String formatAttr = (tab.getContentFormat() == BookContentFormat.HTML) ? " format=\"html\"" : "";
            String sourceTypeAttr = tab.hasExplicitBookSourceType() && tab.getBookSourceType() != BookSourceType.NONE ?
                    " source-type=\"" + tab.getBookSourceType().name().toLowerCase() + "\"" : "";
            addLine(indent + 1, "<book-tab type=\"" + encodeForXml(tab.getTabTypeId()) + "\"" + formatAttr +
                    sourceTypeAttr + ">");
            // The same filename fallback as for the book applies to each tab.
            String filename = tab.getFilename(isObfuscated());
            if (StringUtils.isBlank(filename)) {
                filename = tab.getFilename();
            }
            if (StringUtils.isNotBlank(filename)) {
                addLine(indent + 2, "<filename>" + encodeForXml(filename) + "</filename>");
            }
            if (isForAppBuilder() && StringUtils.isNotBlank(tab.getSourcePath())) {
                addLine(indent + 2, "<source>" + encodeForXml(tab.getSourcePath()) + "</source>");
            }
            // A tab's pages and audio are always written inline, never in a separate details file.
            writeBookDetails(indent + 2, tab);
            addLine(indent + 1, "</book-tab>");
        }
        addLine(indent, "</book-tabs>");
    }

    /**
     * Pages (published chapter character, chapter image and image motion) and chapter audio.
     */
    private void writeBookDetails(int indent, Book book) {
        // Story-book audio mode is written only for story books whose mode is set and not NONE.
        if (book.isStoryBook() && book.getStoryBookAudioMode() != null &&
                book.getStoryBookAudioMode() != StoryBookAudioMode.NONE) {
            addLine(indent, "<audio-story-book mode=\"" + book.getStoryBookAudioMode().getText() + "\"/>");
        }
        for (ChapterConfig cfg : book.getChapterConfigs()) {
            // The char attribute is added only when a published character is set.
            String charAttr = StringUtils.isNotBlank(cfg.getPublishedCharacter()) ?
                    " char=\"" + encodeForXml(cfg.getPublishedCharacter()) + "\"" : "";
            addLine(indent, "<page num=\"" + cfg.getChapterNum() + "\"" + charAttr + ">");
            if (StringUtils.isNotBlank(cfg.getImageFilename())) {
                addLine(indent + 1, "<image-filename>" + encodeForXml(cfg.getImageFilename()) + "</image-filename>");
            }
            // Image motion needs both a start and an end rectangle; with either missing it is left
            // out.
            if (cfg.getImageMotion() != null && cfg.getImageMotion().hasStartRect() &&
                    cfg.getImageMotion().hasEndRect()) {
                addLine(indent + 1, "<image-motion start=\"" + cfg.getImageMotion().getStartRect().getAsString() +
                        "\" end=\"" + cfg.getImageMotion().getEndRect().getAsString() + "\"/>");
            }
            addLine(indent, "</page>");
        }
        // Each chapter's audio is written through writeAudio at the same indent as the pages.
        for (AudioInfo audio : book.getAudioInfoList()) {
            writeAudio(indent, audio);
        }
        if (book.hasAudioSection()) {
            addLine(indent, "<audio-sections>");
            for (AudioSection section : book.getAudioSections()) {
                // Sections without a reference are skipped, so the wrapper can be written with no
                // children.
                if (section.hasReference()) {
                    addLine(indent + 1, "<audio-section>");
                    AudioFileInfo afi = section.getAudioFile();
                    String srcAttr = afi.hasAudioSourceId() ? " src=\"" + afi.getAudioSourceId() + "\"" : "";
                    // The len attribute is added only for a positive duration, and src only when
                    // an audio source id is set.
                    String lenAttr = afi.getDuration() > 0 ? " len=\"" + afi.getDuration() + "\"" : "";
                    addLine(indent + 2, "<filename ref=\"" + encodeForXml(section.getReference().getUsfmReferenceString()) +
                            "\"" + srcAttr + lenAttr + ">" + encodeForXml(StringUtils.nullToEmpty(afi.getFilename())) + "</filename>");
                    if (section.hasImageFilename()) {
                        addLine(indent + 2, "<image-filename>" + encodeForXml(section.getImageFilename()) + "</image-filename>");
                    }
                    addLine(indent + 1, "</audio-section>");
                }
            }
            addLine(indent, "</audio-sections>");
        }
        if (book.hasAudioClips()) {
            writeAudioClips(indent, book.getAudioClips());
        }
    }

    private void writeObfuscatedFilename(int indent, String tag, String obfuscatedFilename, String filename) {
        // The first name wins when non-blank; with both blank no element is written.
        String name = StringUtils.isNotBlank(obfuscatedFilename) ? obfuscatedFilename : filename;
        if (StringUtils.isNotBlank(name)) {
            addLine(indent, "<" + tag + ">" + encodeForXml(name) + closeTag(tag));
        }
    }

    private void writeFontChoice(int indent, FontChoice fontChoice) {
        // A font choice without a type writes nothing, even if it has families.
        if (fontChoice != null && fontChoice.getType() != null) {
            addLine(indent, "<font-choice type=\"" + fontChoice.getType().getText() + "\">");
            for (String family : fontChoice.getFontFamilies()) {
                addLine(indent + 1, "<font-choice-family>" + encodeForXml(family) + "</font-choice-family>");
            }
            addLine(indent, "</font-choice>");
        }
    }

    private void writeEpubSettings(int indent, EpubSettings epub) {
        // Only the cover image filename is written, and the epub element is left out when it is
        // blank.
        if (epub != null && StringUtils.isNotBlank(epub.getCoverImageFilename())) {
            addLine(indent, "<epub>");
            addLine(indent + 1, "<cover-filename>" + encodeForXml(epub.getCoverImageFilename()) + "</cover-filename>");
            addLine(indent, "</epub>");
        }
    }

    /**
     * The app key is written encrypted when an encrypted form has been made, else as it is.
     */
    private void writeYouVersion() {
        YouVersionConfig youVersion = getLibrary().getYouVersionConfig();
        // When both forms of the key exist, only the encrypted one is written, marked
        // encrypted="true".
        boolean hasEncryptedKey = StringUtils.isNotBlank(youVersion.getAppKeyEncrypted());
        // The section is skipped when there is no key in either form and no features.
        if (!youVersion.hasAppKey() && !hasEncryptedKey && youVersion.getFeatures().isEmpty()) {
            return;
        }
        addBlankLine();
        addLine(1, "<youversion>");
        if (hasEncryptedKey) {
            addLine(2, "<app-key encrypted=\"true\">" + encodeForXml(youVersion.getAppKeyEncrypted()) + "</app-key>");
        } else if (youVersion.hasAppKey()) {
            addLine(2, "<app-key>" + encodeForXml(youVersion.getAppKey()) + "</app-key>");
        }
        writeFeatures(2, youVersion.getFeatures(), "youversion");
        addLine(1, "</youversion>");
    }

    private void writeTabTypes() {
        for (TabType tabType : getConfig().getTabTypes()) {
            // Style and layout attributes are each optional; the name translations and images
            // follow inside the element.
            String styleAttr = tabType.getStyle() != null ? " style=\"" + tabType.getStyle().getText() + "\"" : "";
            String layoutAttr = tabType.getLayout() != null ? " layout=\"" + tabType.getLayout().getText() + "\"" : "";
            addLine(1, "<tab-type id=\"" + encodeForXml(tabType.getId()) + "\"" + styleAttr + layoutAttr + ">");
            writeTranslations(2, tabType.getName());
            writeImageCollection(2, tabType.getImages());
            addLine(1, "</tab-type>");
        }
    }

    private void writeRadioStations() {
        for (RadioStation station : getLibrary().getRadioStations()) {
            addLine(1, "<radio-station id=\"" + encodeForXml(station.getId()) + "\">");
            if (station.hasName()) {
                addLine(2, "<name>" + encodeForXml(station.getName()) + "</name>");
            }
            if (station.hasStreamUrl()) {
                addLine(2, "<stream-url>" + encodeForXml(station.getStreamUrl()) + "</stream-url>");
            }
            // The station image uses the name for the current filename mode if there is one, else
            // the plain name.
            writeObfuscatedFilename(2, "image-filename", station.getImageFilename(isObfuscated()),
                    station.getImageFilename());
            addLine(1, "</radio-station>");
        }
    }

    private void writeResourceCollections() {
        ResourceCollections collections = getLibrary().getResourceCollections();
        if (collections.isEmpty()) {
            return;
        }
        addBlankLine();
        // The collections' shared features are written once at indent 1, as siblings before the
        // resource-collection elements.
        writeFeatures(1, collections.getFeatures(), "resources");
        for (ResourceCollection collection : collections) {
            // Language and code attributes are each added only when the collection has that value.
            String langAttr = collection.hasLanguage() ? " lang=\"" + encodeForXml(collection.getLanguage()) + "\"" : "";
            String codeAttr = collection.hasCollectionCode() ?
                    " code=\"" + encodeForXml(collection.getCollectionCode()) + "\"" : "";
            addLine(1, "<resource-collection id=\"" + encodeForXml(collection.getId()) + "\"" + langAttr + codeAttr + ">");
            if (collection.hasTitle()) {
                addLine(2, "<title>" + encodeForXml(collection.getTitle()) + "</title>");
            }
            if (collection.hasFilename()) {
                addLine(2, "<filename>" + encodeForXml(collection.getFilename()) + "</filename>");
            }
            writeFeatures(2, collection.getFeatures(), "resource");
            addLine(1, "</resource-collection>");
        }
    }

    private void writeAudio(int indent, AudioInfo audio) {
        String backgroundAttr = audio.getBackgroundAudioMode() != null ?
                " background=\"" + audio.getBackgroundAudioMode().getText() + "\"" : "";
        // An explicit duration is written only when the duration is not automatic.
        String durationAttr = !audio.isDurationAuto() ? " duration=\"" + audio.getDurationSeconds() + "\"" : "";
        addLine(indent, "<audio chapter=\"" + audio.getChapterNumber() + "\"" + backgroundAttr + durationAttr + ">");
        // A list of audio files takes precedence; the single audio file is written only when there
        // is no list.
        if (audio.hasAudioFiles()) {
            for (AudioFileInfo afi : audio.getAudioFiles()) {
                writeAudioFileInfo(indent + 1, afi, "filename");
            }
        } else if (audio.hasAudioFile()) {
            writeAudioFileInfo(indent + 1, audio.getAudioFile(), "filename");
        }
        if (audio.hasBackgroundAudioFilename()) {
            writeAudioFileInfo(indent + 1, audio.getBackgroundAudioFile(), "background-filename");
        }
        if (audio.hasTimingFilename()) {
            // The timing filename for the current filename mode is preferred, with the plain name
            // as fallback.
            String timingFilename = audio.getTimingFilename(isObfuscated());
            if (StringUtils.isBlank(timingFilename)) {
                timingFilename = audio.getTimingFilename();
            }
            addLine(indent + 1, "<timing-filename>" + encodeForXml(timingFilename) + "</timing-filename>");
        }
        if (audio.hasImageFilename()) {
            addLine(indent + 1, "<image-filename>" + encodeForXml(audio.getImageFilename()) + "</image-filename>");
        }
        addLine(indent, "</audio>");
    }

    private void writeStylesInfo(int indent, StylesInfo info) {
        addLine(indent, "<styles-info>");
        if (StringUtils.isNotBlank(info.getTextFontFamily())) {
            addLine(indent + 1, "<text-font family=\"" + encodeForXml(info.getTextFontFamily()) + "\"/>");
        }
        // Text size and line height are written only when positive, so zero means unset.
        if (info.getDefaultTextSize() > 0) {
            addLine(indent + 1, "<text-size value=\"" + info.getDefaultTextSize() + "\"/>");
        }
        if (info.getDefaultLineHeight() > 0) {
            addLine(indent + 1, "<line-height value=\"" + info.getDefaultLineHeight() + "\"/>");
        }
        if (info.getTextDirection() != null) {
            addLine(indent + 1, "<text-direction value=\"" + info.getTextDirection().getText() + "\"/>");
        }
        if (info.getNumeralSystem() != null) {
            addLine(indent + 1, "<numeral-system value=\"" + info.getNumeralSystem().getText() + "\"/>");
        }
        if (info.getVerseNumberStyle() != null) {
            addLine(indent + 1, "<verse-number-style value=\"" + info.getVerseNumberStyle().getText() + "\"/>");
        }
        if (info.hasLanguageCode()) {
            addLine(indent + 1, "<language-code value=\"" + encodeForXml(info.getLanguageCode()) + "\"/>");
        }
        if (info.hasKeyboardId()) {
            addLine(indent + 1, "<keyboard-id value=\"" + encodeForXml(info.getKeyboardId()) + "\"/>");
        }
        addLine(indent, "</styles-info>");
        // Styles follow the closing styles-info tag at the same indent, as a sibling element.
        writeStyles(indent, info.getStyles());
    }

    private void writeFooter(int indent, Translations footer) {
        for (Translation translation : footer) {
            // The default translation has no lang attribute; others carry their language code
            // unencoded.
            String langAttr = translation.isDefault() ? "" : " lang=\"" + translation.getLanguage() + "\"";
            addLine(indent, "<footer" + langAttr + ">" +
                    encodeForXml(translation.getText().replace("\n", "\\n")) + "</footer>");
        }
    }

    private void writeLangElements(int indent, String tag, Translations translations) {
        for (Translation translation : translations) {
            // Blank translations are skipped here, unlike writeFooter, which writes every
            // translation.
            if (StringUtils.isNotBlank(translation.getText())) {
                String langAttr = translation.isDefault() ? "" : " lang=\"" + translation.getLanguage() + "\"";
                addLine(indent, "<" + tag + langAttr + ">" + encodeForXml(translation.getText()) + closeTag(tag));
            }
        }
    }

    private void writePlans() {
        // No plans means no plans element and no blank line.
        if (getLibrary().getPlans().isEmpty()) {
            return;
        }
        addBlankLine();
        addLine(1, "<plans>");
        writeFeatures(2, getLibrary().getPlans().getFeatures(), "plans");
        for (Plan plan : getLibrary().getPlans()) {
            addLine(2, "<plan id=\"" + encodeForXml(plan.getId()) + "\" days=\"" + plan.getDayCount() + "\">");
            // The title element is written even when the plan has no title translations.
            addLine(3, "<title>");
            writeTranslations(4, plan.getTitle());
            addLine(3, "</title>");
            // The plan filename for the current filename mode is preferred, falling back to the
            // plain name, and is left out when both are blank.
            String planFilename = plan.getPlanFilename(isObfuscated());
            if (StringUtils.isBlank(planFilename)) {
                planFilename = plan.getPlanFilename();
            }
            if (StringUtils.isNotBlank(planFilename)) {
                addLine(3, "<filename>" + encodeForXml(planFilename) + "</filename>");
            }
            addLine(2, "</plan>");
        }
        addLine(1, "</plans>");
    }
}
