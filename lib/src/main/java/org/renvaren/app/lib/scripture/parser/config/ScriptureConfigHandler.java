/*
 * Builds an AppLibrary's configuration from a SAX parse of config XML: books, book collections,
 * audio, layouts, styles, plans, radio stations, resource collections and the assistant with its
 * AI providers. onStartElement and onEndElement dispatch on ScriptureConfigTag. Start handlers
 * select or create a target object and read its attributes; end handlers store the element text
 * into that target and clear the pointer. The mCurrent fields are the shared context that nested
 * elements resolve against, so element nesting and document order decide where each value lands.
 * setLibrary must be called before parsing. endDocument then migrates legacy features, styles,
 * fonts and translations, and resolves deferred layout items.
 */
package org.renvaren.app.lib.scripture.parser.config;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.renvaren.app.lib.common.AppBuilderProgram;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.AudioSources;
import org.renvaren.app.lib.common.config.Changes;
import org.renvaren.app.lib.common.config.Feature;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.FileInfo;
import org.renvaren.app.lib.common.config.IconTextLayout;
import org.renvaren.app.lib.common.config.Image;
import org.renvaren.app.lib.common.config.ImageMotion;
import org.renvaren.app.lib.common.config.Images;
import org.renvaren.app.lib.common.config.Metadata;
import org.renvaren.app.lib.common.config.MetadataItem;
import org.renvaren.app.lib.common.config.TextDirection;
import org.renvaren.app.lib.common.config.TranslationMappings;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.font.Font;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.StyleType;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.parser.ConfigHandler;
import org.renvaren.app.lib.common.utils.NumeralSystem;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.common.writingsystem.WritingSystemType;
import org.renvaren.app.lib.scripture.assistant.Assistant;
import org.renvaren.app.lib.scripture.assistant.AssistantTask;
import org.renvaren.app.lib.scripture.assistant.AssistantTaskContext;
import org.renvaren.app.lib.scripture.assistant.AssistantTasks;
import org.renvaren.app.lib.scripture.audio.AudioSection;
import org.renvaren.app.lib.scripture.audio.RadioStation;
import org.renvaren.app.lib.scripture.config.ChapterConfig;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.DefaultFeatures;
import org.renvaren.app.lib.scripture.config.FontChoice;
import org.renvaren.app.lib.scripture.config.FontChoiceType;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.config.LayoutItem;
import org.renvaren.app.lib.scripture.config.LayoutItemType;
import org.renvaren.app.lib.scripture.config.StylesInfo;
import org.renvaren.app.lib.scripture.config.TabStyle;
import org.renvaren.app.lib.scripture.config.TabType;
import org.renvaren.app.lib.scripture.config.VerseNumberStyle;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.BackgroundAudioMode;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCodes;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.BookContentFormat;
import org.renvaren.app.lib.scripture.library.BookSourceType;
import org.renvaren.app.lib.scripture.library.BookTabs;
import org.renvaren.app.lib.scripture.library.BookType;
import org.renvaren.app.lib.scripture.library.Canon;
import org.renvaren.app.lib.scripture.library.EpubSettings;
import org.renvaren.app.lib.scripture.library.StoryBookAudioMode;
import org.renvaren.app.lib.scripture.parser.sfm.Marker;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.renvaren.app.lib.scripture.parser.sfm.SfmMarkerType;
import org.renvaren.app.lib.scripture.plans.Plan;
import org.renvaren.app.lib.scripture.resources.ResourceCollection;
import org.renvaren.app.lib.scripture.resources.ResourceCollectionConfig;
import org.renvaren.app.lib.scripture.writer.LayoutMode;
import org.xml.sax.Attributes;

public class ScriptureConfigHandler extends ConfigHandler {

	/**
	 * Library being filled; mConfig below is taken from it in setLibrary, and most handlers
	 * dereference both without checks.
	 */
	private AppLibrary mLibrary;
	private Config mConfig;
	/**
	 * Program recorded via setBuilderProgram before parsing; setProgram compares it with the
	 * program named in the document to detect an upgrade.
	 */
	private AppBuilderProgram mBuilderProgram;
	/**
	 * Book whose element is open. Inside a book-tab element it is replaced by the tab object, so
	 * nested elements apply to the tab; it is cleared when the book element ends.
	 */
	private Book mCurrentBook = null;
	/**
	 * Collection whose books element is open; cleared at the end of that element, so elements
	 * outside any books element see null here.
	 */
	private BookCollection mCurrentBookCollection = null;
	/**
	 * Chapter audio being read; handleAudioStartElement sets at most one of this and
	 * mCurrentAudioClip and clears the other.
	 */
	private AudioInfo mCurrentAudio = null;
	private AudioFileInfo mCurrentAudioClip = null;
	/**
	 * EPUB settings of the enclosing book or collection, receiving the cover filename; it is not
	 * cleared when the epub element ends.
	 */
	private EpubSettings mCurrentEpub = null;
	/**
	 * Layout opened by a layout element whose mode maps to a configured layout; null for an
	 * unknown mode.
	 */
	private LayoutConfig mCurrentLayout = null;
	/**
	 * Styles info receiving text direction, fonts, sizes and numbering; it follows the books, book
	 * and styles-info elements.
	 */
	private StylesInfo mCurrentStylesInfo = null;
	/**
	 * Layout items that name their collection by abbreviation or name rather than id; endDocument
	 * swaps in the real id once all collections are known.
	 */
	private final List<LayoutItem> mLayoutItemsToProcess;
	/**
	 * Chapter from the latest page element with a positive num; stays -1 until then, and audio
	 * without a chapter attribute is skipped while it is negative.
	 */
	private int mCurrentChapterNumber = -1;
	/**
	 * Language attribute of the open collection name, abbrev, description or footer; a blank value
	 * falls back to Translations.DEFAULT for the first three.
	 */
	private String mCurrentLang = null;

	private Plan mCurrentPlan = null;
	private RadioStation mCurrentRadioStation = null;
	/**
	 * Footer text with inline a, b, i and u tags rebuilt as HTML markup; reset at each
	 * non-assistant footer start.
	 */
	private String mTextValue = null;
	/**
	 * Attributes captured by startFilename and consumed when the filename or background-filename
	 * element ends.
	 */
	private String mFileId = null;
	private String mFileSourceId = null;
	/**
	 * Set only when chapter audio is added; endDocument uses it to drop a lone NONE audio source.
	 */
	private boolean mHasAudioFiles = false;
	/**
	 * Volume for the file being read; reset to 100 when the volume attribute is missing or not a
	 * positive integer.
	 */
	private int mFileVolume = 100;
	private int mFileLength = 0;
	private long mFileSize = 0;
	private String mObfFilename = null;
	/**
	 * Reference attribute of a filename element; an audio section is created only when it is not
	 * blank.
	 */
	private String mFileReference = null;
	/**
	 * Audio section created by the last section filename, so a following image filename can attach
	 * to it; cleared at the end of audio-section.
	 */
	private AudioSection mCurrentAudioSection = null;
	/**
	 * Tab type being defined; while set, getCurrentImages returns its images.
	 */
	private TabType mCurrentTabType = null;
	
	private Assistant mCurrentAssistant = null;
	private AssistantTasks mCurrentAssistantTasks = null;
	private AssistantTask mCurrentAssistantTask = null;
	private AIProvider mCurrentAIProvider = null;
	private ResourceCollection mCurrentResourceCollection;
	/**
	 * Records whether any text-direction element gave a value; when none did,
	 * processLegacyFeatures derives the direction from the body style.
	 */
	private boolean mTextDirectionFound = false;
	/**
	 * Root element of the document; a book-details root makes endDocument skip the legacy feature
	 * migration.
	 */
	private ScriptureConfigTag mFirstTag = null;
	/**
	 * Read from the app-key start tag, used when its text arrives, then reset so the next key
	 * starts unencrypted.
	 */
	private boolean mCurrentAppKeyIsEncrypted = false;
	/**
	 * Set when any book is flagged with the bloom attribute; endDocument then turns off book
	 * swiping outside the app builders.
	 */
	private boolean mHasBloomBook = false;
	

	/**
	 * Only the deferred layout list is created here; the library and config arrive through
	 * setLibrary.
	 */
	public ScriptureConfigHandler() {
		mLayoutItemsToProcess = new ArrayList<LayoutItem>();
	}
	
	/**
	 * Unknown tags reach the default branch and do nothing. The first tag seen is kept as the
	 * document root.
	 */
	@Override
	protected void onStartElement(String tag, Attributes attributes) {
		super.onStartElement(tag, attributes);
		ScriptureConfigTag configTag = ScriptureConfigTag.fromString(tag);
		if (mFirstTag == null) {
			mFirstTag = configTag;
		}
		switch (configTag) {
		case BOOKS:
			handleBooksStartElement(attributes);
			break;
		// Inline link inside footer text: text gathered so far goes before the opening tag; the
		// link text and closing tag are appended when the element ends.
		case A:
			String href = attributes.getValue("href");
			mTextValue += getElementValue() + "<a href=\"" + href + "\">";
			break;
		// The assistant becomes the target of footer, heading, tasks and role elements until its
		// end tag; enabled changes only when the attribute is present, with true as the fallback
		// for an unreadable value.
		case ASSISTANT:
			mCurrentAssistant = getLibrary().getAssistant();
			String enabledAttr = attributes.getValue("enabled");
			if (StringUtils.isNotBlank(enabledAttr)) {
				mCurrentAssistant.setEnabled(StringUtils.getBooleanFromString(enabledAttr, true));
			}
			break;
		case APP_KEY:
			String encryptedAttr = attributes.getValue("encrypted");
			// A missing encrypted attribute yields false, so the key text is stored as a plain app
			// key.
			mCurrentAppKeyIsEncrypted = StringUtils.getBooleanFromString(encryptedAttr, false);
			break;
		case AUDIO:
			handleAudioStartElement(attributes);
			break;
		case AUDIO_CHAPTERS:
			{
				// Requires an open book element; the chapter list string is passed through
				// unparsed.
				String attr = attributes.getValue("value");
				if (attr != null)
					mCurrentBook.setAudioOnlyChapters(attr);
			}
			break;
		case AUDIO_STORY_BOOK:
			if (mCurrentBook != null) {
				String mode = attributes.getValue("mode");
				if (mode != null)
					mCurrentBook.setStoryBookAudioMode(StoryBookAudioMode.fromString(mode));
			}
			break;
		case B:
			mTextValue += getElementValue() + "<b>";
			break;
		case BACKGROUND_FILENAME:
			// Background audio uses the same attribute capture as filenames; the values are
			// written to the chapter audio's background file when this element ends.
			startFilename(attributes);
			break;
		case BASE_URL:
			// Only meaningful inside a provider element; a blank base URL keeps the provider's
			// current one.
			if (mCurrentAIProvider != null) {
				String baseUrl = attributes.getValue("value");
				if (StringUtils.isNotBlank(baseUrl)) {
					mCurrentAIProvider.setCustomBaseUrl(baseUrl);
				}
			}
			break;
		case BOOK:
			handleBookStartElement(attributes);
			break;
		case BOOK_COLLECTION_NAME:
		case BOOK_COLLECTION_ABBREV:
		case BOOK_COLLECTION_DESCRIPTION:
			// Kept until the element ends, where the text is stored under this language.
			mCurrentLang = attributes.getValue("lang");
			break;
		case BOOK_CONTEXT:
			{
				String contextType = attributes.getValue("type");
				String valueList = attributes.getValue("value");
				// The type attribute picks which list of the open task receives the value; unknown
				// types and contexts outside a task are ignored.
				if (contextType != null && mCurrentAssistantTask != null) {
					if (contextType.equals("include-groups")) {
						mCurrentAssistantTask.setIncludeBookGroups(valueList);
					} else if (contextType.equals("include-books")) {
						mCurrentAssistantTask.setIncludeBooks(valueList);
					} else if (contextType.equals("exclude-books")) {
						mCurrentAssistantTask.setExcludeBooks(valueList);
					} else if (contextType.equals("include-book-collections")) {
						// Collection ids are resolved to objects right away, so only collections
						// declared earlier in the document are found.
						addAssistantTaskIncludedBookCollections(valueList);
					}
				}
			}
			break;
		case BOOK_TAB:
			{
				// The book id is read before mCurrentBook is replaced by the new tab, since the
				// tab list is keyed by the parent book's id.
				String bookId = mCurrentBook.getBookId();
				String tabType = attributes.getValue("type");
				BookTabs bookTabs = mCurrentBookCollection.getOrAddBookTabs(bookId);
				mCurrentBook = bookTabs.add(tabType);
				String format = attributes.getValue("format");
				if (format != null) {
					// Any format other than "html", ignoring case, is treated as SFM.
					BookContentFormat bcf = format.equalsIgnoreCase("html") ? BookContentFormat.HTML :
						BookContentFormat.SFM;
					mCurrentBook.setContentFormat(bcf);
				}
				String sourceType = attributes.getValue("source-type");
				if (StringUtils.isNotBlank(sourceType)) {
					mCurrentBook.setBookSourceType(BookSourceType.fromString(sourceType));
				}
			}
			break;
		case BOOK_TABS:
			{
				// A blank main-type keeps the book's existing tab type id.
				String mainTabType = attributes.getValue("main-type");
				if (StringUtils.isNotBlank(mainTabType)) {
					mCurrentBook.setTabTypeId(mainTabType);
				}
			}
			break;
		case FCBH_AUDIO:
			if (mCurrentBookCollection != null) {
				// The three values are copied as given and are null when absent.
				mCurrentBookCollection.setFcbhCountryCode(attributes.getValue("country"));
				mCurrentBookCollection.setFcbhLanguageId(attributes.getValue("language-id"));
				mCurrentBookCollection.setFcbhLanguageCode(attributes.getValue("language-code"));
			}
			break;
		case BOOKSHELF:
			if (mCurrentBookCollection != null) {
				String attr = attributes.getValue("id");
				if (attr != null) {
					mCurrentBookCollection.setBookshelfId(attr);
				}
			}
			break;
		case CHAPTER_NUMBERS:
			{
				String attr = attributes.getValue("value");
				if (StringUtils.isNotBlank(attr)) {
					mCurrentBook.setChapterNumbers(attr);
				}
			}
			break;
		case CONTEXT:
			if (mCurrentAssistantTask != null) {
				String attr = attributes.getValue("value");
				if (StringUtils.isNotBlank(attr)) {
					// Contexts are pipe-separated and appended to the task's existing list; for
					// example "a|b" adds two entries.
					List<String> contexts = StringUtils.split(attr, '|');
					for (String context : contexts) {
						mCurrentAssistantTask.getContexts().add(AssistantTaskContext.fromString(context));
					}
				}
			}
			break;
		case COUNT:
			{
				// Chapter count from c and intro count from i, each 0 when absent;
				// Integer.parseInt throws NumberFormatException for non-numeric text.
				String attr = attributes.getValue("c");
				if (attr != null) {
					int chapterCount = Integer.parseInt(attr);
					mCurrentBook.setChapterCount(chapterCount);
					// Only non-tab books add to the collection page count, so tab content is not
					// counted twice; c="50" with i="1" adds 51.
					if (!mCurrentBook.isBookTab())
						mCurrentBookCollection.incPageCount(chapterCount);
				} 
				else {
					mCurrentBook.setChapterCount(0);
				}
				attr = attributes.getValue("i");
				if (attr != null) {
					int introCount = Integer.parseInt(attr);
					mCurrentBook.setIntroCount(introCount);
					if (!mCurrentBook.isBookTab())
						mCurrentBookCollection.incPageCount(introCount);
				} 
				else {
					mCurrentBook.setIntroCount(0);
				}
				
			}
			break;
		case EPUB:
			// EPUB settings belong to the enclosing book if one is open, otherwise to the
			// collection; outside both the previous target stays.
			if (mCurrentBook != null) {
				mCurrentEpub = mCurrentBook.getEpubSettings();
			} else if (mCurrentBookCollection != null) {
				mCurrentEpub = mCurrentBookCollection.getEpubSettings();
			}
			break;
		case FILE:
			{
				String name = attributes.getValue("name");
				if (StringUtils.isNotBlank(name) && mCurrentBook != null) {
					// addIfNotAlready reuses the entry for a name already listed, so repeated file
					// elements update one entry.
					FileInfo fi = mCurrentBook.getAssociatedHtmlFiles().addIfNotAlready(name);
					String obf = attributes.getValue("obf");
					if (StringUtils.isNotBlank(obf)) {
						fi.setObfFilename(obf);
					}
					String index = attributes.getValue("index");
					if (StringUtils.isNotBlank(index)) {
						fi.setIndex(index);
					}
				}
			}
			break;
		case FONT_CHOICE:
			{
				String fontChoiceType = attributes.getValue("type");
				if (fontChoiceType != null) {
					// The book's font choice is used inside a book, otherwise the collection's.
					FontChoice fontChoice = (mCurrentBook != null) ? mCurrentBook.getFontChoice() :
						mCurrentBookCollection.getFontChoice();
					fontChoice.setType(FontChoiceType.fromString(fontChoiceType));
					// Families are cleared so the following font-choice-family elements replace
					// the list rather than extend it.
					fontChoice.getFontFamilies().clear();
				}
			}
			break;
		case FOOTER:
			// A footer inside the assistant is a translations block, chat or general by its type;
			// elsewhere it is book or collection footer text with a language defaulting to "".
			if (mCurrentAssistant != null) {
				String footerType = attributes.getValue("type");
				if ("chat".equals(footerType)) {
					mCurrentTranslations = mCurrentAssistant.getChatFooter();
				} else {
					mCurrentTranslations = mCurrentAssistant.getFooter();
				}
			} else {
				mCurrentLang = attributes.getValue("lang");
				if (mCurrentLang == null) {
					mCurrentLang = "";
				}
				mTextValue = "";
			}
			break;
		case HEADING:
			if (mCurrentAssistant != null) {
				mCurrentTranslations = mCurrentAssistant.getHeading();
			}
			break;
		case I:
			mTextValue += getElementValue() + "<i>";
			break;
		case IMAGE_MOTION:
			{
				String start = attributes.getValue("start");
				String end = attributes.getValue("end");
				if (start != null && end != null) {
					ImageMotion imgMotion = new ImageMotion(start, end);
					// Motion belongs to the chapter of the latest page element, creating that
					// chapter's config if needed.
					ChapterConfig cfg = mCurrentBook.getOrAddChapterConfig(mCurrentChapterNumber);
					cfg.setImageMotion(imgMotion);
				}
			}
			break;
		case KEYBOARD_ID:
			if (mCurrentStylesInfo != null) {
				String valueStr = attributes.getValue("value");
				if (StringUtils.isNotBlank(valueStr)) {
					// Each styles-info value also turns off use of defaults for that styles info.
					mCurrentStylesInfo.setKeyboardId(valueStr);
					mCurrentStylesInfo.setUseDefaults(false);
				}
			}
			break;
		case LANGUAGE_CODE:
			if (mCurrentStylesInfo != null) {
				String valueStr = attributes.getValue("value");
				if (StringUtils.isNotBlank(valueStr)) {
					mCurrentStylesInfo.setLanguageCode(valueStr);
					mCurrentStylesInfo.setUseDefaults(false);
				}
			}
			break;
		case LAYOUT:
			{
				String layout = attributes.getValue("mode");
				if (layout != null) {
					// Only layouts already in the layouts config can be opened; enabled is parsed
					// with Boolean.parseBoolean, so only "true" in any case enables.
					mCurrentLayout = mConfig.getLayoutsConfig().getLayoutConfig(LayoutMode.fromString(layout));
					if (mCurrentLayout != null) {
						String enabled = attributes.getValue("enabled");
						if (enabled != null) {
							mCurrentLayout.setEnabled(Boolean.parseBoolean(enabled));
						}
					}
				}
			}
			break;
		case LAYOUTS:
			{
				String defaultLayout = attributes.getValue("default");
				if (defaultLayout != null) {
					mConfig.getLayoutsConfig().setDefaultLayoutMode(LayoutMode.fromString(defaultLayout));
				}
			}
			break;
		case LAYOUT_COLLECTION:
			// Adds a collection reference to mCurrentLayout; see
			// handleLayoutCollectionStartElement.
			handleLayoutCollectionStartElement(attributes);
			break;
		case LINE_HEIGHT:
			if (mCurrentStylesInfo != null) {
				String valueStr = attributes.getValue("value");
				if (StringUtils.isNotBlank(valueStr)) {
					int value = StringUtils.getIntFromString(valueStr);
					mCurrentStylesInfo.setDefaultLineHeight(value);
					mCurrentStylesInfo.setUseDefaults(false);
				}
			}
			break;
		case MARKER:			
			handleMarkerStartElement(attributes);
			break;
		case MODEL:
			if (mCurrentAIProvider != null) {
				String model = attributes.getValue("value");
				// The value is set even when the attribute is absent.
				mCurrentAIProvider.setModel(model);
			}
			break;
		case NAME:
			// Inside a task the name is a translations block; other name elements are handled when
			// they end.
			if (mCurrentAssistantTask != null) {
				mCurrentTranslations = mCurrentAssistantTask.getName();
			}
			break;
		case NUMERAL_SYSTEM:
			if (mCurrentStylesInfo != null) {
				String valueStr = attributes.getValue("value");
				if (StringUtils.isNotBlank(valueStr)) {
					mCurrentStylesInfo.setNumeralSystem(NumeralSystem.fromString(valueStr));
					mCurrentStylesInfo.setUseDefaults(false);
				}
			}
			break;
		case PAGE:
			{
				String num = attributes.getValue("num");
				// Only a positive integer changes the current chapter, so "0" or a missing num
				// keeps the previous one; the char attribute sets the chapter's published
				// character.
				if (StringUtils.isPositiveInteger(num)) {
					mCurrentChapterNumber = StringUtils.getIntFromString(num);
					String pubChar = attributes.getValue("char");
					if (StringUtils.isNotBlank(pubChar)) {
						ChapterConfig cfg = mCurrentBook.getOrAddChapterConfig(mCurrentChapterNumber);
						cfg.setPublishedCharacter(pubChar);
					}
				}
			}
			break;
		case PLAN:
			{
				String planId = attributes.getValue("id");
				String daysStr = attributes.getValue("days");
				if (StringUtils.isNotBlank(planId)) {
					// A plan needs an id; the day count comes from getIntFromString of the days
					// attribute.
					mCurrentPlan = getLibrary().getPlans().add(planId);
					mCurrentPlan.setDayCount(StringUtils.getIntFromString(daysStr));
				}
			}
			break;
		case PORTIONS:
			if (mCurrentBook != null) {
				String valueStr = attributes.getValue("value");
				if (StringUtils.isNotBlank(valueStr)) {
					mCurrentBook.setPortions(valueStr);
				}
			}
			break;
		case PROVIDER:
			{
				String serviceStr = attributes.getValue("service");
				if (StringUtils.isNotBlank(serviceStr)) {
					// The provider is added to the library's assistant and stays current until the
					// provider element ends, receiving model, base URL, keys and features.
					AIProviderService service = AIProviderService.fromString(serviceStr);
					mCurrentAIProvider = mLibrary.getAssistant().getProviders().add(service);
					String providerEnabledAttr = attributes.getValue("enabled");
					if (StringUtils.isNotBlank(providerEnabledAttr)) {
						mCurrentAIProvider.setEnabled(StringUtils.getBooleanFromString(providerEnabledAttr, true));
					}
				}
			}
			break;
		case RADIO_STATION:
			{
				String idStr = attributes.getValue("id");
				if (StringUtils.isNotBlank(idStr)) {
					mCurrentRadioStation = mLibrary.getRadioStations().add(idStr);
				}
			}
			break;
		case RESOURCE_COLLECTION:
			{
				String idStr = attributes.getValue("id");
				if (StringUtils.isNotBlank(idStr)) {
					// The collection stays current until its end tag, so its filename, title,
					// styles and features attach to it.
					mCurrentResourceCollection = mLibrary.getResourceCollections().add(idStr);
					String lang = attributes.getValue("lang");
					if (StringUtils.isNotBlank(lang)) {
						mCurrentResourceCollection.setLanguage(lang);
					}
					String code = attributes.getValue("code");
					if (StringUtils.isNotBlank(code)) {
						mCurrentResourceCollection.setCollectionCode(code);
					}
				}
			}
			break;
		case RESOURCE_COLLECTION_CONFIG:
			{
				String idStr = attributes.getValue("id");
				if (StringUtils.isNotBlank(idStr) && (mCurrentBookCollection != null)) {
					// Per-collection settings for a resource collection id; available falls back
					// to true and display to false when unreadable.
					ResourceCollectionConfig collectionConfig = 
						mCurrentBookCollection.getResourceConfig().getOrAddResourceCollectionConfigFromId(idStr);
					String availableStr = attributes.getValue("available");
					if (StringUtils.isNotBlank(availableStr)) {
						collectionConfig.setAvailable(StringUtils.getBooleanFromString(availableStr, true));
					}
					String displayStr = attributes.getValue("display");
					if (StringUtils.isNotBlank(displayStr)) {
						collectionConfig.setDisplayed(StringUtils.getBooleanFromString(displayStr, false));
					}
				}
			}
			break;
		case ROLE:
			{
				String defaultStr = attributes.getValue("default");
				// A missing default attribute counts as true, which keeps the role instructions
				// from being stored at the end tag.
				mCurrentAssistant.setDefaultRole(StringUtils.getBooleanFromString(defaultStr, true));
			}
			break;
		case STYLES_INFO:
			if (mCurrentBook != null) {
				mCurrentStylesInfo = mCurrentBook.getStylesInfo();
			} else if (mCurrentBookCollection != null) {
				mCurrentStylesInfo = mCurrentBookCollection.getStylesInfo();
			}
			break;
		case TAB_TYPE:
			{
				String id = attributes.getValue("id");
				if (StringUtils.isNotBlank(id)) {
					// The tab type's name translations become the current translations target for
					// nested text.
					mCurrentTabType = mConfig.getTabTypes().add(id);
					mCurrentTranslations = mCurrentTabType.getName();
					String style = attributes.getValue("style");
					if (StringUtils.isNotBlank(style)) {
						mCurrentTabType.setStyle(TabStyle.fromString(style));
					}
					String iconTextlayout = attributes.getValue("layout");
					if (StringUtils.isNotBlank(iconTextlayout)) {
						mCurrentTabType.setLayout(IconTextLayout.fromString(iconTextlayout));
					}
					
				}
			}
			break;
		case TASK:
			if (mCurrentAssistantTasks != null) {
				// Each task element appends a new task; TASKS below clears the list first, so the
				// document's tasks replace earlier ones.
				mCurrentAssistantTask = mCurrentAssistantTasks.add();
				String taskEnabledAttr = attributes.getValue("enabled");
				if (StringUtils.isNotBlank(taskEnabledAttr)) {
					mCurrentAssistantTask.setEnabled(StringUtils.getBooleanFromString(taskEnabledAttr, true));
				}
			}
			break;
		case TASKS:
			if (mCurrentAssistant != null) {
				mCurrentAssistantTasks = mCurrentAssistant.getTasks();
				mCurrentAssistantTasks.clear();
			}
			break;
		case TEXT_DIRECTION:
			if (mCurrentStylesInfo != null) {
				String value = attributes.getValue("value");
				if (StringUtils.isNotBlank(value)) {
					mCurrentStylesInfo.setTextDirection(TextDirection.fromString(value));
					mCurrentStylesInfo.setUseDefaults(false);
					// Noted so the legacy body-direction fallback in processLegacyFeatures is
					// skipped.
					mTextDirectionFound = true;
				}
			}
			break;
		case TEXT_FONT:
			if (mCurrentStylesInfo != null) {
				String family = attributes.getValue("family");
				if (StringUtils.isNotBlank(family)) {
					mCurrentStylesInfo.setTextFontFamily(family);
					mCurrentStylesInfo.setUseDefaults(false);
				}
			}
			break;
		case TEXT_SIZE:
			if (mCurrentStylesInfo != null) {
				String valueStr = attributes.getValue("value");
				if (StringUtils.isNotBlank(valueStr)) {
					int value = StringUtils.getIntFromString(valueStr);
					mCurrentStylesInfo.setDefaultTextSize(value);
					mCurrentStylesInfo.setUseDefaults(false);
				}
			}
			break;
		case TITLE:
			// A plan title takes precedence over a task title when both are open.
			if (mCurrentPlan != null) {
				mCurrentTranslations = mCurrentPlan.getTitle();
			} else if (mCurrentAssistantTask != null) {
				mCurrentTranslations = mCurrentAssistantTask.getTitle();
			}
			break;
		case U:
			mTextValue += getElementValue() + "<u>";
			break;
		case VERSE_MAPPING:
			{
				String mapFrom = attributes.getValue("from");
				String mapTo = attributes.getValue("to");
				// Mappings need an open book and both from and to values.
				if (mCurrentBook != null && StringUtils.isNotBlank(mapFrom) && 
						StringUtils.isNotBlank(mapTo)) {
					mCurrentBook.getVersification().addMapping(mapFrom, mapTo);
				}
			}
			break;
		case VERSE_NUMBER_STYLE:
			if (mCurrentStylesInfo != null) {
				String value = attributes.getValue("value");
				if (StringUtils.isNotBlank(value)) {
					mCurrentStylesInfo.setVerseNumberStyle(VerseNumberStyle.fromString(value));
					mCurrentStylesInfo.setUseDefaults(false);
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Inside the assistant, mappings go to the assistant's chat translations; elsewhere the base
	 * handler chooses the target.
	 */
	@Override
	protected void startTranslationMappings(String lang) {
		if (mCurrentAssistant != null) {
			// assistant section of config.xml
			mCurrentMappings = mCurrentAssistant.getChatTranslationMappings();
		} else {
			// main section of config.xml
			super.startTranslationMappings(lang);
		}
	}

	/**
	 * Replaces the task's included collections with those whose ids resolve in the library; ids
	 * that do not resolve are dropped.
	 */
	private void addAssistantTaskIncludedBookCollections(String valueList) {
		List<String> bcIds = AssistantTask.getItemsListFromString(valueList);
		mCurrentAssistantTask.getIncludedBookCollections().clear();
		for (String bcId : bcIds) {
			BookCollection bc = getLibrary().getBookCollection(bcId);
			if (bc != null) {
				mCurrentAssistantTask.getIncludedBookCollections().add(bc);
			}
		}
	}

	/**
	 * Default RAB features are added only when the program set via setBuilderProgram is SAB and
	 * the document declares RAB; if setBuilderProgram was never called nothing is added.
	 */
	@Override
	protected void setProgram(AppBuilderProgram program) {
		super.setProgram(program);
		if (mBuilderProgram != null) {
			if (mBuilderProgram == AppBuilderProgram.SAB && program == AppBuilderProgram.RAB) {
				// we are upgrading a SAB config.xml to RAB
				// add 'new' RAB default features
				DefaultFeatures.addOrModifyDefaultFeatures(mLibrary.getConfig(), AppBuilderProgram.RAB);
			}
		}
	}

	/**
	 * A layout-collection element names its collection either by id, added only if such a
	 * collection exists, or by name. Name items are deferred until endDocument. The type defaults
	 * to MAIN.
	 */
	private void handleLayoutCollectionStartElement(Attributes attributes) {
		String idAttr = attributes.getValue("id");
		String type = attributes.getValue("type");
		if (idAttr != null) {
			LayoutItemType cType;
			if (type != null) {
				cType = LayoutItemType.fromString(type);
			} else {
				cType = LayoutItemType.MAIN;
			}
			// verify that id is for a defined book collection
			if (mLibrary.hasBookCollectionWithId(idAttr)) {
				mCurrentLayout.getItems().add(cType, idAttr);
			}
		} else {
			String name = attributes.getValue("name");
			if (name != null) {
				LayoutItemType cType;
				if (type != null) {
					cType = LayoutItemType.fromString(type);
				} else {
					cType = LayoutItemType.MAIN;
				}
				LayoutItem item = mCurrentLayout.getItems().add(cType, name);
				// name in layout collection is actually an abbrev name (not the unique id)
				// so, the following will continue later
				mLayoutItemsToProcess.add(item);
			}
		}
	}

	/**
	 * Declares a custom SFM marker: character styles become inline character styling, paragraph
	 * styles become paragraph markers, and other style types get no marker types. Both name and
	 * type are required.
	 */
	private void handleMarkerStartElement(Attributes attributes) {
		String name = attributes.getValue("name");
		String type = attributes.getValue("type");
		if ((name != null) && (type != null)) {
			StyleType markerStyle = StyleType.fromString(type);
			Marker marker = mConfig.getMarkers().add(name, markerStyle);
			marker.setCustom(true);
			switch (markerStyle) {
			case CHARACTER_STYLE:
				marker.setMarkerTypes(EnumSet.of(SfmMarkerType.CHARACTER_STYLING, SfmMarkerType.INLINE));
				break;
			case PARAGRAPH_STYLE:
				marker.setMarkerTypes(EnumSet.of(SfmMarkerType.PARAGRAPH));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Adds a collection for the id and makes it current along with its styles info; a missing or
	 * unreadable bibleId gives 0.
	 */
	private void handleBooksStartElement(Attributes attributes) {
		String bcId = attributes.getValue("id");
		mCurrentBookCollection = mLibrary.addBookCollection(bcId);
		String bibleIdAttr = attributes.getValue("bibleId");
		int bibleId = StringUtils.parseToInt(bibleIdAttr, 0);
		mCurrentBookCollection.setYouVersionBibleId(bibleId); 
		String langAttr = attributes.getValue("lang");
		if (StringUtils.isNotBlank(langAttr)) {
			// the xml file lang specifies the default abbrev name (used as a fallback)
			mCurrentBookCollection.setAbbrev(langAttr);
		}
		mCurrentStylesInfo = mCurrentBookCollection.getStylesInfo();
	}

	/**
	 * Without an id nothing is added and mCurrentBook keeps its earlier value. Type defaults to
	 * DEFAULT; a bloom-id is read only for books flagged with bloom; group and subgroup may also
	 * come later as child elements, which then override these attributes.
	 */
	private void handleBookStartElement(Attributes attributes) {
		String bookId = attributes.getValue("id");
		if (bookId != null) {
			mCurrentBook = mCurrentBookCollection.addBook(bookId);
			String typeAttr = attributes.getValue("type");
			if (typeAttr != null) {
				BookType bookType = BookType.fromString(typeAttr);
				mCurrentBook.setBookType(bookType);
			} else {
				mCurrentBook.setBookType(BookType.DEFAULT);
			}
			String bloomAttr = attributes.getValue("bloom");
			if (bloomAttr != null) {
				boolean isBloomBook = StringUtils.getBooleanFromString(bloomAttr, false);
				mCurrentBook.setBloomBook(isBloomBook);
				if (isBloomBook) {
					mHasBloomBook = true;
					String bloomId = attributes.getValue("bloom-id");
					if (bloomId != null) {
						mCurrentBook.setBloomId(bloomId);
					}
				}
			}
			String groupAttr = attributes.getValue("group");
			if (groupAttr != null) {
				mCurrentBook.setGroup(groupAttr);
			}
			groupAttr = attributes.getValue("subgroup");
			if (groupAttr != null) {
				mCurrentBook.setSubGroup(groupAttr);
			}
			String format = attributes.getValue("format");
			if (format != null) {
				BookContentFormat bcf = format.equalsIgnoreCase("html") ? BookContentFormat.HTML :
					BookContentFormat.SFM;
				mCurrentBook.setContentFormat(bcf);
			}
			String sourceType = attributes.getValue("source-type");
			if (StringUtils.isNotBlank(sourceType)) {
				mCurrentBook.setBookSourceType(BookSourceType.fromString(sourceType));
			}
		}
	}

	/**
	 * Audio inside a book is either a clip, when its parent is audio-files, or chapter audio
	 * numbered by the chapter attribute or the current page. A negative number skips it, so audio
	 * before any page element with no chapter attribute is ignored. Audio outside a book becomes a
	 * library clip.
	 */
	private void handleAudioStartElement(Attributes attributes) {
		mCurrentAudio = null;
		mCurrentAudioClip = null;
		if (mCurrentBook != null) {
			// book audio element
			String parentTag = getParentTag();
			boolean isClip = (StringUtils.isNotBlank(parentTag) && parentTag.equals("audio-files"));
			if (isClip) {
				mCurrentAudioClip = mCurrentBook.getAudioClips().addAudioClip("");
			} else {
				int chapterNumber = mCurrentChapterNumber;
				String attr = attributes.getValue("chapter");
				if (attr != null) {
					chapterNumber = StringUtils.getIntFromString(attr);
				}
				if (chapterNumber >= 0) {
					mCurrentAudio = mCurrentBook.addAudio(chapterNumber);
					mHasAudioFiles = true;
				}
				if (mCurrentAudio != null) {
					String mode = attributes.getValue("background");
					if (mode != null) {
						mCurrentAudio.setBackgroundAudioMode(BackgroundAudioMode.fromString(mode));
					}
				}
				if (mCurrentAudio != null) {
					String duration = attributes.getValue("duration");
					if (duration != null) {
						mCurrentAudio.setDurationSeconds(duration);
					}
				}
			}
		} else {
			// library audio element
			mCurrentAudioClip = mLibrary.getAudioClips().addAudioClip("");
		}
	}
	
	/**
	 * The features type chooses the target: main config, collection, EPUB, layout, plans, one
	 * resource collection, all resources, the YouVersion settings, assistant or provider. Anything
	 * else applies to the open book, or to its quiz for quiz features in a quiz book. Main
	 * features named input-buttons are stored as the config's input buttons.
	 */
	@Override
	protected void startFeature(String name, String value) {
		super.startFeature(name, value);
		String featuresType = getFeaturesType();
		if (featuresType.equals("main")) {
			if (name.equals("input-buttons")) {
				mConfig.setInputButtons(value);
			} else {
				mConfig.addOrModifyFeature(name, value);
			}
		} else if (featuresType.equals("bc") && mCurrentBookCollection != null) {
			mCurrentBookCollection.getFeatures().addOrModify(name, value);
		} else if (featuresType.equals("epub")) {
			mConfig.getEpubFeatures().addOrModify(name, value);
		} else if (featuresType.equals("layout") && mCurrentLayout != null) {
			mCurrentLayout.getFeatures().addOrModify(name, value);
		} else if (featuresType.equals("plans")) {
			mLibrary.getPlans().getFeatures().addOrModify(name, value);
		} else if (featuresType.equals("resource") && mCurrentResourceCollection != null) {
			mCurrentResourceCollection.getFeatures().addOrModify(name, value);
		} else if (featuresType.equals("resources")) {
			mLibrary.getResourceCollections().getFeatures().addOrModify(name, value);
		} else if (featuresType.equals("youversion")) {
			mLibrary.getYouVersionConfig().getFeatures().addOrModify(name, value);
		} else if (featuresType.equals("assistant")) {
			mLibrary.getAssistant().getFeatures().addOrModify(name, value);
		} else if (featuresType.equals("ai-provider") && (mCurrentAIProvider != null)) {
			mCurrentAIProvider.getFeatures().addOrModify(name, value);
		} else if (mCurrentBook != null) {
			if (mCurrentBook.isQuizBook() && featuresType.equals("quiz")) {
				mCurrentBook.getQuiz().getFeatures().addOrModify(name, value);
			}
			else {
				mCurrentBook.getFeatures().addOrModify(name, value);
			}
		}
	}
	
	/**
	 * Captures a filename's attributes for the end handler; len and size fall back to 0 and volume
	 * to 100 when not positive integers.
	 */
	@Override
	protected void startFilename(Attributes attributes) {
		super.startFilename(attributes);
		mFileId = attributes.getValue("id");
		mFileSourceId = attributes.getValue("src");
		mFileReference = attributes.getValue("ref");
		String len = attributes.getValue("len");
		if (StringUtils.isPositiveInteger(len)) {
			mFileLength = StringUtils.getIntFromString(len);
		} else {
			mFileLength = 0;
		}
		String fileSize = attributes.getValue("size");
		if (StringUtils.isPositiveInteger(fileSize)) {
			mFileSize = StringUtils.getLongFromString(fileSize);
		} else {
			mFileSize = 0;
		}
		String vol = attributes.getValue("volume");
		if (StringUtils.isPositiveInteger(vol)) {
			mFileVolume = StringUtils.getIntFromString(vol);
		} else {
			mFileVolume = 100;
		}
		mObfFilename = attributes.getValue("obf");
	}

	/**
	 * Inside a book its images are used whatever the type; otherwise the base handler decides.
	 */
	@Override
	protected Images getImages(String type) {
		if (mCurrentBook != null) {
			return mCurrentBook.getImages();
		}
		return super.getImages(type);
	}

	/**
	 * Precedence is book, then collection, then the config's sync changes for type "sync", then
	 * whatever the base handler returned.
	 */
	@Override
	protected Changes getChanges(String type) {
		Changes changes = super.getChanges(type);
		if (mCurrentBook != null) {
			changes = mCurrentBook.getChanges();
		} else if (mCurrentBookCollection != null) {
			changes = mCurrentBookCollection.getChanges();
		} else if (StringUtils.isNotBlank(type) && type.equals("sync")) {
			changes = mConfig.getSyncChanges();
		}
		return changes;
	}
	
	/**
	 * The base handler's image wins; otherwise the open collection's image, then the plan's.
	 */
	@Override
	protected Image getCurrentImage() {
		Image image = super.getCurrentImage();
		if (image == null) {
			if (mCurrentBookCollection != null) {
				image = mCurrentBookCollection.getImage();
			} else if (mCurrentPlan != null) {
				image = mCurrentPlan.getImage();
			}
		}
		return image;
	}
	
	/**
	 * Inside a plan each lang attribute gets its own image, created if needed; otherwise the base
	 * handler chooses.
	 */
	@Override
	protected Image getCurrentImage(Attributes attributes) {
		Image image = null;
		if (mCurrentPlan != null) {
			String lang = attributes.getValue("lang");
			image = mCurrentPlan.getOrAddImage(lang);
		}
		if (image == null) {
			image = super.getCurrentImage(attributes);
		}
		return image;
	}
	
	/**
	 * End handlers take the element text, store it into the target chosen by start handlers, and
	 * clear context pointers so later elements do not attach to closed objects.
	 */
	@Override
	protected void onEndElement(String tag, String elementValue) {
		super.onEndElement(tag, elementValue);
		ScriptureConfigTag configTag = ScriptureConfigTag.fromString(tag);
		switch (configTag) {
		case BOOKS:
			mCurrentBookCollection = null;
			mCurrentStylesInfo = null;
			break;
		case A:
			// clearElementValue stops the text inside the tag from being counted again by the
			// enclosing element.
			mTextValue += elementValue + "</a>";
			clearElementValue();
			break;
		case ASSISTANT:
			mCurrentAssistant = null;
			break;
		case APP_KEY:
			if (mCurrentAppKeyIsEncrypted) {
				mLibrary.getYouVersionConfig().setAppKeyEncrypted(elementValue);
			} else {
				mLibrary.getYouVersionConfig().setAppKey(elementValue);
			}
			mCurrentAppKeyIsEncrypted = false;
			break;
		// Only chapter audio is cleared; the clip pointer remains until the next audio element
		// resets it.
		case AUDIO:
			mCurrentAudio = null;
			break;
		case B:
			mTextValue += elementValue + "</b>";
			clearElementValue();
			break;
		case BACKGROUND_FILENAME:
			if (mCurrentAudio != null) {
				AudioFileInfo afi = mCurrentAudio.getBackgroundAudioFile();
				afi.setDuration(mFileLength);
				afi.setAudioFileSize(mFileSize);
				afi.setVolume(mFileVolume);
				// The plain filename is set first and the obf name, when given, is added
				// afterwards; a missing source id falls back to the default audio source.
				afi.setFilename(elementValue);
				if (StringUtils.isNotBlank(mObfFilename)) {
					afi.setFilename(mObfFilename, true);
				}
				if (StringUtils.isBlank(mFileSourceId)) {
					mFileSourceId = mConfig.getAudioSources().getDefaultId();
				}
				afi.setAudioSourceId(mFileSourceId);
			}
			break;
		case BOOK:
			if (mCurrentBook != null) {
				// Outside the app builders, New Testament books are filled with default-source
				// audio when that source is FCBH; a story book with exactly one audio file and
				// mode NONE is switched to SINGLE_FILE.
				if (!mLibrary.isAppBuilder()) {
					addAudioInfoIfDefaultSourceIsFcbh();
				}
				if (mCurrentBook.isStoryBook() && 
						mCurrentBook.getAudioFileCount() == 1 &&
						mCurrentBook.getStoryBookAudioMode() == StoryBookAudioMode.NONE) {
					mCurrentBook.setStoryBookAudioMode(StoryBookAudioMode.SINGLE_FILE);
				}
				mCurrentBook = null;
				mCurrentStylesInfo = null;
			}
			break;
		case BOOK_COLLECTION_NAME:
			if (mCurrentBookCollection != null) {
				String lang = StringUtils.isNotBlank(mCurrentLang) ? 
						mCurrentLang : Translations.DEFAULT;
				mCurrentBookCollection.getName().addOrModify(lang, elementValue);
			}
			break;
		case BOOK_COLLECTION_ABBREV:
			if (mCurrentBookCollection != null) {
				String lang = StringUtils.isNotBlank(mCurrentLang) ? 
						mCurrentLang : Translations.DEFAULT;
				mCurrentBookCollection.getAbbrev().addOrModify(lang, elementValue);
			}
			break;
		case BOOK_COLLECTION_DESCRIPTION:
			if (mCurrentBookCollection != null) {
				String lang = StringUtils.isNotBlank(mCurrentLang) ? 
						mCurrentLang : Translations.DEFAULT;
				mCurrentBookCollection.getDescription().addOrModify(lang, elementValue);
			}
			break;
		case FOOTER:
			// Closes an assistant footer block; a book or collection footer instead gets its final
			// text with literal backslash-n pairs turned into newlines, so "a\nb" is stored on two
			// lines.
			if (mCurrentAssistant != null) {
				// footer is an assistant translations (not book)
				mCurrentTranslations = null; // done with this at the 'Footer' level
			} else if (mCurrentLang != null) {
				mTextValue += elementValue;
				String footerText = mTextValue.replace("\\n", "\n");
				if (mCurrentBook != null) {
					// The book footer wins over the collection footer, and a footer outside both
					// is dropped.
					mCurrentBook.getFooter().add(mCurrentLang, footerText);
				} else if (mCurrentBookCollection != null) {
					mCurrentBookCollection.getFooter().add(mCurrentLang, footerText);
				}
			}
			break;
		case HEADING:
			mCurrentTranslation = null;
			mCurrentTranslations = null;
			break;
		case I:
			mTextValue += elementValue + "</i>";
			clearElementValue();
			break;
		case LAYOUT:
			mCurrentLayout = null;
			break;
		case NAME:
			{
				// The parent tag decides the meaning: a book's name, an entry in additional-names,
				// the end of a task name block, or a radio station name.
				String parentTag = getParentTag();
				if (parentTag.equals("book")) {
					if (mCurrentBook != null) {
						mCurrentBook.setName(elementValue);
					}
				} else if (parentTag.equals("additional-names")) {
					mCurrentBook.getAdditionalNames().add(elementValue);
				} else {
					// name might be part of an assistant task
					if (mCurrentAssistantTask != null) {
						mCurrentTranslations = null; // done with this @ 'Name' level
					} else if (parentTag.equals("radio-station")) {
						if (mCurrentRadioStation != null) {
							mCurrentRadioStation.setName(elementValue);
						}
					}
				}
			}
			break;
		case PLAN:
			mCurrentPlan = null;
			break;
		case PROVIDER:
			mCurrentAIProvider = null;
			break;
		case RADIO_STATION:
			mCurrentRadioStation = null;
			break;
		case RESOURCE_COLLECTION:
			mCurrentResourceCollection = null;
			break;
		case ROLE:
			// Role text is stored as instructions only when the role attribute did not mark it as
			// the default role.
			if (!mCurrentAssistant.isDefaultRole()) {
				mCurrentAssistant.setRoleInstructions(elementValue);
			}
		case SONG_INDEX_BY_NUMBER_FILENAME:
			if (mCurrentBook != null) {
				mCurrentBook.setSongIndexByNumberFilename(elementValue);
			}
			break;
		case TAB_TYPE:
			mCurrentTabType = null;
			break;
		case TASK:
			mCurrentAssistantTask = null; // done with this @ Task level
			break;
		case TASKS:
			mCurrentAssistantTasks = null; // done with this @ Tasks level
			break;
		case TITLE:
			mCurrentTranslation = null;
			mCurrentTranslations = null;
			// A title also names the open resource collection, besides closing any plan or task
			// title block.
			if (mCurrentResourceCollection != null) {
				mCurrentResourceCollection.setTitle(elementValue);
			}
			break;
		case U:
			mTextValue += elementValue + "</u>";
			clearElementValue();
			break;
		case ABBREV:
			if (mCurrentBook != null) {
				mCurrentBook.setAbbrevName(elementValue);
			}
			break;
		case API_KEY:
			if (mCurrentAIProvider != null) {
				mCurrentAIProvider.setApiKey(elementValue);
			}
			break;
		case CLIENT_ID:
			if (mCurrentAIProvider != null) {
				mCurrentAIProvider.setClientId(elementValue);
			}
			break;
		case CLIENT_SECRET:
			if (mCurrentAIProvider != null) {
				mCurrentAIProvider.setClientSecret(elementValue);
			}
			break;
		case AUDIO_IMAGE_FILENAME:
			if (mCurrentBook != null) {
				mCurrentBook.setAudioOnlyImageFilename(elementValue);
			}
			break;
		case AUDIO_SECTION:
			mCurrentAudioSection = null;
			break;
		case BOOK_DETAILS_FILENAME:
			if (mCurrentBook != null) {
				mCurrentBook.setBookDetailsConfigFilename(elementValue);
			}
			break;
		case CANON_NAME:
			if (mCurrentBookCollection != null) {
				// Each canon-name element replaces the collection's canon with a new one carrying
				// only the name.
				Canon canon = new Canon();
				canon.setName(elementValue);
				mCurrentBookCollection.setCanon(canon);
			}
			break;
		case COVER_FILENAME:
			if (mCurrentEpub != null) {
				mCurrentEpub.setCoverImageFilename(elementValue);
			}
			break;
		case CONTENTS_FILENAME:
			mLibrary.getContents().setFilename(elementValue);
			break;
		case FONT_CHOICE_FAMILY:
			// Blank family names are skipped; others are appended to the list cleared at the
			// font-choice start.
			if (StringUtils.isNotBlank(elementValue)) {
				FontChoice fontChoice = (mCurrentBook != null) ? mCurrentBook.getFontChoice() :
					mCurrentBookCollection.getFontChoice();
				fontChoice.getFontFamilies().add(elementValue);
			}
			break;
		case GROUP:
			if (mCurrentBook != null) {
				mCurrentBook.setGroup(elementValue);
			}
			break;
		case IMAGE_FILENAME:
			// The image goes to the first open target in order: chapter audio, audio section,
			// story book chapter, plan, radio station.
			if (mCurrentAudio != null) {
				mCurrentAudio.setImageFilename(elementValue);
			} else if (mCurrentAudioSection != null) {
				mCurrentAudioSection.setImageFilename(elementValue);
			} else if (mCurrentBook != null && mCurrentBook.isStoryBook()) {
				ChapterConfig cfg = mCurrentBook.getOrAddChapterConfig(mCurrentChapterNumber);
				cfg.setImageFilename(elementValue);
			} else if (mCurrentPlan != null) {
				mCurrentPlan.getImage().setFilename(elementValue);
			} else if (mCurrentRadioStation != null) {
				mCurrentRadioStation.setImageFilename(elementValue);
			}
			break;
		case PROMPT:
			if (mCurrentAssistantTask != null) {
				mCurrentAssistantTask.setPrompt(elementValue);
			}
			break;
		case SONG_INDEX_BY_TITLE_FILENAME:
			if (mCurrentBook != null) {
				mCurrentBook.setSongIndexByTitleFilename(elementValue);
			}
			break;
		case SOURCE:
			{
				String sourceParentTag = getParentTag();
				// Only a source directly under book or book-tab sets the book path; sources under
				// other parents are ignored here.
				if (sourceParentTag.equals("book") || sourceParentTag.equals("book-tab")) {
					if (mCurrentBook != null) {
						mCurrentBook.setSourcePath(elementValue);
					}
				}
			}
			break;
		case STREAM_URL:
			if (mCurrentRadioStation != null) {
				mCurrentRadioStation.setStreamUrl(elementValue);
			}
			break;
		case SUB_GROUP:
			if (mCurrentBook != null) {
				mCurrentBook.setSubGroup(elementValue);
			}
			break;
		case TIMING_FILENAME:
			if (mCurrentAudio != null) {
				mCurrentAudio.setTimingFilename(elementValue);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Styles go to the innermost open scope: book, collection, resource collection, or the list
	 * the base handler passed. Book and collection styles also turn off use of defaults for their
	 * styles info.
	 */
	@Override
	protected Style getOrAddStyle(String styleName, Styles styles) {
		Style style;
		if (mCurrentBook != null) {
			style = super.getOrAddStyle(styleName, mCurrentBook.getStylesInfo().getStyles());
			mCurrentBook.getStylesInfo().setUseDefaults(false);
		} else if (mCurrentBookCollection != null) {
			style = super.getOrAddStyle(styleName, mCurrentBookCollection.getStylesInfo().getStyles());
			mCurrentBookCollection.getStylesInfo().setUseDefaults(false);
		} else if (mCurrentResourceCollection != null) {
			style = super.getOrAddStyle(styleName, mCurrentResourceCollection.getStyles());
		} else {
			style = super.getOrAddStyle(styleName, styles);
		}
		return style;
	}

	/**
	 * The parent tag selects what the filename belongs to. Source id and reference are cleared
	 * afterwards so the next filename does not inherit them; the other file attributes are reset
	 * by startFilename.
	 */
	@Override
	protected void endFilename(String elementValue) {
		super.endFilename(elementValue);
		String parentTag = getParentTag();
		if (isBookFilenameTag(parentTag)) {
			endBookFilename(elementValue);
		} else if (ScriptureConfigTag.AUDIO.matchesTag(parentTag)) {
			endAudioFilename(elementValue);
		} else if (ScriptureConfigTag.AUDIO_SECTIONS.matchesTag(parentTag) && (mCurrentBook != null)) {
			endAudioSectionFilename(elementValue);
		} else if (ScriptureConfigTag.AUDIO_SECTION.matchesTag(parentTag) && (mCurrentBook != null)) {
			endAudioSectionFilename(elementValue);
		} else if (ScriptureConfigTag.PLAN.matchesTag(parentTag) && (mCurrentPlan != null)) {
			mCurrentPlan.setPlanFilename(elementValue);
		} else if (ScriptureConfigTag.RESOURCE_COLLECTION.matchesTag(parentTag) && (mCurrentResourceCollection != null)) {
			mCurrentResourceCollection.setFilename(elementValue);
		}
		mFileSourceId = null;
		mFileReference = null;
	}
	
	/**
	 * Book, book-details and book-tab filenames all set the current book's file.
	 */
	private boolean isBookFilenameTag(String parentTag) {
		return ScriptureConfigTag.BOOK.matchesTag(parentTag) ||
				ScriptureConfigTag.BOOK_DETAILS.matchesTag(parentTag) ||
				ScriptureConfigTag.BOOK_TAB.matchesTag(parentTag);
	}

	private void endBookFilename(String elementValue) {
		if (mCurrentBook != null) {
			mCurrentBook.setFilename(elementValue);
		}
	}

	/**
	 * Chapter audio gets full file details; a clip gets source, duration and both filenames.
	 */
	private void endAudioFilename(String elementValue) {
		setDefaultFileSourceIdIfBlank();
		if (mCurrentAudio != null) {
			AudioFileInfo afi = getAudioFileInfoForCurrentAudio();
			setAudioFileInfo(afi, elementValue);
		} else if (mCurrentAudioClip != null) {
			mCurrentAudioClip.setAudioSourceId(mFileSourceId);
			mCurrentAudioClip.setDuration(mFileLength);
			mCurrentAudioClip.setFilename(elementValue, false);
			mCurrentAudioClip.setFilename(mObfFilename, true);
		}
	}

	/**
	 * A file id means several files per chapter: each id adds a file and puts the book in
	 * FILE_PER_PHRASE mode. Without an id the chapter's single audio file is reused.
	 */
	private AudioFileInfo getAudioFileInfoForCurrentAudio() {
		AudioFileInfo afi;
		if (StringUtils.isNotBlank(mFileId)) {
			afi = mCurrentAudio.addAudioFile();
			afi.setId(mFileId);
			setCurrentBookStoryAudioModeToFilePerPhrase();
		} else {
			afi = mCurrentAudio.getAudioFile();
		}
		return afi;
	}

	private void setCurrentBookStoryAudioModeToFilePerPhrase() {
		if (mCurrentBook != null) {
			if (mCurrentBook.getStoryBookAudioMode() != StoryBookAudioMode.FILE_PER_PHRASE) {
				mCurrentBook.setStoryBookAudioMode(StoryBookAudioMode.FILE_PER_PHRASE);
			}
		}
	}

	/**
	 * A section is created only for a non-blank ref and becomes current so a following image
	 * filename attaches to it.
	 */
	private void endAudioSectionFilename(String elementValue) {
		setDefaultFileSourceIdIfBlank();
		if (StringUtils.isNotBlank(mFileReference)) {
			AudioSection audioReference = mCurrentBook.getAudioSections().addAudioSection(mFileReference);
			setAudioFileInfo(audioReference.getAudioFile(), elementValue);
			mCurrentAudioSection = audioReference;
		}
	}

	/**
	 * A filename without a src attribute uses the config's default audio source.
	 */
	private void setDefaultFileSourceIdIfBlank() {
		if (StringUtils.isBlank(mFileSourceId)) {
			mFileSourceId = mConfig.getAudioSources().getDefaultId();
		}
	}

	/**
	 * Copies the captured file attributes; the obf name, when given, is set after the plain
	 * filename.
	 */
	private void setAudioFileInfo(AudioFileInfo afi, String elementValue) {
		afi.setDuration(mFileLength);
		afi.setAudioFileSize(mFileSize);
		afi.setVolume(mFileVolume);
		afi.setAudioSourceId(mFileSourceId);
		afi.setFilename(elementValue);
		if (StringUtils.isNotBlank(mObfFilename) ) {
			afi.setFilename(mObfFilename, true);
		}
	}

	/**
	 * Post-processing after the whole document is read. The order matters: missing font references
	 * are replaced before the font pass, and custom styles exist before markers are derived from
	 * them.
	 */
	@Override
	public void endDocument() {
		super.endDocument();
		// With no chapter audio, a single NONE audio source is removed.
		if (!mHasAudioFiles) {
			AudioSources sources = mConfig.getAudioSources();
			if (sources.size() == 1 && sources.get(0).getType() == AudioSourceType.NONE) {
				sources.clear();
			}
		}
		mLibrary.ensureBookCollectionsHaveUniqueIds();
		mLibrary.updateResourceCollectionConfig();
		mLibrary.updateBookColorDefs();
		if (!mLibrary.isAppBuilder() && mHasBloomBook) {
			Features features = mConfig.getFeatures();
			features.addOrModify("book-swipe-between-books", false);
			// A library holding only Bloom player books also loses search and the chapter number
			// on the app bar.
			if (mLibrary.hasOnlyBloomPlayerBooks()) {
				features.addOrModify("search", false);
				features.addOrModify("show-chapter-number-on-app-bar", false);
			}
		}
		mLibrary.replaceMissingFontFamilyReferences();

		processStylesForFonts();
		processCustomStylesForMarkers();
		processLegacyStyles();
		if (!mLayoutItemsToProcess.isEmpty()) {
			// Deferred items are matched by abbreviation or name; a name with no matching
			// collection keeps its text as the id.
			for (LayoutItem item : mLayoutItemsToProcess) {
				String name = item.getBookCollectionId();
				BookCollection bc = mLibrary.getBookCollectionFromAbbrevOrName(name);
				if (bc != null) {
					item.setBookCollectionId(bc.getId());
				}
			}
		}
		processLegacyFeatures();
		processCopyrightAndLicensing();
		processLegacyInterfaceTranslations();
	}
	
	/**
	 * Removes interface translation ids that are no longer used, whether or not the document
	 * defined them.
	 */
	private void processLegacyInterfaceTranslations() {
		String[] toDelete = {"Settings_App_Layout_Direction",
				"Settings_App_Layout_Direction_LTR",
				"Settings_App_Layout_Direction_RTL",
				"Settings_App_Layout_Direction_Interface_Language",
				"Settings_App_Layout_Direction_Text",
				"Settings_Text_Display",
				"Settings_Interface",
				"Plans_Setup_Question_Dates",
				"Plans_Setup_Question_Dates_Yes",
				"Plans_Setup_Question_Dates_No"};
		TranslationMappings mappings = getConfig().getTranslationMappings();
		for (String id : toDelete) {
			mappings.removeMapping(id);
		}
	}

	/**
	 * Inside a collection the code is set on the collection's own writing system and the types
	 * argument is not used.
	 */
	@Override
	protected WritingSystem addOrGetWritingSystem(String code, EnumSet<WritingSystemType> types) {
		WritingSystem ws;
		if (mCurrentBookCollection != null) {
			ws = mCurrentBookCollection.getWritingSystem();
			ws.setCode(code);
		} else {
			ws = super.addOrGetWritingSystem(code, types);
		}
		return ws;
	}

	private void processCopyrightAndLicensing() {
		for (BookCollection bc : getLibrary().getBookCollections()) {
			Metadata metadata = bc.getMetadata();
			mergeCopyrightAndLicense(metadata, "copyright-text", "license-text");
			mergeCopyrightAndLicense(metadata, "copyright-audio", "license-audio");
			mergeCopyrightAndLicense(metadata, "copyright-images", "license-images");
		}
	}

	private void mergeCopyrightAndLicense(Metadata metadata, String copyrightName, String licenseName) {
		String license = metadata.getItemContent(licenseName);
		if (StringUtils.isNotBlank(license)) {
			MetadataItem md = metadata.getItem(copyrightName);
			if (md != null) {
				// merge license into copyright
				metadata.addOrModifyItem(copyrightName, md.getContent() + "\n\n" + license);
			} else {
				// move license into copyright
				metadata.addOrModifyItem(copyrightName, license);
			}
		}
		// remove license
		metadata.removeItem(licenseName);
	}

	private void processLegacyStyles() {
		
		/*
		 *	In the app builders, remove legacy RTL/LTR values of the
		 *	left/right properties of the div.footer style.
		*/
		if (getLibrary().isAppBuilder()) {
			for (BookCollection bc : getLibrary().getBookCollections()) {
				Styles styles = bc.getStylesInfo().getStyles();
				// getOrAddStyle creates div.footer in a collection when absent; left or right
				// values of RTL or LTR, in any case, are then removed.
				Style divStyle = styles.getOrAddStyle("div.footer");
				if (divStyle != null) {
					String propertyValue = divStyle.getPropertyValue("left");
					if (propertyValue != null && (propertyValue.equalsIgnoreCase("RTL") || propertyValue.equalsIgnoreCase("LTR"))) {
						divStyle.removeDeclaration("left");
					}
					propertyValue = divStyle.getPropertyValue("right");
					if (propertyValue != null && (propertyValue.equalsIgnoreCase("RTL") || propertyValue.equalsIgnoreCase("LTR"))) {
						divStyle.removeDeclaration("right");
					}
				}
			}
		}
	}

	/**
	 * Drops further unused interface translations after the base processing, plus the read, listen
	 * and create-image button texts for RAB configs.
	 */
	@Override
	protected void processInterfaceTranslations() {
		super.processInterfaceTranslations();
		// removed legacy translation items
		Config config = mLibrary.getConfig();
		TranslationMappings mappings = config.getTranslationMappings();
		mappings.removeMapping("Notification_Daily_Reminder_Text");
		mappings.removeMapping("Settings_Glossary_Links");
		if (config.isRab()) {
			// remove legacy button translations
			mappings.removeMapping("Button_Read");
			mappings.removeMapping("Button_Listen");
			mappings.removeMapping("Button_Create_Image");
		}
	}

	private void processLegacyFeatures() {
		// handle the following discontinued and changed features
		// unless this is a 'book-details' xml file
		if (!isBookDetailsXml()) {
			// Features that once lived at app level are copied to every collection and removed
			// from the main features.
			moveFeatureToAllBookCollections("show-scripture-refs");
			moveFeatureToAllBookCollections("ref-chapter-verse-separator");
			moveFeatureToAllBookCollections("ref-verse-range-separator");
			moveFeatureToAllBookCollections("ref-verse-list-separator");
			moveFeatureToAllBookCollections("ref-chapter-range-separator");
			moveFeatureToAllBookCollections("ref-chapter-list-separator");
			moveFeatureToAllBookCollections("numerals-type");
			moveFeatureToAllBookCollections("show-footnotes");
			moveFeatureToAllBookCollections("footnote-caller-type");
			moveFeatureToAllBookCollections("footnote-caller-symbol");
			moveFeatureToAllBookCollections("show-cross-refs");
			moveFeatureToAllBookCollections("crossref-caller-type");
			moveFeatureToAllBookCollections("crossref-caller-symbol");
			
			if (!mTextDirectionFound) {
				// processing an older config.xml -- processing some styles
				String dirStr = mConfig.getStylePropertyValue("body", "direction");
				if (StringUtils.isNotBlank(dirStr)) {
					TextDirection dir = dirStr.equalsIgnoreCase("RTL") ? 
							TextDirection.RIGHT_TO_LEFT : TextDirection.LEFT_TO_RIGHT;
					for (BookCollection bc : mLibrary.getBookCollections()) {
						bc.getStylesInfo().setTextDirection(dir);
					}
				}
			}
			for (BookCollection bc : getLibrary().getBookCollections()) {
				Features features = bc.getFeatures();
				// bc-allow-copy-share is split into copy, share and long-press-select features
				// with the same value; bc-allow-single-pane becomes bc-layout-restricted with the
				// opposite value.
				if (features.featureExists("bc-allow-copy-share")) {
					boolean allow = features.hasFeature("bc-allow-copy-share");
					features.addOrModify("bc-allow-copy-text", allow);
					features.addOrModify("bc-allow-share-text", allow);
					features.addOrModify("bc-allow-long-press-select", allow);
					features.removeFeature("bc-allow-copy-share");
				}
				if (features.featureExists("bc-allow-single-pane")) {
					features.addOrModify("bc-layout-restricted", !features.hasFeature("bc-allow-single-pane"));
					features.removeFeature("bc-allow-single-pane");
				}
			}
		}
	}

	private boolean isBookDetailsXml() {
		return mFirstTag == ScriptureConfigTag.BOOK_DETAILS;
	}

	/**
	 * Adds a marker for each custom style whose name has no space: "div." and "span." prefixes and
	 * then any dots are removed, so "div.xyz" gives "xyz" and "a.b" gives "ab". Existing markers
	 * are left alone, and only character and paragraph styles are added.
	 */
	private void processCustomStylesForMarkers() {
		Markers markers = getLibrary().getConfig().getMarkers();
		for (Style style: getConfig().getStyles()) {
			if (style.isCustomStyle()) {
				String marker = style.getName();
				if (!marker.contains(" ")) {
					marker = marker.replace("div.", "");
					marker = marker.replace("span.", "");
					marker = marker.replace(".", "");
					if (!markers.hasMarker(marker)) {
						switch (style.getStyleType()) {
						case CHARACTER_STYLE:
							markers.add(marker, StyleType.CHARACTER_STYLE, EnumSet.of(SfmMarkerType.CHARACTER_STYLING, SfmMarkerType.INLINE));
							break;
						case PARAGRAPH_STYLE:
							markers.add(marker, StyleType.PARAGRAPH_STYLE, EnumSet.of(SfmMarkerType.PARAGRAPH));
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}

	private void processStylesForFonts() {
		if (mLibrary.isAppBuilder()) {
			// not applied within the app builders
			return;
		}

		/* style/font depreciations */

		// reset font family property for certain styles if we do not have a valid font-family property
		// this has to come after fonts are read in, and run same for book/bookgroup/config styles
		addFontFamilyToStyles("ui.selector.book");
		addFontFamilyToStyles("ui.selector.chapter");
		addFontFamilyToStyles("ui.button.book-list");
		addFontFamilyToStyles("ui.button.book-grid");
		addFontFamilyToStyles("ui.text.book-group-title");
		addFontFamilyToStyles("ui.button.chapter-number");
		addFontFamilyToStyles("ui.button.chapter-intro");
		addFontFamilyToStyles("ui.button.verse-number");
		addFontFamilyToStyles("ui.song.number");
		addFontFamilyToStyles("ui.song.title");
		addFontFamilyToStyles("ui.search.entry-text");

	}

	/**
	 * Runs only when the app-level style exists and lacks font-family. It gets the first font's
	 * family, or "" when there are no fonts. Each collection style, created if missing, gets the
	 * collection text font when blank. Books whose styles info does not use defaults get their own
	 * text font the same way.
	 */
	private void addFontFamilyToStyles(String styleName) {
		
		Styles appStyles = mConfig.getStyles();
		Style style = appStyles.getStyle(styleName);
		if (style != null) {
			// we ONLY set if we do NOT have a font-family property
			String propValue = style.getPropertyValue("font-family");
			if (StringUtils.isBlank(propValue)) {
				Font firstFont = mConfig.getFonts().getFirst();
				// if for some reason we do not have a font, we set family to blank
				String fontFamily = (firstFont != null) ? firstFont.getFamily() : "";
				style.addOrModifyDeclaration("font-family", fontFamily);
				// now go through all book-group styles
				for (BookCollection bc : mLibrary.getBookCollections()) {
					Styles bcStyles = bc.getStylesInfo().getStyles();
					fontFamily = bc.getStylesInfo().getTextFontFamily();
					Style bcStyle = bcStyles.getOrAddStyle(styleName);
					if (bcStyle != null) {
						propValue = bcStyle.getPropertyValue("font-family");
						if (StringUtils.isBlank(propValue)) {
							bcStyle.addOrModifyDeclaration("font-family", fontFamily);
						}
					}
					// and next go through all book styles
					for (Book book : bc.getBooks()) {
						if (!book.getStylesInfo().isUseDefaults()) {
							fontFamily = book.getStylesInfo().getTextFontFamily();
							Style bookStyle = book.getStylesInfo().getStyles().getOrAddStyle(styleName);
							if (bookStyle != null) {
								propValue = bookStyle.getPropertyValue("font-family");
								if (StringUtils.isBlank(propValue)) {
									bookStyle.addOrModifyDeclaration("font-family", fontFamily);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Copies an app-level feature to every collection and removes it from the main features; a
	 * missing feature is ignored.
	 */
	private void moveFeatureToAllBookCollections(String featureName) {
		Features appFeatures = mConfig.getFeatures();
		Feature feature = appFeatures.get(featureName);
		if (feature != null) {
			for (BookCollection bc : mLibrary.getBookCollections()) {
				bc.getFeatures().addOrModify(feature.getName(), feature.getValue());
			}
			// remove feature from main features
			appFeatures.remove(feature);
		}
	}

	/**
	 * Only New Testament books are filled; every chapter from 1 to the count given for the book
	 * code without audio gets an entry with the default source id. For a 16-chapter code with
	 * chapter 1 present, chapters 2 to 16 are added.
	 */
	private void addAudioInfoIfDefaultSourceIsFcbh() {
		AudioSources audioSources = mConfig.getAudioSources();
		AudioSource defaultSource = audioSources.getDefault();
		if (defaultSource != null && defaultSource.getType() == AudioSourceType.FCBH) {
			boolean isNT = BookCodes.isNewTestamentBook(mCurrentBook.getBookId());
			int numChapters = BookCodes.getNumChaptersFromBookCode(mCurrentBook.getBookId());
			if (isNT) {
				for (int c = 1; c <= numChapters; c++) {
					AudioInfo audioInfo = mCurrentBook.getAudioForChapter(c);
					if (audioInfo == null) {
						mCurrentBook.addAudio(c, mConfig.getAudioSources().getDefaultId());
					}
				}
			}
		}
	}
	
	////////////////////////////////////////////////////////
	// Properties
	////////////////////////////////////////////////////////
	
	public AppLibrary getLibrary() {
		return mLibrary;
	}

	/**
	 * Also registers the library as the base handler's app definition; mConfig is updated only for
	 * a non-null library.
	 */
	public void setLibrary(AppLibrary library) {
		mLibrary = library;
		setAppDefinition(library);
		if (library != null) {
			mConfig = library.getConfig();
		}
	}

	/**
	 * Lets a caller open a book before parsing, so elements resolve against it as if inside that
	 * book's element.
	 */
	public void setBook(Book book) {
		mCurrentBook = book;
	}

	/**
	 * Lets a caller open a collection before parsing, as setBook does for a book.
	 */
	public void setBookCollection(BookCollection bc) {
		mCurrentBookCollection = bc;
	}

	public void setBuilderProgram(AppBuilderProgram program) {
		mBuilderProgram = program;
	}
	
	/**
	 * "main" gives the app colors and "books" the book colors; any other type gives null.
	 */
	@Override
	protected ColorDefs getColorDefs(String type) {
		ColorDefs result = null;
		if (type.equals("main")) {
			result = mConfig.getColorDefs();
		} else if (type.equals("books")) {
			result = mConfig.getBookColorDefs();
		}
		return result;
	}

	/**
	 * Metadata comes from the open book, else the open collection, else null.
	 */
	@Override
	protected Metadata getCurrentMetadata() {
		Metadata result = null;
		if (mCurrentBook != null) {
			result = mCurrentBook.getMetadata();
		} else if (mCurrentBookCollection != null) {
			result = mCurrentBookCollection.getMetadata();
		}
		return result;
	}

	/**
	 * While a tab type is open its images replace the base handler's choice.
	 */
	@Override
	protected Images getCurrentImages(String type) {
		Images images = super.getCurrentImages(type);
		if (mCurrentTabType != null) {
			images = mCurrentTabType.getImages();
		}
		return images;
	}
	
}
