/*
 * Builds the HTML page for the audio download screen and the JavaScript calls that update that
 * page while it is shown. buildDownloadPageItems reads a page string of the form
 * "collectionId|bookId" and chooses one of three levels: book collections, the books of one
 * collection, or the chapters of one book. It stores the resulting items in mDownloadPageItems.
 * getHtmlForDownloads then renders those items with CSS and an embedded script. The getJs methods
 * return calls to that script's functions, and they address each item by the zero-based index used
 * in its ITEM-, INFO-, PROGRESS- and IMG- element ids. Most public methods read
 * mDownloadPageItems, so a build call must come before them.
 */
package org.renvaren.app.lib.scripture.download;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.renvaren.app.lib.common.AppConfig;
import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.AudioSource;
import org.renvaren.app.lib.common.config.AudioSourceType;
import org.renvaren.app.lib.common.config.MediaAccessMethod;
import org.renvaren.app.lib.common.config.color.ColorDefs;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.DownloadItem;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.scripture.audio.AudioDownloadItem;
import org.renvaren.app.lib.scripture.audio.AudioSection;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.config.StylesInfo;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Books;
import org.renvaren.app.lib.scripture.writer.TextWriter;

/**
 * Markup is produced with the inherited writer helpers (addLine, div, startDiv, getHtml,
 * getString), so each call to getHtmlForDownloads appends to the writer's own buffer.
 */
public class DownloadDisplayWriter extends TextWriter {
    private final AppLibrary mLibrary;
    private final Locale mLocale;
    /**
     * Read once, in the constructor. isLayoutRtl treats only the value 1 as right-to-left; every
     * other value lays the page out left-to-right.
     */
    private final int mLayoutDirection;
    /**
     * Null until buildDownloadPageItems or one of the level builders assigns it.
     * getHtmlForDownloads, getDownloadPageItem, getJsItemDownloaded, getJsItemNotDownloaded and
     * calculateProgressPercent all dereference it.
     */
    private DownloadPageItems mDownloadPageItems;

    /**
     * The locale is captured once here and later used by formatDate. A change to the default
     * locale after construction therefore does not affect dates on this page.
     */
    public DownloadDisplayWriter(AppLibrary library) {
        mLibrary = library;
        mLocale = Locale.getDefault();
        // 0 = left-to-right, 1 = right-to-left
        mLayoutDirection = library.getConfig().getRuntimeValues().getInteger("layout-direction", 0);
    }

    private AppConfig getConfig() {
        return mLibrary.getConfig();
    }

    public DownloadPageItems getDownloadPageItems() {
        return mDownloadPageItems;
    }

    /**
     * Resolves the page string twice, once for a collection and once for a book, and the level
     * follows from which of the two resolved. A book can only resolve when its collection also
     * resolves, so "book without collection" never occurs. For example, "bc1|JHN" with both found
     * gives CHAPTER, "bc1" gives BOOK, and an unknown id gives BOOK_COLLECTION.
     */
    public DownloadPageItems buildDownloadPageItems(String downloadPage) {
        BookCollection bc = getBookCollection(downloadPage);
        Book book = getBook(downloadPage);
        DownloadPageItemLevel level;
        // Neither resolved, so the page falls back to listing every collection that has audio.
        if (bc == null && book == null) {
            level = DownloadPageItemLevel.BOOK_COLLECTION;
        } else if (book != null) {
            level = DownloadPageItemLevel.CHAPTER;
        } else {
            level = DownloadPageItemLevel.BOOK;
        }

        switch (level) {
        case BOOK_COLLECTION:
            buildDownloadPageItemsForBookCollectionLevel();
            break;
        case BOOK:
            buildDownloadPageItemsForBookLevel(bc);
            break;
        case CHAPTER:
            // The chapter builder returns its result instead of assigning the field, so the result
            // is stored here. The other two builders set mDownloadPageItems themselves.
            mDownloadPageItems = buildDownloadPageItemsForChapterLevel(bc, book);
            break;
        }
        return mDownloadPageItems;
    }

    private AppLibrary getLibrary() {
        return mLibrary;
    }

    /**
     * A non-blank page string takes its first '|' part as the collection id. When split yields no
     * parts, the whole string is used as the id instead. A blank string selects a collection
     * automatically.
     */
    private BookCollection getBookCollection(String downloadPage) {
        BookCollection bc = null;
        if (StringUtils.isNotBlank(downloadPage)) {
            List<String> parts = StringUtils.split(downloadPage, '|', true);
            // An id with no match in the library leaves bc null, which buildDownloadPageItems
            // treats as the collection level.
            String bcId = (parts.isEmpty() ? downloadPage : parts.get(0));
            bc = getLibrary().getBookCollection(bcId);
        } else {
            // When there are several collections, a blank page goes straight into a collection
            // only if exactly one of them has audio files. With a single collection, that
            // collection is used whether or not it has audio.
            if (isMultipleBookCollections()) {
                List<BookCollection> bcWithAudioFiles = getLibrary().getBookCollectionsWithAudioFiles();
                if (bcWithAudioFiles.size() == 1) {
                    bc = bcWithAudioFiles.get(0);
                }
            } else {
                bc = getLibrary().getFirstBookCollection();
            }
        }
        return bc;
    }

    /**
     * A book is found only through a resolved collection. With a page string, the second '|' part
     * is the book id, so "bc1|JHN" looks up "JHN" in bc1. With a blank string, the only book is
     * chosen when exactly one book in the collection has audio files.
     */
    private Book getBook(String downloadPage) {
        Book book = null;

        BookCollection bc = getBookCollection(downloadPage);
        if (StringUtils.isNotBlank(downloadPage)) {
            List<String> parts = StringUtils.split(downloadPage, '|', true);
            // The size check alone guarantees a second part exists; a single-part string such as
            // "bc1" leaves book null and yields the book level.
            if ((bc != null) && (!parts.isEmpty()) && (parts.size() > 1)) {
                String bookId = parts.get(1);
                book = bc.getBook(bookId);
            }
        } else if (bc != null) {
            Books booksWithAudioFiles = bc.getBooksWithAudioFiles();
            if (booksWithAudioFiles.size() == 1) {
                book = booksWithAudioFiles.get(0);
            }
        }
        return book;
    }

    /**
     * Picks the page title and whether to show the select-all row from the current level. At the
     * collection level the title is the localized Download_Title, and no select-all row is shown
     * there. A null collection or book at the lower levels leaves an empty title and no select-all
     * row.
     */
    public String getHtmlForDownloads() {
        boolean hasSelectAllCheckbox = false;
        String title = "";
        switch (mDownloadPageItems.getLevel()) {
        case BOOK_COLLECTION:
            title = getString("Download_Title");
            break;
        case BOOK:
            BookCollection bc = mDownloadPageItems.getBookCollection();
            if (bc != null) {
                title = bc.getName().getFirstString();
                hasSelectAllCheckbox = hasSelectAllCheckbox(bc);
            }
            break;
        case CHAPTER:
            Book book = mDownloadPageItems.getBook();
            if (book != null) {
                title = book.getName();
                hasSelectAllCheckbox = hasSelectAllCheckbox(book);
            }
            break;
        }
        return getHtmlForDownloadItems(title, hasSelectAllCheckbox);
    }

    private boolean isMultipleBookCollections() {
        return (mLibrary.getBookCollections().size() > 1);
    }

    /**
     * Writes the page as a head with the inline CSS, then a body with the title, an optional
     * select-all row and one block per item. The script comes last so that its closing statements,
     * which attach click listeners, find every item element already in the document.
     */
    private String getHtmlForDownloadItems(String title, boolean hasSelectAllCheckbox) {
        startHtml();

        startHead();
        addMetaCharsetUtf8();
        addMetaTurnOffZoom();
        startStyle();
        writeCssElements();
        endStyle();
        endHead();

        startBody("downloads");
        addLine(div("download-title", title));
        if (hasSelectAllCheckbox) {
            addSelectAllCheckbox();
        }
        addDownloadPageItems();
        addLine("<script>");
        writeJavaScriptAtEnd();
        addLine("</script>");
        endBody();
        endHtml();
        return getHtml();
    }

    /**
     * Lists only collections that have audio files, as rows that cannot be selected; tapping one
     * opens it. State is derived from the file-count percentage, so the row shows DOWNLOADED only
     * at exactly 100.
     */
    private void buildDownloadPageItemsForBookCollectionLevel() {
        // The field must be set before the loop because calculateProgressPercent reads the level
        // from mDownloadPageItems, not from the item.
        mDownloadPageItems = new DownloadPageItems(DownloadPageItemLevel.BOOK_COLLECTION);
        for (BookCollection bc : mLibrary.getBookCollections()) {
            if (bc.hasAudioFiles()) {
                DownloadPageItem pageItem = mDownloadPageItems.addItem(bc.getId());
                pageItem.setBookCollection(bc);
                pageItem.setName(bc.getName().getFirstString());
                pageItem.setSelectable(false);
                int percent = calculateProgressPercent(pageItem);
                pageItem.setProgress(percent);
                if (percent < 100) {
                    pageItem.setDownloadState(DownloadPageItemState.NOT_DOWNLOADED_YET);
                } else {
                    pageItem.setDownloadState(DownloadPageItemState.DOWNLOADED);
                }
            }
        }
    }

    /**
     * Lists the books of one collection that have audio files. Books whose every resolved source
     * is streaming-only are left out. Books whose audio all comes from app assets appear but
     * cannot be selected and are marked as not needing a download. Other books are selectable and
     * get a percentage from their found and total file counts.
     */
    private void buildDownloadPageItemsForBookLevel(BookCollection bc) {
        mDownloadPageItems = new DownloadPageItems(DownloadPageItemLevel.BOOK);
        for (Book book : bc.getBooks()) {
            if (book.hasAudioFiles()) {
                boolean allStreamed = isAllAudioStreamingOnly(book);
                if (!allStreamed) {
                    DownloadPageItem pageItem = mDownloadPageItems.addItem(book.getBookId());
                    pageItem.setName(book.getName());
                    pageItem.setBookCollection(bc);
                    pageItem.setBook(book);
                    boolean allInAssets = isAllAudioInAssets(book);
                    if (allInAssets) {
                        pageItem.setDownloadState(DownloadPageItemState.DOWNLOAD_NOT_REQUIRED);
                        pageItem.setSelectable(false);
                        pageItem.setProgress(100);
                    } else {
                        int percent = calculateProgressPercent(pageItem);
                        if (percent < 100) {
                            pageItem.setDownloadState(DownloadPageItemState.NOT_DOWNLOADED_YET);
                        } else {
                            pageItem.setDownloadState(DownloadPageItemState.DOWNLOADED);
                        }
                        pageItem.setProgress(percent);
                        pageItem.setSelectable(true);
                    }
                }
            }
        }
    }

    /**
     * Returns false as soon as any entry has no resolved source or a source whose type is not
     * ASSETS. A book with an empty download list therefore counts as all in assets.
     */
    private boolean isAllAudioInAssets(Book book) {
        boolean allInAssets = true;
        for (AudioInfo audioInfo : getAudioInfoListForDownloads(book)) {
            AudioFileInfo afi = audioInfo.getAudioFile();
            AudioSource audioSource = getAudioSource(afi);
            if ((audioSource == null) || (audioSource.getType() != AudioSourceType.ASSETS)) {
                allInAssets = false;
                break;
            }
        }
        return allInAssets;
    }

    /**
     * Entries without a resolved source are skipped. Any other source counts as streaming-only
     * only when it is of type DOWNLOAD or FCBH and does not list DOWNLOAD among its access
     * methods. A single source of another type (such as ASSETS) or a downloadable one makes the
     * result false. A book with no resolvable sources counts as streaming-only.
     */
    private boolean isAllAudioStreamingOnly(Book book) {
        boolean allStreamed = true;
        for (AudioInfo audioInfo : getAudioInfoListForDownloads(book)) {
            AudioFileInfo afi = audioInfo.getAudioFile();
            AudioSource audioSource = getAudioSource(afi);
            if (audioSource == null) {
                continue;
            }
            if ((audioSource.getType() != AudioSourceType.DOWNLOAD) && (audioSource.getType() != AudioSourceType.FCBH)) {
                allStreamed = false;
                break;
            }
            if (audioSource.getAccessMethods().contains(MediaAccessMethod.DOWNLOAD)) {
                allStreamed = false;
                break;
            }
        }
        return allStreamed;
    }

    private AudioSource getAudioSource(AudioFileInfo afi) {
        return mLibrary.getAudioSource(afi);
    }

    /**
     * Builds one item per chapter entry that has an audio file and a resolved source, with the
     * chapter number as the item id. DOWNLOAD and FCBH sources appear only when they allow
     * download access; all other source types always appear. State comes from the source type and
     * from whether the file was found locally.
     */
    public DownloadPageItems buildDownloadPageItemsForChapterLevel(BookCollection bc, Book book) {
        DownloadPageItems pageItems = new DownloadPageItems(DownloadPageItemLevel.CHAPTER);
        for (AudioInfo audioInfo : getAudioInfoListForDownloads(book)) {
            if (audioInfo.hasAudioFile()) {
                AudioFileInfo audioFileInfo = audioInfo.getAudioFile();

                AudioSource audioSource = getAudioSource(audioFileInfo);
                if (audioSource == null) {
                    continue;
                }
                AudioSourceType sourceType = audioSource.getType();

                boolean include;
                if ((sourceType == AudioSourceType.DOWNLOAD) || (sourceType == AudioSourceType.FCBH)) {
                    include = audioSource.getAccessMethods().contains(MediaAccessMethod.DOWNLOAD);
                } else {
                    include = true;
                }

                if (include) {
                    int chapterNumber = audioInfo.getChapterNumber();
                    // Files shipped in assets can never be downloaded, so their rows get no
                    // selectable checkbox.
                    boolean hasCheckbox = (sourceType != AudioSourceType.ASSETS);

                    DownloadPageItem pageItem = pageItems.addItem(chapterNumber);
                    pageItem.setBookCollection(bc);
                    pageItem.setBook(book);
                    pageItem.setSelectable(hasCheckbox);
                    // Size and date are copied onto the item now so that the info text can show
                    // them without looking up the file again.
                    pageItem.setName(getDownloadPageItemName(bc, book, audioInfo));

                    pageItem.setFileSize(audioFileInfo.getAudioFileSize());
                    pageItem.setDateDownloaded(audioFileInfo.getDateDownloaded());

                    // Asset files are always complete, so they get 100 percent and the
                    // contained-in-app text. Other files are either DOWNLOADED at 100 or
                    // NOT_DOWNLOADED_YET at 0, depending on isFound.
                    if (sourceType == AudioSourceType.ASSETS) {
                        pageItem.setDownloadState(DownloadPageItemState.DOWNLOAD_NOT_REQUIRED);
                        pageItem.setProgress(100);
                    } else {
                        if (audioFileInfo.isFound()) {
                            pageItem.setDownloadState(DownloadPageItemState.DOWNLOADED);
                            pageItem.setProgress(100);
                        } else {
                            pageItem.setDownloadState(DownloadPageItemState.NOT_DOWNLOADED_YET);
                            pageItem.setProgress(0);
                        }
                    }
                }
            }
        }
        return pageItems;
    }

    /**
     * Uses the library's reference display string when the entry has an audio section with a
     * reference. Otherwise it falls back to the book name, a space and the chapter number, for
     * example "John 3".
     */
    private String getDownloadPageItemName(BookCollection bc, Book book, AudioInfo audioInfo) {
        String result;
        if (audioInfo.hasAudioSection() && audioInfo.getAudioSection().hasReference()) {
            result = mLibrary.getReferenceDisplayString(bc, audioInfo.getAudioSection().getReference());
        } else {
            result = book.getName() + " " + audioInfo.getChapterNumber();
        }
        return result;
    }

    /**
     * Indexes run from 0 in iteration order. These are the indexes embedded in element ids and
     * expected by every generated JavaScript call.
     */
    private void addDownloadPageItems() {
        int index = 0;
        for (DownloadPageItem downloadPageItem : mDownloadPageItems) {
            addDownloadPageItem(downloadPageItem, index);
            index++;
        }
    }

    /**
     * A collection gets a select-all row when at least one of its books would have one.
     */
    private boolean hasSelectAllCheckbox(BookCollection bc) {
        boolean result = false;
        for (Book book : bc.getBooks()) {
            if (hasSelectAllCheckbox(book)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * True when at least one entry with an audio file resolves to a source that is not ASSETS,
     * meaning at least one row could carry a checkbox. Entries with an unresolved source do not
     * count.
     */
    private boolean hasSelectAllCheckbox(Book book) {
        boolean result = false;
        for (AudioInfo audioInfo : getAudioInfoListForDownloads(book)) {
            if (!audioInfo.hasAudioFile()) {
                continue;
            }
            AudioSource audioSource = getAudioSource(audioInfo.getAudioFile());
            if ((audioSource != null) && (audioSource.getType() != AudioSourceType.ASSETS)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * For books with audio sections, chapter numbers are assigned by section position, starting at
     * 1. For example, three sections map to chapters 1, 2 and 3. Each number uses the book's audio
     * for that chapter when there is one. Otherwise it uses a new AudioInfo that carries only the
     * number and the section. Books without sections use their audio info list as is.
     */
    private List<AudioInfo> getAudioInfoListForDownloads(Book book) {
        List<AudioInfo> result = new ArrayList<>();
        if (book.hasAudioSection()) {
            int chapterNumber = 1;
            for (AudioSection audioSection : book.getAudioSections()) {
                AudioInfo audioInfo = book.getAudioForChapter(chapterNumber);
                if (audioInfo == null) {
                    audioInfo = new AudioInfo();
                    audioInfo.setChapterNumber(chapterNumber);
                    audioInfo.setAudioSection(audioSection);
                }
                result.add(audioInfo);
                chapterNumber++;
            }
        } else {
            result.addAll(book.getAudioInfoList());
        }
        return result;
    }

    /**
     * Maps a download reported elsewhere to the row it affects on the current page. Non-audio
     * items, or items belonging to another collection or book than the one shown, give null.
     * Collection and book matching use object identity (==), while rows themselves are matched by
     * id string or chapter number.
     */
    public DownloadPageItem getDownloadPageItem(DownloadItem downloadItem) {
        DownloadPageItem result = null;
        if (downloadItem instanceof AudioDownloadItem) {
            AudioDownloadItem audioDownloadItem = (AudioDownloadItem) downloadItem;
            switch (mDownloadPageItems.getLevel()) {
            case BOOK_COLLECTION:
                for (DownloadPageItem pageItem : getDownloadPageItems()) {
                    if (audioDownloadItem.getBookCollection().getId().equals(pageItem.getId())) {
                        result = pageItem;
                        break;
                    }
                }
                break;
            case BOOK:
                if (audioDownloadItem.getBookCollection() == getDownloadPageItems().getBookCollection()) {
                    for (DownloadPageItem pageItem : getDownloadPageItems()) {
                        if (audioDownloadItem.getBook().getBookId().equals(pageItem.getId())) {
                            result = pageItem;
                            break;
                        }
                    }
                }
                break;
            case CHAPTER:
                if (audioDownloadItem.getBook() == getDownloadPageItems().getBook()) {
                    for (DownloadPageItem pageItem : getDownloadPageItems()) {
                        // At the chapter level, row ids are chapter numbers, so they are compared
                        // as ints.
                        if (audioDownloadItem.getChapterNumber() == pageItem.getIdAsInt()) {
                            result = pageItem;
                            break;
                        }
                    }
                }
                break;
            }
        }
        return result;
    }

    /**
     * Each item becomes a div with id ITEM-index holding a two-row table: a checkbox, name and
     * icon row, then a progress bar row. The selectable, pending and downloading classes set here
     * match the ones the script toggles later.
     */
    private void addDownloadPageItem(DownloadPageItem pageItem, int itemIndex) {
        String styleName = "download-item";
        if (pageItem.isSelectable()) {
            styleName = styleName + " selectable";
        }
        DownloadPageItemState state = pageItem.getDownloadState();
        if (state == DownloadPageItemState.DOWNLOAD_PENDING) {
            styleName = styleName + " download-item-pending";
        } else if (state == DownloadPageItemState.DOWNLOADING){
            styleName = styleName + " download-item-downloading";
        }
        addLine(startDiv(styleName, "ITEM-" + itemIndex));

        addLine("<table style=\"width:100%;\">");
        addLine("<tr>");
        // In right-to-left layouts the icon cell comes first and the checkbox last, mirroring the
        // row so the checkbox stays on the reading-start side.
        if (isLayoutRtl()) {
            addIconCellToTable(pageItem, itemIndex);
        } else {
            addCheckboxCellToTable(pageItem, itemIndex);
        }
        addItemNameAndInfoToTable(pageItem, itemIndex);
        if (isLayoutRtl()) {
            addCheckboxCellToTable(pageItem, itemIndex);
        } else {
            addIconCellToTable(pageItem, itemIndex);
        }
        addLine("</tr>");
        DownloadPageItemState downloadState = pageItem.getDownloadState();
        addProgressBarRowToTable(pageItem, itemIndex);
        addLine("</table>");
        addLine(endDiv());
    }

    /**
     * The info div gets id INFO-index so that updateItemInfo in the script can replace its text in
     * place.
     */
    private void addItemNameAndInfoToTable(DownloadPageItem pageItem, int itemIndex) {
        addLine("<td style=\"text-align:left;\">");
        addLine(div("download-item-name", pageItem.getName()));
        String infoId = "INFO-" + itemIndex;
        String info = getInfoForDownloadPageItem(pageItem);
        addLine(div("download-item-info", infoId, info));
        addLine("</td>");
    }

    /**
     * Always starts with the unchecked image; checking is done later through the script by
     * swapping the image source.
     */
    private void addCheckboxCellToTable(DownloadPageItem pageItem, int itemIndex) {
        String imgFilename = getCheckboxImageFilename(false);
        addLine("<td width=\"36px\">");
        String img;
        if (pageItem.isSelectable()) {
            // Only selectable rows get the CHECKBOX- and IMG-CHECKBOX- ids. These ids are what the
            // script's click handler and its select-all query look for.
            addLine(startDiv("download-item-checkbox", "CHECKBOX-" + itemIndex));
            img = "<img id=\"IMG-CHECKBOX-" + itemIndex + "\" src=\"" + imgFilename + "\">";
        } else {
            // Non-selectable rows still emit the checkbox cell, hidden through visibility, so the
            // column keeps its width and names line up across rows.
            addLine(startDiv("download-item-checkbox download-checkbox-invisible"));
            img = "<img src=\"" + imgFilename + "\">";
        }
        addLine("<span>" + img + "</span>");
        addLine(endDiv());
        addLine("</td>");
    }

    /**
     * Chapter rows show a download-done icon, hidden while the file is not yet downloaded. Rows at
     * the other levels show a chevron that leads into the next level.
     */
    private void addIconCellToTable(DownloadPageItem pageItem, int itemIndex) {
        addLine("<td width=\"36px\" style=\"text-align:right;\">");
        String imgFilename;
        boolean hidden = false;
        if (pageItem.getLevel() == DownloadPageItemLevel.CHAPTER) {
            imgFilename = getDownloadDoneImageFilename();
            hidden = (pageItem.getDownloadState() == DownloadPageItemState.NOT_DOWNLOADED_YET);
        } else {
            imgFilename = getChevronImageFilename();
        }
        addLine(startDiv("download-item-icon", "ICON-" + itemIndex));
        String classAttr = hidden ? " class=\"hidden\"" : "";
        String img = "<img id=\"IMG-ICON-" + itemIndex + "\" src=\"" + imgFilename + "\"" + classAttr + ">";
        addLine("<span>" + img + "</span>");
        addLine(endDiv());
        addLine("</td>");
    }

    /**
     * The bar's initial width is the item's progress read as a percentage. The empty first and
     * last cells keep it under the name column. The PROGRESS- id lets updateItemProgressBar resize
     * it later.
     */
    private void addProgressBarRowToTable(DownloadPageItem pageItem, int itemIndex) {
        addLine("<tr>");
        addLine("<td></td>");
        addLine("<td>");
        addLine("<div class=\"download-progress download-item-progress\">");
        int width = pageItem.getProgress();
        String idAttr = " id=\"PROGRESS-" + itemIndex + "\"";
        addLine("  <div class=\"download-progress-bar download-item-progress-bar\"" + idAttr + " style=\"width:" + width + "%;\"></div>");
        addLine("</div>");
        addLine("</td>");
        addLine("<td></td>");
        addLine("</tr>");
    }

    /**
     * The row's SELECT-ALL id is what a click on it reports. IMG-SELECT-ALL lets the script swap
     * its checkbox image.
     */
    private void addSelectAllCheckbox() {
        addLine(startDiv("download-select-all-items", "SELECT-ALL"));

        addLine("<table style=\"width: 100%;\">");
        addLine("<tr>");
        addLine("<td width=\"36px\">");
        addLine(startDiv("download-checkbox"));
        String imgFilename = getCheckboxImageFilename(false);
        String img = "<img id=\"IMG-SELECT-ALL\" src=\"" + imgFilename + "\">";
        addLine("<span>" + img + "</span>");
        addLine(endDiv());
        addLine("</td>");
        addLine("<td>");
        addLine(div("download-select-all", getString("Download_Select_All")));
        addLine("</td>");
        addLine("</tr>");
        addLine("</table>");
        addLine(endDiv());
    }

    /**
     * Image names depend on the color theme, with white icons for dark themes and black ones
     * otherwise. The checked flag picks the filled or the outline box.
     */
    private String getCheckboxImageFilename(boolean checked) {
        String result;
        if (getConfig().isDarkColorTheme()) {
            result = checked ? "ic_checkbox_24_white.png" : "ic_checkbox_outline_24_white.png";
        } else {
            result = checked ? "ic_checkbox_24_black.png" : "ic_checkbox_outline_24_black.png";
        }
        return result;
    }

    private String getDownloadDoneImageFilename() {
        String result;
        if (getConfig().isDarkColorTheme()) {
            result = "ic_download_done_white_24.png";
        } else {
            result = "ic_download_done_black_24.png";
        }
        return result;
    }

    /**
     * The chevron points left in right-to-left layouts so that it always points toward the reading
     * direction.
     */
    private String getChevronImageFilename() {
        boolean isRtl = isLayoutRtl();
        String result;
        if (getConfig().isDarkColorTheme()) {
            result = isRtl ? "ic_chevron_left_white_24.png" : "ic_chevron_right_white_24.png";
        } else {
            result = isRtl ? "ic_chevron_left_black_24.png" : "ic_chevron_right_black_24.png";
        }
        return result;
    }

    private String prepareTextForHtml(String input) {
        String result = input;
        if (result.contains("~")) {
            result = result.replaceAll("~", mNbsp);
        }
        result = result.replaceAll("\\r?\\n", "<br/>");
        return result;
    }

    private boolean isLayoutRtl() {
        return (mLayoutDirection == 1);
    }

    /**
     * Produces a two-digit day, the month abbreviated for the locale captured at construction, and
     * a four-digit year.
     */
    private String formatDate(Date date) {
        SimpleDateFormat dest = new SimpleDateFormat("dd MMM yyyy", mLocale);
        return dest.format(date);
    }

    /**
     * Writes the fonts and every style that is neither a section heading nor a user-interface
     * style. Rules are multi-line when exporting HTML and single-line otherwise. Next come title
     * styles per collection, plus per-book ones only for books that do not use defaults. Fixed
     * rules follow.
     */
    private void writeCssElements() {
        Config config = mLibrary.getConfig();

        writeFontsToCss(config.getFonts(), getFontDir(), getHtmlStringBuilder());

        ColorDefs colorDefs = config.getColorDefs();
        String colorTheme = config.getCurrentColorTheme();

        CssRuleStyle cssStyle = ((mExportType == ExportType.HTML) ? CssRuleStyle.MULTI_LINE : CssRuleStyle.SINGLE_LINE);
        for (Style style : config.getStyles()) {
            if (!style.isStylesSectionHeading() && !style.isUserInterfaceStyle()) {
                String cssRule = style.getCssRule(colorDefs, colorTheme, cssStyle, getStringBuilder());
                addLine(cssRule);
            }
        }

        for (BookCollection bc : mLibrary.getBookCollections()) {
            StylesInfo bcStylesInfo = bc.getStylesInfo();
            addSpecificStyleDefinition("div.download-bc-title", colorDefs, colorTheme, bc, null, bcStylesInfo);

            for (Book book : bc.getBooks()) {
                StylesInfo bookStylesInfo = book.getStylesInfo();
                if (!bookStylesInfo.isUseDefaults()) {
                    addSpecificStyleDefinition("div.download-book-title", colorDefs, colorTheme, bc, book, bookStylesInfo);
                }
            }
        }

        // Hide checkbox by making it invisible.
        addLine(".download-checkbox-invisible { visibility: hidden; }");

        // The outer bar has a fixed 4px height and clips its child, so the inner bar's width
        // percentage alone shows progress.
        addLine(".download-progress { width:100%; margin-top:3px; border-radius:3px; overflow:hidden; height:4px; }");
        addLine(".download-progress-bar { height:100%; border-radius:2px 0 0 2px; }");
        addLine(".show { display: block; }");
        // The script shows and hides the download-done icon by toggling this class.
        addLine(".hidden { display: none; }");
    }

    /**
     * Writes the page's script. Click handling, checkbox and selection helpers, and per-index
     * update functions are called by the strings returned from the getJs methods. Every function
     * finds elements by the ITEM-, INFO-, PROGRESS-, IMG-CHECKBOX- and IMG-ICON- ids plus the
     * index.
     */
    private void writeJavaScriptAtEnd() {
        // Climbs from the clicked element to the nearest ancestor with an id, then navigates to
        // that id, such as "ITEM-3", "CHECKBOX-3" or "SELECT-ALL", which is how a tap is reported.
        // stopPropagation keeps a checkbox click from also firing its enclosing item's handler.
        addLine("function onClickItem(e) {");
        addLine("    e.stopPropagation();");
        addLine("    var target = e.currentTarget;");
        addLine("    while (target.id == '') { target = target.parentNode; }");
        addLine("    var targetId = target.id;");
        addLine("    window.location.href = targetId;");
        addLine("}");
        addLine("");
        addLine("function changeCheckbox(index, value) {");
        addLine("    var el = document.getElementById('IMG-CHECKBOX-' + index);");
        addLine("    updateCheckboxImage(el, value);");
        addLine("    updateItemSelected(index, value);");
        addLine("}");
        addLine("");
        addLine("function changeSelectAllCheckbox(value) {");
        addLine("    var el = getSelectAllCheckboxElement();");
        addLine("    updateCheckboxImage(el, value);");
        addLine("}");
        addLine("");
        addLine("function getSelectAllCheckboxElement() {");
        addLine("    return document.getElementById('IMG-SELECT-ALL');");
        addLine("}");
        addLine("");
        addLine("function selectAllCheckboxes() {");
        addLine("    var selectAllCheckbox = getSelectAllCheckboxElement();");
        addLine("    updateCheckboxImage(selectAllCheckbox, true);");
        addLine("");
        // Selects only the images of selectable rows, because only those carry IMG-CHECKBOX- ids.
        addLine("    var checkboxes = document.querySelectorAll('[id^=\"IMG-CHECKBOX-\"]');");
        addLine("    checkboxes.forEach(function(checkbox) {");
        addLine("        updateCheckboxImage(checkbox, true);");
        addLine("    });");
        addLine("");
        addLine("    updateAllItemsSelected(true);");
        addLine("}");

        addLine("function deselectAllCheckboxes() {");
        addLine("    var selectAllCheckbox = getSelectAllCheckboxElement();");
        addLine("    updateCheckboxImage(selectAllCheckbox, false);");
        addLine("");
        addLine("    var checkboxes = document.querySelectorAll('[id^=\"IMG-CHECKBOX-\"]');");
        addLine("    checkboxes.forEach(function(checkbox) {");
        addLine("        updateCheckboxImage(checkbox, false);");
        addLine("    });");
        addLine("");
        addLine("    updateAllItemsSelected(false);");
        addLine("}");

        // Acts only when the icon currently shows the download-done image, so chevrons on the
        // collection and book levels are never hidden.
        addLine("function hideItemDownloadDoneIcon(index) {");
        addLine("    const el = document.getElementById('IMG-ICON-' + index)");
        addLine("    if (el && (typeof el.src === 'string') && el.src.includes('ic_download_done')) {");
        addLine("        el.classList.remove('hidden');");
        addLine("        el.classList.add('hidden');");
        addLine("    }");
        addLine("}");
        addLine("");

        // Sets the icon source as well as removing the hidden class, so the element ends up
        // showing the download-done image.
        addLine("function showItemDownloadDoneIcon(index) {");
        addLine("    const el = document.getElementById('IMG-ICON-' + index)");
        addLine("    if (el) {");
        addLine("        el.classList.remove('hidden');");
        addLine("        el.src = '" + getDownloadDoneImageFilename() + "';");
        addLine("    }");
        addLine("}");
        addLine("");

        addLine("function updateCheckboxImage(checkboxElement, value) {");
        addLine("    if (value) {");
        addLine("        checkboxElement.src = '" + getCheckboxImageFilename(true) + "';");
        addLine("    }");
        addLine("    else {");
        addLine("        checkboxElement.src = '" + getCheckboxImageFilename(false) + "';");
        addLine("    }");
        addLine("}");
        addLine("");

        // The first positive percentage moves a row from the pending look to the downloading look.
        // A percentage of 0 only updates the text and the bar.
        addLine("function updateItemProgress(index, message, percent) {");
        addLine("    updateItemInfo(index, message);");
        addLine("    updateItemProgressBar(index, percent);");
        addLine("    if (percent > 0) {");
        addLine("       updateItemPending(index, false);");
        addLine("       updateItemDownloading(index, true);");
        addLine("    }");
        addLine("}");
        addLine("");

        addLine("function updateItemDownloadPending(index, message) {");
        addLine("    hideItemDownloadDoneIcon(index);");
        addLine("    updateItemInfo(index, message);");
        addLine("    updateItemPending(index, true);");
        addLine("}");
        addLine("");

        // Completion fills the bar, shows the done icon and clears the selected, pending and
        // downloading classes in one call.
        addLine("function updateItemDownloaded(index, message) {");
        addLine("    showItemDownloadDoneIcon(index);");
        addLine("    updateItemProgressBar(index, 100);");
        addLine("    updateItemInfo(index, message);");
        addLine("    updateItemSelected(index, false);");
        addLine("    updateItemPending(index, false);");
        addLine("    updateItemDownloading(index, false);");
        addLine("}");
        addLine("");

        // Used for collection and book rows. Only the bar and the text change, and the row's
        // classes are left as they are.
        addLine("function updateMultipleItemsDownloaded(index, message, percent) {");
        addLine("    updateItemProgressBar(index, percent);");
        addLine("    updateItemInfo(index, message);");
        addLine("}");
        addLine("");

        // Every row loses the selected class first, and only rows marked selectable get it back.
        // Selecting all therefore never highlights asset-only or collection rows.
        addLine("function updateAllItemsSelected(value) {");
        addLine("    var items = document.querySelectorAll('[id^=\"ITEM-\"]');");
        addLine("    items.forEach(function(el) {");
        addLine("        el.classList.remove('download-item-selected')");
        addLine("        if (value && el.classList.contains('selectable')) {");
        addLine("            el.classList.add('download-item-selected')");
        addLine("        }");
        addLine("    });");
        addLine("}");
        addLine("");

        addLine("function updateItemSelected(index, value) {");
        addLine("    const el = document.getElementById('ITEM-' + index)");
        addLine("    if (el) {");
        addLine("        el.classList.remove('download-item-selected')");
        addLine("        if (value) {");
        addLine("            el.classList.add('download-item-selected')");
        addLine("        }");
        addLine("    }");
        addLine("}");
        addLine("");

        addLine("function updateItemDownloading(index, value) {");
        addLine("    const el = document.getElementById('ITEM-' + index)");
        addLine("    if (el) {");
        addLine("        el.classList.remove('download-item-downloading')");
        addLine("        if (value) {");
        addLine("            el.classList.add('download-item-downloading')");
        addLine("        }");
        addLine("    }");
        addLine("}");
        addLine("");

        addLine("function updateItemPending(index, value) {");
        addLine("    const el = document.getElementById('ITEM-' + index)");
        addLine("    if (el) {");
        addLine("        el.classList.remove('download-item-pending')");
        addLine("        if (value) {");
        addLine("            el.classList.add('download-item-pending')");
        addLine("        }");
        addLine("    }");
        addLine("}");
        addLine("");

        addLine("function updateItemInfo(index, text) {");
        addLine("    const el = document.getElementById('INFO-' + index)");
        addLine("    if (el) {");
        addLine("        el.textContent = text;");
        addLine("    }");
        addLine("}");
        addLine("");

        addLine("function updateItemProgressBar(index, percent) {");
        addLine("    const el = document.getElementById('PROGRESS-' + index)");
        addLine("    if (el) {");
        addLine("        el.style.width = `${percent}%`;");
        addLine("    }");
        addLine("}");
        addLine("");

        addLine("function updateItemNotDownloaded(index, message) {");
        addLine("    hideItemDownloadDoneIcon(index);");
        addLine("    updateItemProgressBar(index, 0);");
        addLine("    updateItemInfo(index, message);");
        addLine("    updateItemSelected(index, false);");
        addLine("    updateItemPending(index, false);");
        addLine("    updateItemDownloading(index, false);");
        addLine("}");
        addLine("");

        // Runs once, at the end of the body, attaching the click handler to every item, item
        // checkbox and the select-all row.
        addLine("let els = document.querySelectorAll('.download-item, .download-item-checkbox, .download-select-all-items');");
        addLine("");
        addLine("els.forEach(el => {");
        addLine("    el.addEventListener('click', onClickItem, false);");
        addLine("});");
        addLine("");
    }

    /**
     * Generates script that sets one row's checkbox and selection and also refreshes the
     * select-all box. The booleans are written by StringUtils.booleanToString.
     */
    public String getJsChangeCheckbox(int itemIndex, boolean isSelected, boolean isAllSelected) {
        String selected = StringUtils.booleanToString(isSelected);
        String allSelected = StringUtils.booleanToString(isAllSelected);
        return "changeCheckbox(" + itemIndex + ", " + selected + "); " +
            "changeSelectAllCheckbox(" + allSelected + ");";
    }

    public String getJsSelectAllCheckboxes() {
        return "selectAllCheckboxes();";
    }

    public String getJsDeselectAllCheckboxes() {
        return "deselectAllCheckboxes();";
    }

    /**
     * The message is placed between double quotes in the script call. At the chapter level the
     * percentage is the item's stored progress; at the other levels it is computed from found and
     * total file counts.
     */
    public String getJsUpdateProgress(DownloadPageItem pageItem, int itemIndex) {
        String message = getInfoForDownloadPageItem(pageItem);
        int percent = calculateProgressPercent(pageItem);
        return "updateItemProgress(" + itemIndex + ", \"" + message + "\", " + percent + ")";
    }

    /**
     * Collection and book rows aggregate many files, so each completed file only refreshes their
     * counts. Chapter rows switch to the downloaded state.
     */
    public String getJsItemDownloaded(DownloadPageItem pageItem, int itemIndex) {
        String js = "";
        switch (mDownloadPageItems.getLevel()) {
        case BOOK_COLLECTION:
            js = getJsMultipleItemsDownloaded(pageItem, itemIndex);
            break;
        case BOOK:
            js = getJsMultipleItemsDownloaded(pageItem, itemIndex);
            break;
        case CHAPTER:
            js = getJsChapterItemDownloaded(pageItem, itemIndex);
            break;
        }
        return js;
    }

    /**
     * Clears every checkbox first, then marks each listed row as pending with the waiting text.
     * For example, [0, 2] gives one deselect call followed by pending calls for indexes 0 and 2.
     */
    public String getJsItemsDownloadPending(List<Integer> itemIndexes) {
        StringBuilder sb = new StringBuilder();
        sb.append("deselectAllCheckboxes(); ");
        String message = getString("Download_Waiting_To_Download");
        for (int index : itemIndexes) {
            sb.append("updateItemDownloadPending(").append(index).append(", \"").append(message).append("\"); ");
        }
        return sb.toString();
    }

    /**
     * The state is changed before the message is built so that the text reads as downloaded, with
     * date and size when known. This call also leaves the Java item in sync with the page.
     */
    private String getJsChapterItemDownloaded(DownloadPageItem pageItem, int itemIndex) {
        pageItem.setDownloadState(DownloadPageItemState.DOWNLOADED);
        String message = getInfoForDownloadPageItem(pageItem);
        return "updateItemDownloaded(" + itemIndex + ", \"" + message + "\");";
    }

    /**
     * The row is marked DOWNLOADED only when all of its files are present. Otherwise its state,
     * and so its message wording, stays as it was while the counts and bar advance.
     */
    private String getJsMultipleItemsDownloaded(DownloadPageItem pageItem, int itemIndex) {
        int percent = calculateProgressPercent(pageItem);
        if (percent == 100) {
            pageItem.setDownloadState(DownloadPageItemState.DOWNLOADED);
        }
        String message = getInfoForDownloadPageItem(pageItem);
        return "updateMultipleItemsDownloaded(" + itemIndex + ", \"" + message + "\", " + percent + ");";
    }

    /**
     * Looks up the row index itself rather than taking one, unlike the other getJs methods.
     */
    public String getJsItemNotDownloaded(DownloadPageItem pageItem) {
        int index = mDownloadPageItems.indexOf(pageItem);
        String message = getInfoForDownloadPageItem(pageItem);
        return "updateItemNotDownloaded(" + index + ", \"" + message + "\");";
    }

    private String getCurrentInterfaceLanguageFontFamily() {
        WritingSystem lang = mLibrary.getAppConfig().getCurrentInterfaceLanguage();
        return (lang != null) ? lang.getFontFamily() : "system";
    }

    /**
     * Chooses the info line from the item's state and level. Rows that need no download always
     * show the contained-in-app text. Chapter rows list file details when downloaded. Collection
     * and book rows show found-of-total counts. Pending rows show the waiting text at every level.
     */
    private String getInfoForDownloadPageItem(DownloadPageItem pageItem) {
        String result = "";
        DownloadPageItemState downloadState = pageItem.getDownloadState();
        switch (downloadState) {
        case DOWNLOAD_NOT_REQUIRED:
            result = getString("Download_Contained_In_App");
            break;
        case DOWNLOADED:
            switch (pageItem.getLevel()) {
            case BOOK_COLLECTION:
                result = getBookCollectionLevelInfo(pageItem);
                break;
            case BOOK:
                result = getBookLevelInfo(pageItem);
                break;
            case CHAPTER:
                // A missing size is filled from the item's audio file info when one exists. This
                // lets a chapter marked downloaded after the page was built still show its size.
                if (!pageItem.hasFileSize()) {
                    AudioFileInfo afi = pageItem.getAudioFileInfo();
                    if (afi != null) {
                        pageItem.setFileSize(afi.getAudioFileSize());
                    }
                }
                result = getString("Download_Downloaded");
                // The date and size are appended only when the size is known. The date is also
                // omitted when the item has none.
                if (pageItem.hasFileSize()) {
                    String dateStr = (pageItem.hasDateDownloaded() ? formatDate(pageItem.getDateDownloaded()) : null);
                    if (dateStr != null) {
                        result = result + " " + dateStr;
                    }
                    String fileSizeStr = StringUtils.getFileSizeAsString(pageItem.getFileSize());
                    result = result + " (" + fileSizeStr + ")";
                }
                break;
            }
            break;
        case NOT_DOWNLOADED_YET:
            switch (pageItem.getLevel()) {
            case BOOK_COLLECTION:
                result = getBookCollectionLevelInfo(pageItem);
                break;
            case BOOK:
                result = getBookLevelInfo(pageItem);
                break;
            case CHAPTER:
                result = getString("Download_Not_Downloaded_Yet");
                break;
            }
            break;
        case DOWNLOADING:
            switch (pageItem.getLevel()) {
            case BOOK_COLLECTION:
                BookCollection bc = pageItem.getBookCollection();
                int totalFilesInCollection = bc.getAudioFileCount();
                int foundFilesInCollection = bc.getAudioFilesFoundCount();
                // The file now in progress is counted as one past those already found. For
                // example, 4 of 10 found gives the arguments 5 and 10.
                result = getStringFormat("Download_Downloading_X_Of_Y", foundFilesInCollection + 1, totalFilesInCollection);
                break;
            case BOOK:
                Book book =pageItem.getBook();
                int totalFiles = book.getAudioFileCount();
                int foundFiles = book.getAudioFilesFoundCount();
                result = getStringFormat("Download_Downloading_X_Of_Y", foundFiles + 1, totalFiles);
                break;
            case CHAPTER:
                // Chapter rows show a percentage once progress is set, and the plain downloading
                // text before that.
                if (pageItem.hasProgress()) {
                    result = getStringFormat("Download_Downloading_Percent", pageItem.getProgress());
                } else {
                    result = getString("Download_Downloading");
                }
                break;
            }
            break;
        case DOWNLOAD_PENDING:
            result = getString("Download_Waiting_To_Download");
            break;
        }
        return result;
    }

    /**
     * Reports files already found against the collection's total audio file count.
     */
    private String getBookCollectionLevelInfo(DownloadPageItem pageItem) {
        BookCollection bc = pageItem.getBookCollection();
        int totalFiles = bc.getAudioFileCount();
        int foundFiles = bc.getAudioFilesFoundCount();
        return getStringFormat("Download_Downloaded_X_Of_Y", foundFiles, totalFiles);
    }

    /**
     * Same count as the collection version, taken from the book alone.
     */
    private String getBookLevelInfo(DownloadPageItem pageItem) {
        Book book = pageItem.getBook();
        int totalFiles = book.getAudioFileCount();
        int foundFiles = book.getAudioFilesFoundCount();
        return getStringFormat("Download_Downloaded_X_Of_Y", foundFiles, totalFiles);
    }

    /**
     * The level is read from the current page, not from the item. Integer division rounds down, so
     * 7 of 9 files gives 700 / 9 = 77, and 100 is reached only when every file is found. Chapter
     * rows return their stored progress.
     */
    private int calculateProgressPercent(DownloadPageItem pageItem) {
        int percent = 0;
        switch (mDownloadPageItems.getLevel()) {
        case BOOK_COLLECTION:
            BookCollection bc = pageItem.getBookCollection();
            int totalFiles = bc.getAudioFileCount();
            int foundFiles = bc.getAudioFilesFoundCount();
            percent = (foundFiles * 100 / totalFiles);
            break;
        case BOOK:
            Book book = pageItem.getBook();
            totalFiles = book.getAudioFileCount();
            foundFiles = book.getAudioFilesFoundCount();
            percent = (foundFiles * 100 / totalFiles);
            break;
        case CHAPTER:
            percent = pageItem.getProgress();
            break;
        }
        return percent;
    }

}
