/*
 * Assembles the file list for an EPUB 3 package in memory. Callers add content items and
 * table-of-contents entries and set the title, language, cover image and stylesheet, then call
 * prepareContent. That call generates the fixed package files (mimetype, container.xml, styles,
 * title page, NCX, nav XHTML and OPF) from this shared state and inserts them into the same list.
 * The OPF manifest and spine are built from whatever the list holds when getContentOpf runs, which
 * is why it is generated last. Items carry either generated text or a path of a file to copy, and
 * getContentItems hands the finished list on.
 */
package org.renvaren.app.lib.common.writer.epub;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.renvaren.app.lib.common.utils.StringUtils;

public class EpubWriter {

    /**
     * getContentOpf compares item ids with these values to set manifest properties and spine
     * handling, so any item added with one of these ids gets the same treatment as the generated
     * one.
     */
    public static String COVER_ID = "cover";
    public static String TOC_ID = "toc";
    public static String TITLEPAGE_ID = "titlepage";
    public static String OEBPS_FOLDER = "OEBPS";

    /**
     * Written into the OPF and NCX through escapeXml, so raw characters such as & are fine here.
     */
    private String mTitle = "";
    private String mLangCode = "en";
    private List<EpubContentItem> mContentItems;
    private List<EpubTocItem> mTocItems;
    private String mStylesheetCss = "";
    /**
     * Null until set. prepareContent and getTitlePageXtml derive the cover's bare filename and
     * media type from it, so it must be set before prepareContent runs.
     */
    private String mCoverImageFilename;
    /**
     * Used only as the SVG viewBox and image size on the title page; with the default 0 the
     * viewBox is zero-sized.
     */
    private int mCoverImageWidth = 0;
    private int mCoverImageHeight = 0;
    private String mStylesheetFilename = "stylesheet.css";

    /**
     * Any negative position appends; see the six-argument addContent.
     */
    private final int APPEND_TO_END = -1;

    public EpubWriter() {
        mContentItems = new ArrayList<EpubContentItem>();
        mTocItems = new ArrayList<EpubTocItem>();
    }

    /**
     * Must run after all caller content, TOC entries and cover settings are in place, because each
     * generator reads them at this moment; calling it twice would add every generated file a
     * second time.
     */
    public void prepareContent() {

        // Inserted at index 0 so mimetype precedes every other item, as the EPUB container format
        // requires of the first zip entry; media type NONE keeps it out of the manifest.
        addContent("", "mimetype", "", EpubMediaType.NONE, getMimetype(), 0);
        addContent("", "META-INF/container.xml", "", EpubMediaType.NONE, getContainerXml());

        // Add cover image
        String coverFilename = StringUtils.filenameWithoutPath(mCoverImageFilename);
        String coverExt = StringUtils.getFilenameExt(coverFilename);
        // The check is exact and case-sensitive, so anything but "png" counts as JPEG; for example
        // "cover.PNG" becomes IMAGE_JPG.
        EpubMediaType coverMediaType = coverExt.equals("png") ? EpubMediaType.IMAGE_PNG : EpubMediaType.IMAGE_JPG;
        // The cover item has empty content; its bytes come from the full source path set next,
        // while its listed filename has the path stripped.
        EpubContentItem coverItem = addContent(OEBPS_FOLDER, coverFilename, COVER_ID, coverMediaType);
        coverItem.setFileToCopy(mCoverImageFilename);

        addContent(OEBPS_FOLDER, "page_styles.css", "page_css", EpubMediaType.STYLESHEET_CSS, getPageStylesCss());
        addContent(OEBPS_FOLDER, mStylesheetFilename, "css", EpubMediaType.STYLESHEET_CSS, getStylesheetCss());
        // Inserted at index 1, right after mimetype, so in the spine the title page precedes every
        // XHTML item the caller added earlier.
        addContent(OEBPS_FOLDER, "titlepage.xhtml", TITLEPAGE_ID, EpubMediaType.XHTML, getTitlePageXtml(), 1);
        addContent(OEBPS_FOLDER, "toc.ncx", "ncx", EpubMediaType.TABLE_OF_CONTENTS, getTableOfContentsNcx());
        addContent(OEBPS_FOLDER, "toc.xhtml", TOC_ID, EpubMediaType.XHTML, getTableOfContentsXhtml());
        // Generated last so the manifest sees every item added above, including both TOC files;
        // its own type NONE keeps it out of that manifest.
        addContent(OEBPS_FOLDER, "content.opf", "", EpubMediaType.NONE, getContentOpf());
    }

    private String getStylesheetCss() {
        return mStylesheetCss;
    }
    public void setStylesheetCss(String cssContent) {
        mStylesheetCss = cssContent;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setLangCode(String langCode) {
        mLangCode = langCode;
    }

    public List<EpubContentItem> getContentItems() {
        return mContentItems;
    }

    /**
     * Linear scan returning the first item whose id matches, or null when none does; duplicate ids
     * are not rejected anywhere, so later duplicates are unreachable here.
     */
    public EpubContentItem getContentItemFromId(String id) {
        EpubContentItem result = null;
        for (EpubContentItem item : mContentItems) {
            if (item.getId().equals(id)) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * Leaves content empty, which suits items whose data comes from a file to copy, as with the
     * cover.
     */
    public EpubContentItem addContent(String parentDir, String filename, String id, EpubMediaType mediaType) {
        return addContent(parentDir, filename, id, mediaType, "", APPEND_TO_END);
    }
    /**
     * Lines are joined with CRLF by listToString before storing.
     */
    public EpubContentItem addContent(String parentDir, String filename, String id, EpubMediaType mediaType, List<String> content) {
        return addContent(parentDir, filename, id, mediaType, listToString(content), APPEND_TO_END);
    }
    public EpubContentItem addContent(String parentDir, String filename, String id, EpubMediaType mediaType, String content) {
        return addContent(parentDir, filename, id, mediaType, content, APPEND_TO_END);
    }
    /**
     * A non-negative pos inserts and shifts later items right; a pos above the current size makes
     * ArrayList throw IndexOutOfBoundsException.
     */
    public EpubContentItem addContent(String parentDir, String filename, String id, EpubMediaType mediaType, String content, int pos) {
        EpubContentItem contentItem = new EpubContentItem();
        contentItem.setParentDir(parentDir);
        contentItem.setFilename(filename);
        contentItem.setId(id);
        contentItem.setMediaType(mediaType);
        contentItem.setContent(content);

        if (pos >= 0) {
            mContentItems.add(pos, contentItem);
        }
        else {
            mContentItems.add(contentItem);
        }
        return contentItem;
    }

    /**
     * Level 0 is top level. Both TOC generators open one level per step, so consecutive entries
     * should deepen by at most one.
     */
    public void addTocItem(String src, String label, int nestingLevel) {
        EpubTocItem tocItem = new EpubTocItem();
        tocItem.setRef(src);
        tocItem.setLabel(label);
        tocItem.setNestingLevel(nestingLevel);
        mTocItems.add(tocItem);
    }
    public void addTocItem(String src, String label) {
        addTocItem(src, label, 0);
    }

    public String getContainerXml() {
        String content;
        List<String> strs = new ArrayList<String>();

        strs.add("<?xml version=\"1.0\"?>");
        strs.add("<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">");
        strs.add("  <rootfiles>");
        // Points at content.opf inside OEBPS_FOLDER, matching where prepareContent stores it.
        strs.add("    <rootfile full-path=\"" + OEBPS_FOLDER + "/content.opf\" media-type=\"application/oebps-package+xml\"/>");
        strs.add("  </rootfiles>");
        strs.add("</container>");

        content = listToString(strs);
        return content;
    }

    public String getContentOpf() {
        String content;
        List<String> strs = new ArrayList<String>();

        strs.add("<?xml version='1.0' encoding='utf-8'?>");
        strs.add("<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">");
        strs.add("");

        strs.add("<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">");
        strs.add("  <dc:language>" + mLangCode + "</dc:language>");
        strs.add("  <dc:title>" + escapeXml(mTitle) + "</dc:title>");
        // One timestamp feeds both dc:date and dcterms:modified; it is formatted in UTC and the Z
        // is a literal, which is correct only because the time zone is set to UTC.
        Date date = new Date() ;
        DateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strDate = dateFormat.format(date);
        strs.add("  <dc:date>" + strDate + "</dc:date>");
        strs.add("  <meta property=\"dcterms:modified\">" + strDate + "</meta>");
        strs.add("  <meta name=\"cover\" content=\"" + COVER_ID + "\"/>");
        // A fresh random UUID on every call, so regenerating the OPF gives the book a new
        // identifier.
        strs.add("  <dc:identifier id=\"uid\">" + getUuid() + "</dc:identifier>");


        strs.add("");
        strs.add("  <!-- Media Overlays metadata -->");
        // Only positive durations count toward the total. For example, items of 90000 and 30500 ms
        // give 120500 ms, written as 0:02:00.500; every MP3 item still gets its own duration line.
        int totalDuration = 0;
        for (EpubContentItem contentItem : mContentItems) {
            if (contentItem.getMediaType() == EpubMediaType.AUDIO_MP3) {
                int duration = contentItem.getAudioDuration();
                if (duration > 0) {
                    totalDuration += duration;
                }
                strs.add("  <meta property=\"media:duration\" refines=\"#" + contentItem.getMediaOverlayId() + "\">" +
                        getDurationAsHMS(duration) + "</meta>");
            }
        }
        // Add a total duration line
        if (totalDuration > 0) {
            strs.add("  <meta property=\"media:duration\">" + getDurationAsHMS(totalDuration) + "</meta>");
        }
        strs.add("  <meta property=\"media:active-class\">-epub-media-overlay-active</meta>");

        strs.add("");
        strs.add("</metadata>");

        strs.add("");
        strs.add("<manifest>");
        for (EpubContentItem contentItem : mContentItems) {
            // NONE marks package plumbing (mimetype, container.xml, content.opf), which must not
            // appear as manifest items.
            if (contentItem.getMediaType() != EpubMediaType.NONE) {
                String mediaOverlay = contentItem.hasMediaOverlay() ?
                        " media-overlay=\"" + contentItem.getMediaOverlayId() + "\"" : "";
                String properties = "";
                if (contentItem.getId().equals(TOC_ID)) {
                    properties = "properties=\"nav\" ";
                }
                else if (contentItem.getId().equals(COVER_ID)) {
                    properties = "properties=\"cover-image\" ";
                }
                else if (contentItem.getId().equals(TITLEPAGE_ID)) {
                    properties = "properties=\"svg\" ";
                }
                String filename = contentItem.getFilename();
                // Manifest hrefs are relative to content.opf, which lives in OEBPS, so a leading
                // "OEBPS/" is dropped.
                if (filename.startsWith(OEBPS_FOLDER)) {
                    filename = filename.replace(OEBPS_FOLDER + "/", "");
                }
                strs.add("  <item id=\"" + contentItem.getId() + "\" href=\"" + filename + "\" " +
                        properties +
                        "media-type=\"" + contentItem.getMediaType().getMimeType() + "\"" +
                        mediaOverlay + "/>");
            }
        }
        strs.add("</manifest>");

        strs.add("");
        strs.add("<spine toc=\"ncx\">");
        for (EpubContentItem contentItem : mContentItems) {
            // The spine follows list order and holds XHTML items only, minus the nav page; the
            // title page is marked non-linear so reading order starts with the body.
            if (contentItem.getMediaType() == EpubMediaType.XHTML && ! contentItem.getId().equals(EpubWriter.TOC_ID)) {
                final String linear = contentItem.getId().equals(TITLEPAGE_ID) ? "no" : "yes";
                strs.add("  <itemref idref=\"" + contentItem.getId() + "\" linear=\"" + linear + "\"/>");
            }
        }
        strs.add("</spine>");

        strs.add("");
        strs.add("<guide>");
        strs.add("  <reference href=\"titlepage.xhtml\" type=\"cover\" title=\"Cover\"/>");
        strs.add("</guide>");

        strs.add("");
        strs.add("</package>");

        content = listToString(strs);
        return content;
    }

    /**
     * Example: 3723004 ms gives h=1, m=2, s=3, ms=4, formatted as "1:02:03.004". Hours wrap at 24.
     */
    private String getDurationAsHMS(int milliseconds) {
        long ms = milliseconds % 1000;
        long s = (milliseconds / 1000) % 60;
        long m = ( milliseconds / (1000*60) ) % 60;
        long h = ( milliseconds / (1000*60*60) ) % 24;

        return String.format("%d:%02d:%02d.%03d", h, m, s, ms);
    }

    private String getUuid() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    public String getMimetype() {
        return "application/epub+zip";
    }

    public String getPageStylesCss() {
        String content;
        List<String> strs = new ArrayList<String>();

        strs.add("@page {");
        strs.add("\t  margin-bottom: 5pt;");
        strs.add("\t  margin-top: 5pt");
        strs.add("\t}");

        content = listToString(strs);
        return content;
    }

    private String getTableOfContentsNcx() {
        String content;
        List<String> strs = new ArrayList<String>();

        strs.add("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>");
        strs.add("<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">");
        strs.add("  <head>");
        strs.add("    <meta content=\"urn:uuid:xxxxxx\" name=\"dtb:uid\" />");
        strs.add("    <meta content=\"2\" name=\"dtb:depth\" />");
        strs.add("    <meta content=\"0\" name=\"dtb:totalPageCount\" />");
        strs.add("    <meta content=\"0\" name=\"dtb:maxPageNumber\" />");
        strs.add("  </head>");
        strs.add("");

        strs.add("<docTitle>");
        strs.add("  <text>" + escapeXml(mTitle) + "</text>");
        strs.add("</docTitle>");
        strs.add("");
        strs.add("<navMap>");

        // nestingLevel counts navPoints left open above the current entry. playOrder advances only
        // when the target changes, so refs a, a, b get play orders 1, 1, 2.
        int nestingLevel = 0;
        int i;
        int playOrder = 0;
        String prevTarget = "";
        for (i = 0; i < mTocItems.size(); i++) {
            EpubTocItem item = mTocItems.get(i);

            if (! item.getRef().equals(prevTarget)) {
                playOrder++;
            }
            // Ids come from the 1-based list index, so they stay unique even when play orders
            // repeat.
            String id = "navPoint-" + Integer.toString(i + 1);

            strs.add("  <navPoint id=\"" + id + "\" playOrder=\"" + playOrder + "\">");
            strs.add("    <navLabel>");
            strs.add("      <text>" + escapeXml(item.getLabel()) + "</text>");
            strs.add("    </navLabel>");
            strs.add("    <content src=\"" + item.getRef() + "\"/>");

            EpubTocItem nextItem = i < mTocItems.size() - 1 ? mTocItems.get(i + 1) : null;
            int nextNestingLevel = nextItem == null ? 0 : nextItem.getNestingLevel();
            // An entry stays open when the next one is deeper so its children nest inside it.
            // Otherwise it closes and the loop closes ancestors down to the next entry's level.
            // Example with levels 0, 1, 0: the first entry stays open; the second closes itself
            // and the first; the third closes itself. The last entry uses level 0, so all open
            // points are closed.
            if (nextNestingLevel <= item.getNestingLevel()) {
                strs.add("  </navPoint>");

                while (nestingLevel > nextNestingLevel) {
                    strs.add("  </navPoint>");
                    nestingLevel--;
                }
            }
            else {
                nestingLevel++;
            }

            prevTarget = item.getRef();
        }

        strs.add("</navMap>");
        strs.add("");
        strs.add("</ncx>");

        content = listToString(strs);
        return content;
    }

    private String getTableOfContentsXhtml() {
        String content;
        List<String> strs = new ArrayList<String>();

        strs.add("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        strs.add("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\" xml:lang=\"en\" lang=\"en\">");
        strs.add("<head>");
        strs.add("   <link rel=\"stylesheet\" type=\"text/css\" href=\"stylesheet.css\" />");
        strs.add("</head>");
        strs.add("");

        strs.add("<body>");
        strs.add("");
        strs.add("<nav epub:type=\"toc\" id=\"toc\">");
        int i;
        // Starts at -1 so the first entry opens the top-level ol, leaving nestingLevel equal to
        // that entry's level.
        int nestingLevel = -1;
        for (i = 0; i < mTocItems.size(); i++) {
            EpubTocItem item = mTocItems.get(i);
            if (item.getNestingLevel() > nestingLevel) {
                nestingLevel++;
                strs.add(spaces(2 + (nestingLevel * 4)) + "<ol>");
            }

            String line = spaces(4 + (nestingLevel * 4)) + "<li><a href=\"" + item.getRef() + "\">" + item.getLabel() + "</a>";
            EpubTocItem nextItem = i < mTocItems.size() - 1 ? mTocItems.get(i + 1) : null;
            // The last entry is treated as followed by level -1, which makes the closing loop
            // unwind every open list, including the top-level ol.
            int nextNestingLevel = nextItem == null ? -1 : nextItem.getNestingLevel();
            // An li is left open when the next entry is deeper, so the nested ol opened on the
            // next pass sits inside it.
            if (nextNestingLevel <= item.getNestingLevel()) {
                line += "</li>";
            }
            strs.add(line);


            if (nextNestingLevel != item.getNestingLevel()) {
                if (nextNestingLevel < item.getNestingLevel()) {
                    // Each level closed ends its ol and, above level 0, the li that holds it.
                    // Example with levels 0, 1: after the second entry this closes the inner ol
                    // and the first li, then the outer ol with no li.
                    while (nestingLevel > nextNestingLevel) {
                        strs.add(spaces(2 + (nestingLevel * 4))  + "</ol>");
                        if (nestingLevel > 0) {
                            strs.add(spaces(nestingLevel * 4)  + "</li>");
                        }
                        nestingLevel--;
                    }
                }
            }
        }
        strs.add("</nav>");

        strs.add("");
        strs.add("</body>");
        strs.add("</html>");

        content = listToString(strs);
        return content;
    }

    private String spaces(int numSpaces) {
        return StringUtils.spaces(numSpaces);
    }

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped again. Null passes through, and quotes are left as they are because results go only
     * into element text.
     */
    private String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public String getTitlePageXtml() {
        String content;
        List<String> strs = new ArrayList<String>();

        strs.add("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        strs.add("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\">");
        strs.add("<head>");
        strs.add("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>");
        strs.add("<title>Cover</title>");
        strs.add("<style type=\"text/css\" title=\"override_css\">");
        strs.add("@page {padding: 0pt; margin:0pt}");
        strs.add("body { text-align: center; padding:0pt; margin: 0pt; }");
        strs.add("</style>");
        strs.add("</head>");
        strs.add("");

        // The bare filename works as the href because prepareContent stores the cover in OEBPS
        // beside the title page.
        String coverFilename = StringUtils.filenameWithoutPath(mCoverImageFilename);
        String imgWidth = Integer.toString(mCoverImageWidth);
        String imgHeight = Integer.toString(mCoverImageHeight);
        strs.add("<body>");
        strs.add("<div>");
        // The viewBox uses the cover's own pixel size, and xMidYMid meet scales the image to fit
        // the page while keeping its aspect ratio.
        strs.add("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\" width=\"100%\" height=\"100%\" viewBox=\"0 0 " + imgWidth + " " + imgHeight + "\" preserveAspectRatio=\"xMidYMid meet\">");
        strs.add("  <image width=\"" + imgWidth + "\" height=\"" + imgHeight + "\" xlink:href=\"" + coverFilename + "\"/>");
        strs.add("</svg>");
        strs.add("</div>");
        strs.add("</body>");
        strs.add("</html>");

        content = listToString(strs);
        return content;
    }

    /**
     * Every line, including the last, ends in CRLF, so generated files end with a line break.
     */
    private String listToString(List<String> strs) {
        StringBuilder sb = new StringBuilder();
        for (String line : strs) {
            sb.append(line).append("\r\n");
        }
        return sb.toString();
    }

    public String getCoverImageFilename() {
        return mCoverImageFilename;
    }

    public void setCoverImageFilename(String coverImageFilename) {
        mCoverImageFilename = coverImageFilename;
    }

    public int getCoverImageWidth() {
        return mCoverImageWidth;
    }

    public void setCoverImageWidth(int coverWidth) {
        mCoverImageWidth = coverWidth;
    }

    public int getCoverImageHeight() {
        return mCoverImageHeight;
    }

    public void setCoverImageHeight(int coverHeight) {
        mCoverImageHeight = coverHeight;
    }

    public String getStylesheetFilename() {
        return mStylesheetFilename;
    }

    public void setStylesheetFilename(String stylesheetFilename) {
        mStylesheetFilename = stylesheetFilename;
    }

    public List<EpubTocItem> getTocItems() {
        return mTocItems;
    }

    /**
     * Always OEBPS_FOLDER, the directory prepareContent uses for all generated publication files.
     */
    public String getPubDir() {
        return OEBPS_FOLDER;
    }
}
