/*
 * Builds the complete HTML page for a contents screen: a head with CSS taken from the app
 * configuration plus built-in contents rules, a content div with one block per visible item, and a
 * closing script that wires up click and hover handlers. getHtmlForContentsScreen drives
 * everything, sending each item by type to a method that appends markup through the inherited
 * addLine. The mItemIndex counter is reset for each page and gives clickable blocks their "I-n"
 * ids, which the script later uses as navigation targets. Image paths are resolved per collection
 * and book through an optional file-existence callback and kept in a cache until clearImageCache.
 * The Verse of the Day image and reference text come from a separate callback, which must be set
 * before rendering for that item to appear.
 */
package org.renvaren.app.lib.scripture.contents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.Translations;
import org.renvaren.app.lib.common.config.color.ColorDef;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.config.style.Styles;
import org.renvaren.app.lib.common.feed.Feed;
import org.renvaren.app.lib.common.feed.FeedDisplayWriter;
import org.renvaren.app.lib.common.feed.FeedItem;
import org.renvaren.app.lib.common.utils.HtmlUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.BaseWriter;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.StyleName;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Reference;

/**
 * Renders into the BaseWriter buffer. One instance can render repeatedly because the item index
 * resets per page, but the image path cache carries over between renders.
 */
public class ContentsDisplayWriter extends BaseWriter {
	/**
	 * Lets the host report whether a relative path exists, so getFullImageFilename can choose
	 * between the illustrations folder and a Bloom book folder; without it, no path is checked.
	 */
	public interface ContentsDisplayCallback {
		boolean fileExists(String fullPathAndFilename);
	}

	/**
	 * Supplies the Verse of the Day image as a data URI and its reference text; addVerseOfTheDay
	 * skips the item when no image is supplied.
	 */
	public interface VerseOfTheDayDisplayCallback {
		String getImageDataUri();

		String getReferenceText();

		String getShareIconColor();
	}

	private final AppLibrary mLibrary;
	private ContentsDisplayCallback mCallback;
	private boolean mShowTitles;
	private boolean mShowSubtitles;
	/**
	 * Running counter behind the I-n ids. Each single-row item, heading, carousel or grid sub-item
	 * and Verse of the Day item advances it; feeds do not.
	 */
	private int mItemIndex;
	/**
	 * Holds resolved image URLs keyed by filename, collection and book, for the writer's whole
	 * lifetime unless cleared.
	 */
	private final Map<String, String> mImageFileCache;
	/**
	 * Created lazily so that feed writers always receive a list.
	 */
	private List<String> mFeedImageFilenames;
	private VerseOfTheDayDisplayCallback mVerseOfTheDayDisplayCallback;
	private boolean mAppLayout = false;

	/**
	 * The export type decides icon paths and the CSS line style, and together with mAppLayout it
	 * decides the page width.
	 */
	public ContentsDisplayWriter(AppLibrary library, ExportType exportType) {
		super(exportType);
		mLibrary = library;
		mImageFileCache = new HashMap<>();
	}

	/**
	 * Set the layout mode. When true, the app layout is used even for HTML export.
	 * When false (default), HTML export uses the fixed-width layout.
	 */
	public void setAppLayout(boolean value) {
		mAppLayout = value;
	}

	/** Returns true if rendering in the fixed-width HTML export layout. */
	private boolean isHtmlLayout() {
		// Example: HTML export with setAppLayout(true) returns false here, so the page uses the
		// app rules (full width, tap highlight suppressed) instead of the 300px column.
		return getExportType() == ExportType.HTML && !mAppLayout;
	}

	public String getHtmlForContentsScreen(ContentsScreen screen) {
		// The head is written before initFeatures, and the features must be read before the item
		// loop because addSingleItemOnRow checks mShowTitles and mShowSubtitles.
		startHtml();
		writeHead(screen);
		initFeatures();
		startBody("contents");

		addLine("<div id=\"content\">");
		// Reset so that ids start at I-0 on every render by the same writer.
		mItemIndex = 0;

		for (ContentsItem item : screen.getItems()) {
			// Items hidden for the current interface language produce no markup and consume no
			// index.
			if (isShownForCurrentInterfaceLanguage(item)) {
				addItem(item);
			}
		}

		addLine(endDiv());

		// The script comes after the content so that its getElementsByTagName loops find every
		// item element when they attach listeners.
		addLine("<script>");
		writeJavaScriptAtEnd();
		addLine("</script>");

		endBody();
		endHtml();

		return getHtml();
	}

	private void initFeatures() {
		Features features = getContents().getFeatures();
		mShowTitles = features.getBooleanValue("show-titles");
		mShowSubtitles = features.getBooleanValue("show-subtitles");
	}

	private void addItem(ContentsItem item) {
		// Each item type maps to one writer method; DEFAULT and HEADING share the single-row
		// layout.
		switch (item.getItemType()) {
			case DEFAULT:
			case HEADING:
				addSingleItemOnRow(item);
				break;
			case CAROUSEL:
				addCarousel(item);
				break;
			case FEED:
				addFeed(item);
				break;
			case GRID:
				addGrid(item);
				break;
			case VIDEO:
				addVideo(item);
				break;
			case VERSE_OF_THE_DAY:
				addVerseOfTheDay(item);
				break;
		}
	}

	private void addSingleItemOnRow(ContentsItem item) {
		// Both bc and book are null for items that do not link to a reference.
		BookChapter bookInfo = getBookCollectionAndBookForItem(item);
		BookCollection bc = bookInfo.getBookCollection();
		Book book = bookInfo.getBook();

		ContentsItemLayoutType layout = item.getLayoutType();
		String styleAttr = getItemStyleAttr(item);

		// Headings get a block with no id and no tabindex, and their class names match none of the
		// script's click patterns, so they get no handler.
		if (item.getItemType() == ContentsItemType.HEADING) {
			addLine("<div class=\"contents-heading-block contents-heading-block-base\"" + styleAttr + ">");
		} else {
			// The id is the navigation target: onClickItem sets window.location.href to it. For
			// example, with mItemIndex 4 the block gets id I-4 and a tap navigates to I-4.
			String link = "I-" + mItemIndex;
			String blockStyle = "contents-item-block contents-item-block-base ";
			if (item.isLinkToReference()) {
				blockStyle += "contents-link-ref";
			} else {
				blockStyle += "contents-link-screen";
			}
			String tabIndexAttr = " tabindex=\"0\"";

			boolean locked = false;
			// Only reference links into a quiz book can be locked, and only when the library
			// denies quiz access; the lock class adds the folded-corner CSS.
			if (item.isLinkToReference() && Book.isQuizBook(book)) {
				locked = !mLibrary.hasAccessToQuiz(bc, book);
				if (locked) {
					blockStyle += " contents-item-locked";
				}
			}

			addLine("<div class=\"" + blockStyle + "\" id=\"" + link + "\"" + styleAttr +
				tabIndexAttr + ">");

			if (locked) {
				String iconFilename = getFullIconFilename("ic_lock_black_24.png");
				addLine("<div class=\"contents-item-locked-image\"><img src=\"" + iconFilename + "\"/></div>");
			}
		}

		// The audio icon sits inside the item block, placed absolutely at the bottom right. Its
		// own id lets onClickAudioItem stop there instead of walking up to the block's id.
		if (item.hasAudio()) {
			String iconFilename = getFullIconFilename("ic_volume_up_black_24.png");
			String imageId = "A-" + mItemIndex;
			// the image id ("A-" prefix) is used as the link when the audio icon is clicked
			addLine("<div class=\"contents-item-audio-image\"><img id=\"" + imageId + "\" src=\"" + iconFilename + "\"/></div>");
		}

		String layoutStyle = "";
		// Horizontal layouts are flex rows, and the reverse class flips the row so the image sits
		// on the right. Layout types not listed keep an empty class.
		switch (layout) {
			case IMAGE_LEFT_TEXT_RIGHT:
				layoutStyle = "contents-layout-horizontal";
				break;

			case IMAGE_RIGHT_TEXT_LEFT:
				layoutStyle = "contents-layout-horizontal contents-layout-reverse";
				break;

			case IMAGE_TOP_TEXT_BOTTOM:
			case TEXT_ONLY:
			case IMAGE_ONLY:
				layoutStyle = "contents-layout-vertical";
				break;
		}
		addLine("<div class=\"" + layoutStyle + "\">");

		// Both the layout and the item must allow an image. A layout with an image slot but an
		// item without an image writes no image block.
		if (layout.hasImage() && item.hasImage()) {
			String imageFilename = getFullImageFilename(item.getImageFilename(), bc, book);

			String imgWidth = item.hasFeatures() ? item.getFeatures().getValueOrDefault("image-width", null) : null;
			// Without an explicit image-width, the full-width layouts default to 100%, while
			// side-by-side layouts get no width and size from the flex rules. For example,
			// image-width 80px gives style width:80px.
			if (imgWidth == null && (layout == ContentsItemLayoutType.IMAGE_TOP_TEXT_BOTTOM || layout == ContentsItemLayoutType.IMAGE_ONLY)) {
				imgWidth = "100%";
			}
			String imageStyle = StringUtils.isNotBlank(imgWidth) ? " style=\"width:" + imgWidth + ";\"" : "";

			addLine("<div class=\"contents-image-block\"" + imageStyle + ">");
			addLine("<img class=\"contents-image\" src=\"" + imageFilename + "\"/>");
			addLine(endDiv());
		}

		if (layout.hasText()) {
			addLine("<div class=\"contents-text-block contents-text-block-base\">");

			// some items won't have title or subtitle text
			if (item.hasTitle() && mShowTitles) {
				String title = getText(item.getTitle());
				String styleName = item.isHeading() ? "contents-heading-title" :
					"contents-title";
				addLine("<div class=\"" + styleName + "\">" + formatText(title) + "</div>");
			}

			if (item.hasSubtitle() && mShowSubtitles) {
				// filter by interface language
				String subtitle = getText(item.getSubtitle());
				String styleName = item.isHeading() ? "contents-heading-subtitle" :
					"contents-subtitle";
				addLine("<div class=\"" + styleName + "\">" + formatText(subtitle) + "</div>");
			}

			// The reference line needs all of these: SAB configuration, a non-heading item, a
			// reference link, the show-reference feature, a book that is neither Bloom nor quiz,
			// and a non-blank display string.
			boolean showReference = item.getFeatures().hasFeature("show-reference");
			if (isSab() && !item.isHeading() && item.isLinkToReference() && showReference) {
				Reference ref = item.getReference();
				if (ref != null && !Book.isBloomBook(book) && !Book.isQuizBook(book)) {
					String refToDisplay = mLibrary.getReferenceDisplayString(bc, ref);
					if (StringUtils.isNotBlank(refToDisplay)) {
						addLine("<div class=\"contents-ref\">" + refToDisplay + "</div>");
					}
				}
			}

			addLine(endDiv());
		}

		// Closes the layout div, then the outer heading or item block.
		addLine(endDiv());
		addLine(endDiv());

		// Headings advance the index too, so the I-n numbers count every single-row item in order,
		// not only the clickable ones.
		mItemIndex++;
	}

	private boolean isSab() {
		return mLibrary.getConfig().isSab();
	}

	/**
	 * Returns a ready-to-append attribute with a leading space, or an empty string when no style
	 * applies, so callers can concatenate it unconditionally.
	 */
	private String getItemStyleAttr(ContentsItem item) {
		String style = getItemStyle(item);
		return StringUtils.isNotBlank(style) ? " style=\"" + style + "\"" : "";
	}

	private String getItemStyle(ContentsItem item) {
		String style = "";

		// Formatting types other than CUSTOM and NONE add nothing here, leaving the CSS class
		// rules in effect.
		ContentsItemFormattingType backgroundType = item.getBackgroundType();
		switch (backgroundType) {
			case CUSTOM:
				ColorDef colorDef = item.getCustomBackgroundColor(getDefaultColorDef());
				// The colour is taken for the current theme, so the inline value follows the theme
				// active at render time.
				String backColor = colorDef.getColorString(mLibrary.getConfig().getCurrentColorTheme());
				style += "background-color: " + backColor + ";";
				break;

			case NONE:
				// NONE also removes rounding and shadow so the block blends into the page.
				style += "background-color: inherit;";
				style += " border-radius: 0;";
				style += " box-shadow: none;";
				break;
		}

		ContentsItemFormattingType paddingType = item.getPaddingType();
		switch (paddingType) {
			case CUSTOM:
				// The order is top, right, bottom, left, as CSS expects. For example, 4, 8, 4, 8
				// gives " padding: 4px 8px 4px 8px;".
				style += " padding: " + item.getPaddingTop() + "px " + item.getPaddingRight() + "px " +
					item.getPaddingBottom() + "px " + item.getPaddingLeft() + "px;";
				break;

			case NONE:
				style += " padding: 0;";
				break;
		}

		return style;
	}

	private ColorDef getDefaultColorDef() {
		return mLibrary.getConfig().getColorDefs().getFromName("ContentsItemBlockRefColor");
	}

	private void addCarousel(ContentsItem item) {
		// An empty carousel writes nothing at all, not even its heading.
		List<ContentsItem> visibleSubItems = getVisibleSubItems(item);
		if (visibleSubItems.isEmpty()) {
			return;
		}

		addLine("<div class=\"contents-carousel\">");
		addHeadingAboveItems(item, "carousel");
		addLine("<div class=\"contents-carousel-row\">");

		// Defaults to 3. Only n1 to n5 have width rules in getContentsSpecificStyles, so other
		// values leave item width to the content.
		int numVisibleItems = item.getFeatures().getIntegerValue("visible-items", 3);
		String numStyle = "n" + numVisibleItems;
		addLine("<div class=\"contents-carousel-inner " + numStyle + "\">");

		for (ContentsItem subItem : visibleSubItems) {
			// determine reference from item
			BookChapter bookInfo = getBookCollectionAndBookForItem(subItem);

			// Each sub-item consumes its own index, so carousel items are clickable like single
			// items.
			String idAttr = " id=\"I-" + mItemIndex + "\"";
			String tabIndexAttr = " tabindex=\"0\"";
			String styleAttr = getItemStyleAttr(subItem);
			addLine("<div class=\"contents-carousel-item-block contents-carousel-item-block-base\"" + idAttr + styleAttr + tabIndexAttr + ">");

			ContentsItemLayoutType layout = subItem.getLayoutType();
			if (layout.hasImage() && subItem.hasImage()) {
				String imageFilename = getFullImageFilename(subItem.getImageFilename(),
					bookInfo.getBookCollection(), bookInfo.getBook());
				// The alt text is the title in the current interface language.
				addLine("<img src=\"" + imageFilename + "\" alt=\"" + getText(subItem.getTitle()) + "\"/>");
			}

			if (layout.hasText() && subItem.hasTitleOrSubtitle()) {
				addLine("<div class=\"contents-carousel-item-text-block\">");
				if (subItem.hasTitle()) {
					String title = getText(subItem.getTitle());
					addLine("<div class=\"contents-carousel-item-title-block " +
						"contents-carousel-item-title\">" + formatText(title) + "</div>");
				}
				if (subItem.hasSubtitle()) {
					String subtitle = getText(subItem.getSubtitle());
					addLine("<div class=\"contents-carousel-item-subtitle-block " +
						"contents-carousel-item-subtitle\">" + formatText(subtitle) + "</div>");
				}
				addLine(endDiv());
			}

			addLine(endDiv());
			mItemIndex++;
		}

		addLine(endDiv());	// inner
		addLine(endDiv());	// row
		addLine(endDiv());	// carousel
	}

	private void addGrid(ContentsItem item) {
		List<ContentsItem> visibleSubItems = getVisibleSubItems(item);
		if (visibleSubItems.isEmpty()) {
			return;
		}

		addLine("<div class=\"contents-grid\">");
		addHeadingAboveItems(item, "grid");

		// The column count equals the number of visible sub-items, so all of them share one row;
		// width rules exist for 1 to 3 columns.
		int columns = visibleSubItems.size();
		addLine("<div class=\"contents-grid-row contents-grid-cols-" + columns + "\">");

		for (ContentsItem subItem : visibleSubItems) {
			// determine reference from item
			BookChapter bookInfo = getBookCollectionAndBookForItem(subItem);

			String idAttr = " id=\"I-" + mItemIndex + "\"";
			String tabIndexAttr = " tabindex=\"0\"";
			String styleAttr = getItemStyleAttr(subItem);
			addLine("<div class=\"contents-grid-item-block contents-grid-item-block-base\"" + idAttr + styleAttr + tabIndexAttr + ">");

			ContentsItemLayoutType layout = subItem.getLayoutType();
			if (layout.hasImage() && subItem.hasImage()) {
				String imageFilename = getFullImageFilename(subItem.getImageFilename(),
					bookInfo.getBookCollection(), bookInfo.getBook());
				addLine("<img src=\"" + imageFilename + "\" alt=\"" + getText(subItem.getTitle()) + "\"/>");
			}

			if (layout.hasText() && subItem.hasTitleOrSubtitle()) {
				addLine("<div class=\"contents-grid-item-text-block\">");
				if (subItem.hasTitle()) {
					String title = getText(subItem.getTitle());
					addLine("<div class=\"contents-grid-item-title-block " +
						"contents-grid-item-title\">" + formatText(title) + "</div>");
				}
				if (subItem.hasSubtitle()) {
					String subtitle = getText(subItem.getSubtitle());
					addLine("<div class=\"contents-grid-item-subtitle-block " +
						"contents-grid-item-subtitle\">" + formatText(subtitle) + "</div>");
				}
				addLine(endDiv());
			}

			addLine(endDiv());
			mItemIndex++;
		}

		addLine(endDiv());	// row
		addLine(endDiv());	// grid
	}

	/**
	 * Writes the optional heading of a group item, or nothing when it has neither title nor
	 * subtitle. Only feeds pass an id; their heading then becomes a clickable block that navigates
	 * to FEED-<id>.
	 */
	private void addHeadingAboveItems(ContentsItem item, String type, String id) {
		if (item.hasTitleOrSubtitle()) {
			String prefix = "contents-" + type + "-heading";
			String style = prefix;
			String idAttr = (id != null) ? (" id=\"" + id + "\"") : "";
			addLine("<div class=\"" + style + "\"" + idAttr + ">");
			if (item.hasTitle()) {
				String title = getText(item.getTitle());
				style = prefix + "-title";
				addLine("<div class=\"" + style + "\">" + formatText(title) + "</div>");
			}
			if (item.hasSubtitle()) {
				String subtitle = getText(item.getSubtitle());
				style = prefix + "-subtitle";
				addLine("<div class=\"" + style + "\">" + formatText(subtitle) + "</div>");
			}
			addLine(endDiv());
		}
	}

	private void addHeadingAboveItems(ContentsItem item, String type) {
		addHeadingAboveItems(item, type, null);
	}

	/**
	 * Filters by interface language and keeps the original order.
	 */
	private List<ContentsItem> getVisibleSubItems(ContentsItem item) {
		List<ContentsItem> result = new ArrayList<>();
		for (ContentsItem subItem : item.getSubItems()) {
			if (isShownForCurrentInterfaceLanguage(subItem)) {
				result.add(subItem);
			}
		}

		return result;
	}

	private boolean isShownForCurrentInterfaceLanguage(ContentsItem item) {
		return item.isShownForInterfaceLanguage(getCurrentInterfaceLanguage());
	}

	private String getCurrentInterfaceLanguage() {
		return mLibrary.getConfig().getTranslationMappings().getLanguage();
	}

	private void addFeed(ContentsItem item) {
		// The item's link target is the feed id; an unknown or empty feed writes nothing.
		String feedId = item.getLinkTarget();
		Feed feed = mLibrary.getFeeds().getFromId(feedId);
		if (feed == null || feed.isEmpty()) {
			return;
		}

		FeedDisplayWriter feedDisplayWriter = getFeedDisplayWriter();

		addLine("<div class=\"contents-feed\">");
		addHeadingAboveItems(item, "feed", "FEED-" + feed.getId());

		addLine("<div class=\"contents-feed-items\">");

		Features features = item.getFeatures();
		// Shows at most max-items entries (default 2). For example, max-items 3 on a five-item
		// feed writes items 0 to 2 with ids F-<feedId>-0 to F-<feedId>-2.
		int maxItems = features.getIntegerValue("max-items", 2);
		for (int i = 0; (i < maxItems) && (i < feed.getItems().size()); i++) {
			FeedItem feedItem = feed.getItems().get(i);
			// The feed writer appends into this writer's own builder, so its markup lands in order
			// between the surrounding addLine calls.
			feedDisplayWriter.addFeedItem(getHtmlStringBuilder(), feedItem, "F-" + feed.getId() + "-" + i);
		}

		addLine(endDiv());	// contents-feed-items
		addLine(endDiv());	// contents-feed
	}

	private FeedDisplayWriter getFeedDisplayWriter() {
		// A new feed writer is made for each feed item, with the same library and export type.
		FeedDisplayWriter feedDisplayWriter = new FeedDisplayWriter(mLibrary, getExportType());

		// share the list of feed image filenames with the feed writer
		feedDisplayWriter.setImageFilenames(getFeedImageFilenames());

		return feedDisplayWriter;
	}

	private void addVideo(ContentsItem item) {
		addLine("<div class=\"contents-video\">");
		addLine(endDiv());
	}

	private void addVerseOfTheDay(ContentsItem item) {
		// the image URI comes directly from the callback
		String imageDataUri = (mVerseOfTheDayDisplayCallback != null) ? mVerseOfTheDayDisplayCallback.getImageDataUri() : null;
		// Without a callback, or with a blank URI, the item is skipped but the index still
		// advances, so later ids match those of a render in which the image exists.
		if (StringUtils.isBlank(imageDataUri)) {
			// no image available; skip rendering this item
			mItemIndex++;
			return;
		}

		addHeadingAboveItems(item, "verse-of-the-day");

		String link = "I-" + mItemIndex;
		String styleAttr = getItemStyleAttr(item);
		String tabIndexAttr = " tabindex=\"0\"";
		String blockStyle = "contents-verse-of-the-day-block contents-item-block contents-item-block-base";
		// The reference text also serves as the escaped alt text, with a fixed label used when it
		// is blank.
		String referenceText = (mVerseOfTheDayDisplayCallback != null) ? mVerseOfTheDayDisplayCallback.getReferenceText() : "";
		// Both icons are drawn in white on a 35%-opaque black disc.
		String shareIconColor = "#FFFFFF";
		String shareIconBackground = "rgba(0,0,0,0.35)";

		addLine("<div class=\"" + blockStyle + "\" id=\"" + link + "\"" + styleAttr + tabIndexAttr + ">");
		String alt = StringUtils.isNotBlank(referenceText) ? referenceText : "Verse of the Day";
		addLine("<img class=\"contents-verse-of-the-day-image\" src=\"" + imageDataUri + "\" alt=\"" + HtmlUtils.escapeHtml(alt) + "\"/>");
		// edit icon
		addLine("<div class=\"contents-verse-of-the-day-edit\" style=\"color:" + shareIconColor + "; background:" + shareIconBackground + ";\">");
		addLine("<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\"><path fill=\"currentColor\" d=\"M21,19V5c0,-1.1 -0.9,-2 -2,-2H5c-1.1,0 -2,0.9 -2,2v14c0,1.1 0.9,2 2,2h14c1.1,0 2,-0.9 2,-2zM8.5,13.5l2.5,3.01L14.5,12l4.5,6H5l3.5,-4.5z\"/></svg>");
		addLine(endDiv());
		// share icon
		addLine("<div class=\"contents-verse-of-the-day-share\" style=\"color:" + shareIconColor + "; background:" + shareIconBackground + ";\">");
		addLine("<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\"><path fill=\"currentColor\" d=\"M18 16.08c-.76 0-1.44.30-1.96.77L8.91 12.7c.05-.23.09-.46.09-.7s-.04-.47-.09-.7l7.05-4.11A2.99 2.99 0 0 0 18 7.91 3 3 0 1 0 15 5c0 .24.04.47.09.7L8.04 9.81A3 3 0 1 0 8.04 14.2l7.12 4.18c-.05.20-.08.41-.08.62a2.92 2.92 0 1 0 2.92-2.92z\"/></svg>");
		addLine(endDiv());
		addLine(endDiv()); // contents-verse-of-the-day-block

		mItemIndex++;
	}

	private BookChapter getBookCollectionAndBookForItem(ContentsItem item) {
		return getBookCollectionAndBookForItem(mLibrary, item);
	}

	/**
	 * Static and public, needing only the library. An explicit collection id wins, otherwise the
	 * library's first collection is used, and the book is looked up only when a collection was
	 * found.
	 */
	public static BookChapter getBookCollectionAndBookForItem(AppLibrary library, ContentsItem item) {
		BookCollection bc = null;
		Book book = null;

		// Only reference targets resolve to a book collection and book;
		// anything else leaves both null.
		if (item.isLinkToReference()) {
			Reference ref = item.getReference();
			if (ref.hasBookCollectionId()) {
				bc = library.getBookCollection(ref.getBookCollectionId());
			} else {
				bc = library.getFirstBookCollection();
			}

			if (bc != null) {
				book = bc.getBook(ref.getBookId());
			}
		}

		return new BookChapter(bc, book);
	}

	/**
	 * Falls back from the interface language to the default entry, then to the first text. For
	 * example, with interface language fr and no fr text, the default entry is used.
	 */
	private String getText(Translations translations) {
		String lang = getCurrentInterfaceLanguage();
		String text = translations.getString(lang);
		if (StringUtils.isBlank(text)) {
			text = translations.getString(Translations.DEFAULT);
		}
		if (StringUtils.isBlank(text)) {
			text = translations.getFirstText();
		}
		return text;
	}

	private String formatText(String text) {
		String result = text;
		// replace tildes with non-breaking spaces
		if (result.contains("~")) {
			result = result.replaceAll("~", mNbsp);
		}
		return result;
	}

	private Contents getContents() {
		return mLibrary.getContents();
	}

	/**
	 * Cache key example: cover.png in collection C01 and book B1 gives cover.png|C01|B1; with no
	 * collection or book it is cover.png||.
	 */
	private String getFullImageFilename(String imgFilename, BookCollection bc, Book book) {
		// Use a composite cache key because the same image filename can map to different
		// full paths depending on which book collection and book it belongs to.
		String cacheKey = imgFilename + "|" + ((bc != null) ? bc.getId() : "") + "|" +
			((book != null) ? book.getBookId() : "");
		if (mImageFileCache.containsKey(cacheKey)) {
			return mImageFileCache.get(cacheKey);
		}

		// Without a callback the filename is used as given and only gets the base URL prefix.
		String filename = imgFilename;

		if (mCallback != null) {
			if ((bc != null) && (book != null)) {
				String withoutPrefix = getIllustrationFullPathAndFilename(imgFilename);
				// path of the image within the Bloom book's own folder
				String bloomFilename = "books/" + bc.getId() + "/" +
					book.getBookId() + "/" + imgFilename;
				// Prefer the standard illustrations folder when the file exists there;
				// otherwise fall back to the Bloom book's own folder.
				if (mCallback.fileExists(withoutPrefix)) {
					filename = withoutPrefix;
				} else if (book.isUsingBloomPlayer() && mCallback.fileExists(bloomFilename)) {
					filename = bloomFilename;
				}
			} else {
				// Without a collection and book, the illustrations path is used without an
				// existence check.
				filename = getIllustrationFullPathAndFilename(imgFilename);
			}
		}

		String result = addBaseUrl(filename);
		// The cached value already includes the base URL. Because existence results are cached
		// too, a file added later is found only after clearImageCache.
		mImageFileCache.put(cacheKey, result);
		return result;
	}

	/**
	 * Empties the path cache so that the next render repeats the existence checks through the
	 * callback.
	 */
	public void clearImageCache() {
		if (mImageFileCache != null) {
			mImageFileCache.clear();
		}
	}

	protected String getFullIconFilename(String filename) {
		// HTML export keeps icons under images/; for example, ic_lock_black_24.png becomes
		// images/ic_lock_black_24.png before the base URL is added.
		String fullFilename = (mExportType == ExportType.HTML) ? "images/" + filename : filename;
		return addBaseUrl(fullFilename);
	}

	private void writeHead(ContentsScreen screen) {
		startHead();
		addMetaCharsetUtf8();
		addMetaTurnOffZoom();
		// The title uses the screen's first text, not the interface-language lookup that getText
		// performs.
		addLine("<title>Contents - " + screen.getTitle().getFirstText() + "</title>");
		writeStyles();
		endHead();
		addLine("");
	}

	private void writeStyles() {
		addLine("<style type=\"text/css\">");
		writeCssElements();
		addLine("</style>");
	}

	private void writeCssElements() {
		// write the styles from user interface file
		Config config = mLibrary.getConfig();
		// Fonts are written first, straight into the mHtml buffer, ahead of the rule loop.
		writeFontsToCss(config.getFonts(), getFontDir(), mHtml);

		// override the body font size if a Contents font size has been selected
		int fontSize = config.getContentsFontSize();
		// Only a positive size overrides; 0 keeps the configured body size. This runs before the
		// loop below that writes the configured styles.
		if (fontSize > 0) {
			Style bodyStyle = config.getStyles().getStyle("body.contents");
			bodyStyle.addOrModifyDeclaration("font-size", config.getContentsFontSize() + "px");
		}

		ColorDefs colorDefs = config.getColorDefs();
		String colorTheme = config.getCurrentColorTheme();

		// for export, use line breaks with each CSS rule for readability and debugging
		// for internal app use, generate them all on one line
		CssRuleStyle cssStyle = (mExportType == ExportType.HTML) ? CssRuleStyle.MULTI_LINE :
			CssRuleStyle.SINGLE_LINE;
		// Only styles that pass isStyleNeeded are written out.
		for (Style style : config.getStyles()) {
			if (isStyleNeeded(style)) {
				String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());
				addLine(cssRule);
			}
		}

		addLine("#content {");
		// Fixed-width export centres a column at most 300px wide. The app layout instead
		// suppresses the tap highlight, with the transparent value following the rgba one.
		if (isHtmlLayout()) {
			addLine("    width: 100%;");
			addLine("    max-width: 300px;");
			addLine("    margin: 0 auto;");
		} else {
			addLine("    -webkit-tap-highlight-color: rgba(0,0,0,0);");	// disable highlight
			addLine("    -webkit-tap-highlight-color: transparent;");		// disable highlight
		}
		addLine("}");
		addLine("");

		// write styles needed for views of contents items
		Styles contentsStyles = getContentsSpecificStyles();

		// add feed section styles from FeedDisplayWriter
		FeedDisplayWriter.writeFeedCssElements(contentsStyles);

		// Built-in rules come after the configured ones, so at equal specificity they take
		// precedence in the cascade.
		for (Style style : contentsStyles) {
			String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());
			addLine(cssRule);
		}

		// These overrides follow the built-in rules so they take precedence. The buttons shrink
		// from 40px to 30px; share at right 8px spans 8 to 38px and edit at 46px leaves an 8px
		// gap, matching the 10px gap of the default 10px and 60px positions.
		if (isHtmlLayout()) {
			// smaller Verse of the Day icon buttons for the fixed-width layout
			addLine("div.contents-verse-of-the-day-edit, div.contents-verse-of-the-day-share {");
			addLine("    bottom: 8px;");
			addLine("    width: 30px;");
			addLine("    height: 30px;");
			addLine("}");
			addLine("div.contents-verse-of-the-day-edit {");
			addLine("    right: 46px;");
			addLine("}");
			addLine("div.contents-verse-of-the-day-share {");
			addLine("    right: 8px;");
			addLine("}");
			addLine("div.contents-verse-of-the-day-edit svg, div.contents-verse-of-the-day-share svg {");
			addLine("    width: 18px;");
			addLine("    height: 18px;");
			addLine("}");
		}
	}

	/**
	 * Keeps named, non-UI styles whose name is body in any case or contains contents or feed
	 * (case-sensitive). For example, body.contents and BODY qualify, but div.Feed does not.
	 */
	private static boolean isStyleNeeded(Style style) {
		boolean result = false;

		String styleName = style.getName();
		if (StringUtils.isNotBlank(styleName)) {
			if (!StyleName.isUserInterfaceStyle(styleName)) {
				result = styleName.equalsIgnoreCase("body") ||
					styleName.contains("contents") ||
					styleName.contains("feed");
			}
		}

		return result;
	}

	private static Styles getContentsSpecificStyles() {
		// A new Styles is built on every call, so additions made to the returned object do not
		// reach later calls.
		Styles contentsStyles = new Styles();

		// contents view item styles
		contentsStyles.addStyle("div.contents-item-block-base", "position: relative; " +
			"cursor: pointer;");
		// Hover uses the colour name ContentsItemTouchColor, the same name writeJavaScriptAtEnd
		// looks up for the tap highlight.
		contentsStyles.addStyle("div.contents-item-block-base:hover",
			"background-color: ContentsItemTouchColor;");
		contentsStyles.addStyle("div.contents-heading-block-base",
			"position: relative;");
		contentsStyles.addStyle("div.contents-text-block-base",
			"text-align: left;");
		contentsStyles.addStyle("div.contents-layout-horizontal",
			"display: flex; flex-direction: row; align-items: center;");
		contentsStyles.addStyle("div.contents-layout-vertical",
			"display: flex; flex-direction: column;");
		contentsStyles.addStyle("div.contents-layout-reverse", "flex-direction: row-reverse");
		contentsStyles.addStyle("div.contents-layout-horizontal .contents-text-block",
			"flex: 1 1 auto;");
		contentsStyles.addStyle("div.contents-layout-horizontal .contents-image-block",
			"float:none; margin:0; flex:0 0 auto;");
		contentsStyles.addStyle("div.contents-layout-vertical .contents-image-block",
			"float:none; margin:0; margin-bottom: 6px;");
		contentsStyles.addStyle("div.contents-layout-horizontal .contents-image-block",
			"margin-right:12px;");
		contentsStyles.addStyle("div.contents-layout-horizontal.contents-layout-reverse .contents-image-block",
			"margin-left:12px; margin-right:0;");
		contentsStyles.addStyle("img.contents-image",
			"width:100%; height:auto; display:block;");

		// locked items show a folded corner in the top-right
		contentsStyles.addStyle("div.contents-item-locked", "position: relative; " +
			"overflow: hidden;");
		// A zero-size box whose transparent left border and yellow top border meet at a diagonal
		// forms a triangle; the later border-width sets both borders to 70px.
		contentsStyles.addStyle("div.contents-item-locked::after", "content: ''; " +
			"position: absolute; top: 0; right: 0; width: 0; height: 0; border-left: 50px solid " +
			"transparent; border-top: 50px solid yellow; background-size: cover; border-width: 70px;");
		contentsStyles.addStyle("div.contents-item-locked-image", "position:absolute; top:8px; right:8px; z-index:10;");
		contentsStyles.addStyle("div.contents-item-audio-image", "position:absolute; bottom:8px; right:8px; width:24px; height:24px; z-index:10;");

		// verse of the day styles
		contentsStyles.addStyle("div.contents-verse-of-the-day-block", "padding:0; overflow:hidden; position:relative; margin-bottom:10px;");
		contentsStyles.addStyle("img.contents-verse-of-the-day-image", "width:100%; height:auto; display:block;");
		contentsStyles.addStyle("div.contents-verse-of-the-day-edit, div.contents-verse-of-the-day-share", "position:absolute; bottom:10px; width:40px; height:40px; display:flex; align-items:center; justify-content:center; border:none; border-radius:50%; box-shadow:none; z-index:20;");
		contentsStyles.addStyle("div.contents-verse-of-the-day-edit", "right:60px;");
		contentsStyles.addStyle("div.contents-verse-of-the-day-share", "right:10px;");
		contentsStyles.addStyle("div.contents-verse-of-the-day-edit svg, div.contents-verse-of-the-day-share svg", "width:24px; height:24px; display:block;");

		// carousel styles
		contentsStyles.addStyle("div.contents-carousel-row", "overflow-x: auto; " +
			"overflow-y: hidden; -webkit-overflow-scrolling: touch; white-space: nowrap; " +
			"padding: 8px 0;");
		contentsStyles.addStyle("div.contents-carousel-inner", "display: " +
			"-webkit-flex; display: flex; -webkit-flex-direction: row; flex-direction: row; " +
			"-webkit-flex-wrap: nowrap; flex-wrap: nowrap; -webkit-align-items: stretch; " +
			"align-items: stretch; padding-right: 1px;");
		contentsStyles.addStyle("div.contents-carousel-item-block-base", "flex: 0 0 auto; " +
			"margin-right:10px; vertical-align: top; box-sizing: border-box; white-space: " +
			"normal; cursor: pointer;");
		contentsStyles.addStyle("div.contents-carousel-item-block-base:hover",
			"background-color: ContentsItemTouchColor;");
		contentsStyles.addStyle("div.contents-carousel-inner > .contents-carousel-item-block-base:last-child",
			"margin-right: 0;");
		// width of carousel item blocks based upon number of visible items, n1,...,n5
		contentsStyles.addStyle(".contents-carousel-inner.n1 .contents-carousel-item-block-base",
			"width: calc((100% - (0 * 10px)) / 1.20);");
		contentsStyles.addStyle(".contents-carousel-inner.n2 .contents-carousel-item-block-base",
			"width: calc((100% - (1 * 10px)) / 2.20);");
		contentsStyles.addStyle(".contents-carousel-inner.n3 .contents-carousel-item-block-base",
			"width: calc((100% - (2 * 10px)) / 3.25);");
		contentsStyles.addStyle(".contents-carousel-inner.n4 .contents-carousel-item-block-base",
			"width: calc((100% - (3 * 10px)) / 4.30);");
		contentsStyles.addStyle(".contents-carousel-inner.n5 .contents-carousel-item-block-base",
			"width: calc((100% - (4 * 10px)) / 5.30);");
		contentsStyles.addStyle("div.contents-carousel-item-block img", "width: 100%;");
		contentsStyles.addStyle("div.contents-carousel-item-text-block", "padding-top: 6px; " +
			"padding-bottom: 6px;");
		contentsStyles.addStyle("div.contents-carousel-item-title-block", "display: block; " +
			"width: 100%; white-space: normal; overflow-wrap: break-word; word-wrap: break-word;");
		contentsStyles.addStyle("div.contents-carousel-item-subtitle-block", "padding-top: " +
			"4px; display: block; width: 100%; white-space: normal; overflow-wrap: break-word; " +
			"word-wrap: break-word;");

		// grid styles
		contentsStyles.addStyle("div.contents-grid-row",
			"display: -webkit-box; display: -webkit-flex; display: flex; -webkit-flex-wrap: wrap; " +
			"flex-wrap: wrap; justify-content: space-between; padding: 8px 0;");

		// each number of columns preserves equal width of each column and margins
		contentsStyles.addStyle("div.contents-grid-cols-1 .contents-grid-item-block", "width: 100%;");
		// With space-between the leftover width becomes the gap. For example, two columns in a
		// 310px row are (310 - 10) / 2 = 150px each, with a 10px gap.
		contentsStyles.addStyle("div.contents-grid-cols-2 .contents-grid-item-block",
			"width: calc((100% - 10px) / 2);");
		contentsStyles.addStyle("div.contents-grid-cols-3 .contents-grid-item-block",
			"width: calc((100% - (2 * 10px)) / 3);");

		contentsStyles.addStyle("div.contents-grid-item-block-base",
			"flex: 0 0 auto; box-sizing: border-box; cursor: pointer;");
		contentsStyles.addStyle("div.contents-grid-item-block-base:hover",
			"background-color: ContentsItemTouchColor;");
		contentsStyles.addStyle("div.contents-grid-item-block-base img", "width: 100%;");

		contentsStyles.addStyle("div.contents-grid-item-text-block", "padding-top: 6px; " +
			"padding-bottom: 6px;");
		contentsStyles.addStyle("div.contents-grid-item-title-block", "display: block; " +
			"width: 100%; white-space: normal; overflow-wrap: break-word; word-wrap: break-word;");
		contentsStyles.addStyle("div.contents-grid-item-subtitle-block", "padding-top: " +
			"4px; display: block; width: 100%; white-space: normal; overflow-wrap: break-word; " +
			"word-wrap: break-word;");

		// feed styles
		contentsStyles.addStyle("div.contents-feed-heading", "position: relative; cursor: " +
			"pointer;");
		contentsStyles.addStyle("div.contents-feed-heading:hover",
			"background-color: ContentsItemTouchColor;");

		return contentsStyles;
	}

	/**
	 * Generate the Contents-specific CSS rules, each on a single line.
	 * Reuses getContentsSpecificStyles() to stay in sync with the generated HTML.
	 */
	public static String getContentsCss(ColorDefs colorDefs, String colorTheme) {
		// The output is always single-line. sbBuilder is a scratch builder passed to each
		// getCssRule call and is kept separate from the result.
		StringBuilder sb = new StringBuilder();
		StringBuilder sbBuilder = new StringBuilder();
		CssRuleStyle cssStyle = CssRuleStyle.SINGLE_LINE;

		Styles contentsStyles = getContentsSpecificStyles();
		for (Style style : contentsStyles) {
			String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, sbBuilder);
			sb.append(cssRule).append(NEWLINE);
		}
		return sb.toString();
	}

	private void writeJavaScriptAtEnd() {
		// highlight color for a tapped item, from the current color theme
		String colorTheme = mLibrary.getConfig().getCurrentColorTheme();
		// The highlight colour is resolved once here and written into the script as a literal, so
		// a theme change needs a new render.
		String highlightColor = mLibrary.getConfig().getColorDefs().getColorStringFromName("ContentsItemTouchColor", colorTheme);

		addLine("function onClickItem(e) {");
		addLine("    e.stopPropagation();");
		addLine("    var target = e.target;");
		// Walks up from the tapped element to the nearest ancestor with an id. For example, an
		// image inside an item block resolves to the block's I-n id.
		addLine("    while (target.id == '') { target = target.parentNode; }");
		addLine("    target.style.background='" + highlightColor + "';");
		// The 100ms delay lets the highlight paint before navigation starts.
		addLine("    setTimeout(function() {");
		addLine("        window.location.href = target.id;");
		addLine("    }, 100);");
		addLine("    return false;");
		addLine("}");
		addLine("");
		// The audio image carries its own A-n id, so the walk stops at once. stopPropagation keeps
		// the surrounding item block's handler from also navigating.
		addLine("function onClickAudioItem(e) {");
		addLine("    e.stopPropagation();");
		addLine("    var target = e.target;");
		addLine("    while (target.id == '') { target = target.parentNode; }");
		addLine("    window.location.href = target.id;");
		addLine("    return false;");
		addLine("}");
		addLine("");
		// Verse of the Day share action: navigates to an "S-<x>-<y>" URL with the tap
		// position scaled by devicePixelRatio
		addLine("function onClickVerseOfTheDayShare(e) {");
		addLine("    e.stopPropagation();");
		addLine("    var scale = window.devicePixelRatio || 1;");
		// Example: a tap at 100, 50 on a device with ratio 2 navigates to S-200-100.
		addLine("    window.location.href = 'S-' + Math.round(e.clientX * scale) + '-' + Math.round(e.clientY * scale);");
		addLine("    return false;");
		addLine("}");
		addLine("");
		// Verse of the Day edit action: navigates to "E-"
		addLine("function onClickVerseOfTheDayEdit(e) {");
		addLine("    e.stopPropagation();");
		addLine("    window.location.href = 'E-';");
		addLine("    return false;");
		addLine("}");
		addLine("");
		// Only images whose parent has the audio class get the audio handler.
		addLine("var els = document.getElementsByTagName('img');");
		addLine("");
		addLine("for (var i = 0; i < els.length; i++) {");
		addLine("    if (els[i].parentNode.className.indexOf('contents-item-audio-image') >= 0) {");
		addLine("        els[i].addEventListener('click', onClickAudioItem, false);");
		addLine("    }");
		addLine("}");
		addLine("els = document.getElementsByTagName('div');");
		addLine("");
		addLine("for (var i = 0; i < els.length; i++) {");
		// Edit and share are tested first, and the else-if chain gives each div at most one
		// handler. Matching is by substring, so any class containing these names qualifies.
		addLine("    if (els[i].className.indexOf('contents-verse-of-the-day-edit') >= 0) {");
		addLine("        els[i].addEventListener('click', onClickVerseOfTheDayEdit, false);");
		addLine("    } else if (els[i].className.indexOf('contents-verse-of-the-day-share') >= 0) {");
		addLine("        els[i].addEventListener('click', onClickVerseOfTheDayShare, false);");
		// The Verse of the Day block has contents-item-block in its class, so a tap on it outside
		// the two buttons navigates like an item.
		addLine("    } else if ((els[i].className.indexOf('contents-item-block') >= 0) ||");
		addLine("        (els[i].className.indexOf('contents-grid-item-block') >= 0) ||");
		addLine("        (els[i].className.indexOf('contents-carousel-item-block') >= 0) ||");
		addLine("        (els[i].className.indexOf('contents-feed-heading') >= 0) ||");
		addLine("        (els[i].className.indexOf('feed-item-base') >= 0)) {");
		addLine("        els[i].addEventListener('click', onClickItem, false);");
		addLine("    }");
		addLine("}");
		addLine("");
		addDarkenColorForHoverFunction();
		addLine("");
		// set up hover handling once the document has been parsed
		addLine("document.addEventListener('DOMContentLoaded', function() {");
		addLine("    setupHoverBlocks('.contents-item-block-base');");
		addLine("    setupHoverBlocks('.contents-grid-item-block-base');");
		addLine("    setupHoverBlocks('.contents-carousel-item-block-base');");
		addLine("    setupHoverBlocks('.contents-feed-heading');");
		addLine("});");
	}

	/**
	 * Set the callback for file existence checks
	 */
	public void setCallback(ContentsDisplayCallback callback) {
		mCallback = callback;
	}

	/**
	 * Set the callback for Verse of the Day display-only rendering.
	 */
	public void setVerseOfTheDayDisplayCallback(VerseOfTheDayDisplayCallback callback) {
		mVerseOfTheDayDisplayCallback = callback;
	}

	private List<String> getFeedImageFilenames() {
		if (mFeedImageFilenames == null) {
			mFeedImageFilenames = new ArrayList<>();
		}
		return mFeedImageFilenames;
	}

	/**
	 * Replaces the list given to feed writers created afterwards; with a null argument,
	 * getFeedImageFilenames creates a new empty list on its next use.
	 */
	public void setFeedImageFilenames(List<String> imageFilenames) {
		mFeedImageFilenames = imageFilenames;
	}
}
