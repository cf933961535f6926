package org.renvaren.app.lib.scripture.writer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.config.AudioFileInfo;
import org.renvaren.app.lib.common.config.Features;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.AudioInfo;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.CrossRef;
import org.renvaren.app.lib.scripture.library.Footnote;
import org.renvaren.app.lib.scripture.library.GlossaryEntry;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.library.Note;

/**
 * Builds HTML for chapters, introductions, footnotes, cross-references, glossary entries, images
 * and the about box, for HTML, EPUB and app export.
 */
public class DisplayWriter extends TextWriter {

    private AppLibrary mLibrary;
    private Book mCurrentBook = null;
    private BookCollection mCurrentBookCollection = null;
    private Config mConfig;
    private boolean mJavaScriptInHead = true;
    private boolean mFootnoteScriptureRefsProcessed;
    /**
     * Entries may be null; writeFooter skips them.
     */
    private BookChapter[] mMatchingBooksAndChapters;
    private boolean mTopHtmlToolbarDisplayed = true;
    private boolean mBottomHtmlToolbarDisplayed = true;
    private boolean mSelectableTextSections = false;

    /**
     * pwa-main.js is included only for HTML export of a PWA. A script block is written only if the
     * collapsible or plan-button code produced text, so no empty script tag is emitted.
     */
    private void writeEndJavaScript(StringBuilder sb) {
        if (mExportType == ExportType.HTML && isPwa()) {
            addLine(sb, "<script type='text/javascript' src='./pwa-main.js'></script>");
        }

        StringBuilder js = new StringBuilder();

        writeJavaScriptCollapsible(js);
        writeJavaScriptForPlanButtons(js);

        if (js.length() > 0) {
            addLine(sb, "");
            startJavaScript(sb);
            sb.append(js);
            endJavaScript(sb);
        }
    }

    private void writeJavaScriptDependenciesForExportToHtml(StringBuilder sb) {
        addLine(sb, "<script type='text/javascript' src='js/jquery-1.11.3.min.js'></script>");
        addLine(sb, "<script type='text/javascript' src='js/popcorn-complete.min.js'></script>");
        addLine(sb, "<script type='text/javascript' src='js/jquery.tooltipster.min.js'></script>");
        addLine(sb, "<script type='text/javascript' src='js/app-builder-audio.js'></script>");
        addLine(sb, "<script type='text/javascript' src='js/app-builder-footnotes.js'></script>");
        addLine(sb, "<script type='text/javascript' src='js/app-builder-menus.js'></script>");
        addLine(sb, "<script type='text/javascript' src='js/app-builder-video.js'></script>");
        addLine(sb, "<script type='text/javascript' src='js/book-names.js'></script>");
        addLine(sb, "");
        addLine(sb, "<link rel=\"stylesheet\" type=\"text/css\" href=\"css/tooltipster.css\" />");
    }

    private void writePWALinksForExportToHtml(StringBuilder sb) {
        addLine(sb, "");
        addLine(sb, "<link rel=\"manifest\" href=\"./manifest.webmanifest\" />");
        addLine(sb, "<link rel=\"apple-touch-icon\" href=\"./icons/apple-touch-icon.png\" />");
        addLine(sb, "");
    }

    private boolean isIncludeJavaScriptInHead() {
        return mJavaScriptInHead;
    }

    /**
     * Controls whether JavaScript goes near the top of the file (inside the
     * head tag) or near the bottom (at the end of the body tag).
     */
    public void setJavaScriptInHead(boolean value) {
        mJavaScriptInHead = value;
    }

    public String getHtmlForFootnote(BookCollection bc, Footnote footnote, Links links) {
        DisplayWriterInfo info = new DisplayWriterInfo(bc, mCurrentBook, null);
        String formatted = formatFootnote(footnote, links, bc, info);
        return getHtmlForFootnoteOrCrossRef(bc, footnote, formatted, "footnote", links, info);
    }

    public String getFootnoteHtmlBlock(BookCollection bc, Footnote footnote, Links links, DisplayWriterInfo info) {
        String formatted = formatFootnote(footnote, links, bc, info);
        return getFootnoteOrCrossRefHtmlBlock(bc, footnote, links, formatted, info);
    }

    public String getHtmlForCrossRef(BookCollection bc, CrossRef crossRef, Links links) {
        DisplayWriterInfo info = new DisplayWriterInfo(bc, mCurrentBook, null);
        String formatted = formatCrossRef(crossRef, links, bc, info);
        return getHtmlForFootnoteOrCrossRef(bc, crossRef, formatted, "crossref", links, info);
    }

    /**
     * The style argument becomes the body class, either "footnote" or "crossref".
     */
    private String getHtmlForFootnoteOrCrossRef(BookCollection bc, Note note,
            String formatContent, String style, Links links, DisplayWriterInfo info) {
        startHtml();
        writeHead(bc);
        addLine("<body class='" + style + "'>");
        addLine("<div>");
        String divBlock = getFootnoteOrCrossRefHtmlBlock(bc, note, links, formatContent, info);
        addLine(divBlock);
        addLine("</div>");
        endBody();
        endHtml();
        return getHtml();
    }

    /**
     * Glossary terms are processed before special text formatting. mCurrentBookCollection is set
     * to bc before formatSpecialText runs.
     */
    private String getFootnoteOrCrossRefHtmlBlock(BookCollection bc, Note note,
            Links links, String formatted, DisplayWriterInfo info) {
        StringBuilder html = new StringBuilder();

        html.setLength(0);
        formatted = processGlossary(bc, formatted, links);
        mCurrentBookCollection = bc;
        formatted = formatSpecialText(formatted, links, info);
        if (!mFootnoteScriptureRefsProcessed) {
        }
        html.append(formatted);
        return html.toString();
    }

    public String getHtmlForGlossaryEntry(BookCollection bc, GlossaryEntry entry, Links links) {
        startHtml();
        writeHead(bc);
        addLine("<body class=\"glossary\">");
        clearLinks(links);
        // A null collection gives a null glossary book.
        Book glossaryBook = (bc != null) ? bc.getGlossaryBook() : null;
        writeElements(entry.getElements(), bc, glossaryBook, null, mHtml, links);
        endBody();
        endHtml();
        return getHtml();
    }

    public String getHtmlForAboutBox(String aboutText) {
        return getHtmlForAboutBox(aboutText, null);
    }

    /**
     * Markdown links are processed before images, so that filenames left as href targets are
     * skipped by the image step. PARTIAL_HTML output omits the html, head and body wrappers.
     */
    public String getHtmlForAboutBox(String aboutText, Links links) {
        DisplayWriterInfo info = new DisplayWriterInfo();

        String about = this.processMarkdownLinks(aboutText, "about-", links);        
        
        about = processImagesInAboutOrFooterText(about);
        
        // The split accepts "\n" with any number of preceding "\r" characters.
        String[] lines = about.split("[\r]*\n");

        if (getExportType() != ExportType.PARTIAL_HTML) {
            startHtml();
            writeHead();
            addLine("<body class=\"about\">");
        }

        for (String line : lines) {
            if (StringUtils.isBlank(line)) {
                // A blank line becomes a half-height spacer rather than an empty div.
                addLine("<div style='line-height:50%'>" + mNbsp + "</div>");
            } else if (this.isHorizontalLine(line)) {
                addLine("<hr/>");
            } else {
                addLine(div("", line));
            }
        }

        if (getExportType() != ExportType.PARTIAL_HTML) {
            endBody();
            endHtml();
        }
        
        return this.getHtml();
    }

    /**
     * This is true only for a trimmed line of three or more of the same character, '-', '*' or
     * '_'. For example, "---" matches but "--" and "-*-" do not.
     */
    private boolean isHorizontalLine(String line) {
        boolean result = false;
        
        if (StringUtils.isNotBlank(line)) {
            String trimLine = line.trim();
            if (trimLine.length() <= 2) {
                // too short to be a horizontal line
            } else if (StringUtils.isRepeatedChar(trimLine, '-')
                    || StringUtils.isRepeatedChar(trimLine, '*')
                    || StringUtils.isRepeatedChar(trimLine, '_')) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Replaces each name ending in a jpg, jpeg, png or gif extension with the illustration
     * filename found for its path-less name, or removes it if none is found. A name that already
     * appears in the text as href="name" is not replaced and is kept as it is.
     */
    private String processImagesInAboutOrFooterText(String text) {
        Pattern pattern = Pattern.compile("(\\w[\\w\\s-/:.]*)\\.(jpg|jpeg|JPG|JPEG|png|PNG|gif|GIF)");
        StringBuffer sb = new StringBuffer(text.length());
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            String imgFilename = m.group(0);
            // filenames already used as a link target are left unchanged
            if (!text.contains("href=\"" + imgFilename + "\"")) {
                String filenameToUse = getIllustrationFilenameIgnoringExt(StringUtils.filenameWithoutPath(imgFilename));
                String replace = (StringUtils.isNotBlank(filenameToUse)) ? filenameToUse : "";
                // quoteReplacement stops a '$' or '\' in the filename from being read as a group
                // reference.
                m.appendReplacement(sb, Matcher.quoteReplacement(replace));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }   
    
    public String getHtmlForImage(int index, Links links) {
        DisplayWriterInfo info = new DisplayWriterInfo();

        startHtml();
        writeHead();
        startBody();
        String imageFilename = links.getImage(index);
        String imageHtml = "<img src=\"" + imageFilename + "\" style=\"width: 100%; object-fit: contain\" />";
        addLine(div("image", imageHtml));
        endBody();
        endHtml();
        return this.getHtml();
    }

    /**
     * The order is body tag, top toolbar and content div (HTML only), story image, book titles,
     * chapter or introduction, EPUB footnotes, footer, closing content div, bottom toolbar,
     * scripts, and then </body>. The bottom toolbar sits outside the content div.
     */
    private String getBodyHtmlForChapter(BookCollection bc, Book book, Chapter chapter) {
        boolean isHtml = (mExportType == ExportType.HTML);
        boolean isEpub = (mExportType == ExportType.EPUB);
        StringBuilder html = new StringBuilder();

        html.setLength(0);
        initAudioPhraseEndChars(bc, book);
        chapter.getLinks().clear();
        String bodyStyleName = this.getBodyStyle(book);
        Style bodyStyle = mConfig.getStyles().getStyle("body");
        String direction = bodyStyle.getPropertyValue("direction");
        String dirAttr = " dir=\"" + direction + "\"";
        String langAttr = getLangAttribute(bc, book);
        html.append("<body class=\"").append(bodyStyleName).append("\"").append(dirAttr).append(langAttr).append(">");
        html.append(NEWLINE).append(NEWLINE);
        if (isHtml) {
            writeTopToolbar(html, book, chapter);
            html.append("<div id=\"content\">").append(NEWLINE);
        }
        // The story image is written only for a story book whose chapter has an image, and only in
        // HTML or EPUB export.
        if ((isHtml || isEpub) && book.isStoryBook() && chapter.hasImage()) {
            String imgFilename = getFullImageFilename(chapter.getImageFilename(), bc, book);
            html.append("<img src=\"").append(imgFilename).append("\" />").append(NEWLINE);
        }
        clearLinks(chapter.getLinks());
        // Book titles are written only for chapter numbers of 1 or less.
        if (chapter.getChapterNumber() <= 1) {
            DisplayWriterInfo info = new DisplayWriterInfo();
            writeBookTitles(bc, book, html, chapter.getLinks(), info);
        }

        if (chapter.isIntroduction()) {
            writeIntroduction(bc, book, html);
        } else {
            writeChapter(bc, book, chapter, html);
        }

        if (isEpub()) {
            writeFootnotesForEpub(bc, chapter, html);
        }
        writeFooter(bc, book, html);
        html.append(NEWLINE);
        if (isHtml) {
            html.append("</div>").append(NEWLINE);
            writeBottomToolbar(html, book, chapter);
        }
        // Click listeners are added only when writing for the app.
        if (this.isIncludeClickTextListeners()) {
            startJavaScript(html);
            writeJavaScriptToAddClickTextListeners(html);
            endJavaScript(html);
        }
        writeEndJavaScript(html);
        html.append("</body>");
        return html.toString();
    }

    private boolean isIncludeClickTextListeners() {
        return this.isApp();
    }

    private String getLangAttribute(BookCollection bc, Book book) {
        String result = "";
        String code = this.getDocumentLanguageCode(bc, book);
        if (StringUtils.isNotBlank(code)) {
            result = " lang=\"" + code + "\"";
        }
        return result;
    }

    /**
     * The language code is taken from the book's styles first, then from the collection's styles,
     * and then from the writing system's code. If none has one it stays "" and no lang attribute
     * is written.
     */
    private String getDocumentLanguageCode(BookCollection bc, Book book) {
        String code = "";
        if (book != null && book.getStylesInfo().hasLanguageCode()) {
            code = book.getStylesInfo().getLanguageCode();
        } else if (bc != null && bc.getStylesInfo().hasLanguageCode()) {
            code = bc.getStylesInfo().getLanguageCode();
        } else if (bc != null && bc.getWritingSystem().hasLanguageTag()) {
            code = bc.getWritingSystem().getCode();
        }
        return code;
    }

    private String getBodyStyle(Book book) {
        // HTML export always uses "browser", whatever the layout mode.
        return (mExportType == ExportType.HTML ? "browser" : this.getAppBodyStyle(book));
    }

    /**
     * Verse-by-verse layout takes precedence over the story style. Otherwise "single" is used.
     */
    public String getAppBodyStyle(Book book) {
        String bodyStyle = "single";
        if (mConfig.getLayoutMode() == LayoutMode.VERSE_BY_VERSE) {
            bodyStyle = "verse-by-verse";
        } else if (Book.isStoryBook(book)) {
            bodyStyle = "story";
        }
        return bodyStyle;
    }

    private String getBodyHtmlForIntroduction(BookCollection bc, Book book) {
        return getBodyHtmlForChapter(bc, book, book.getIntroduction());
    }

    /**
     * The book and chapter menus are written as empty divs ahead of the top toolbar.
     */
    private void writeTopToolbar(StringBuilder html, Book book, Chapter chapter) {
        if (this.isTopHtmlToolbarDisplayed()) {
            html.append("<div id=\"book-menu\"></div>").append(NEWLINE);
            html.append("<div id=\"chapter-menu\"></div>").append(NEWLINE);
            html.append(NEWLINE);
            html.append("<div id=\"toolbar-top\">").append(NEWLINE);
            writeNavigationBar(html, book, chapter, "navigation-top");
            html.append("</div>").append(NEWLINE).append(NEWLINE);
        }
    }

    /**
     * The bottom toolbar is written only when the book and chapter have an audio filename.
     */
    private void writeBottomToolbar(StringBuilder html, Book book, Chapter chapter) {
        if (this.isBottomHtmlToolbarDisplayed()) {
            String audioFilename = getAudioFilename(book, chapter);
            if (StringUtils.isNotBlank(audioFilename)) {
                html.append(NEWLINE);
                html.append("<div id=\"toolbar-bottom\">").append(NEWLINE);
                writeAudioPlayer(html, audioFilename);
                html.append("</div>").append(NEWLINE).append(NEWLINE);
            }
        }
    }

    private boolean isTopHtmlToolbarDisplayed() {
        return mTopHtmlToolbarDisplayed;
    }

    public void setTopHtmlToolbarDisplayed(boolean value) {
        mTopHtmlToolbarDisplayed = value;
    }

    private boolean isBottomHtmlToolbarDisplayed() {
        return mBottomHtmlToolbarDisplayed;
    }

    public void setBottomHtmlToolbarDisplayed(boolean value) {
        mBottomHtmlToolbarDisplayed = value;
    }

    /**
     * Controls whether to wrap each major section in a selectable span tag. The
     * default is not to do this.
     */
    public void setSelectableTextSections(boolean value) {
        mSelectableTextSections = value;
    }

    private void writeNavigationBar(StringBuilder html, Book book, Chapter chapter, String style) {
        writeNavigationBar(html, book, chapter, style, this.getNavPrevBook(), this.getNavPrevChapter(),
                this.getNavNextBook(), this.getNavNextChapter());
    }

    /**
     * Both book buttons are written when either prevBook or nextBook is non-blank, so one of them
     * can have an empty href. The same applies to the chapter buttons. Plan notes books show no
     * chapter selector or chapter buttons.
     */
    public static void writeNavigationBar(StringBuilder html, Book book, Chapter chapter, String style,
            String prevBook, String prevChapter, String nextBook, String nextChapter) {
        // Always true, so sp is always two spaces.
        boolean isHtml = true; // control some spacing in the output to the useful space in the browser.

        String bookTitle = book.getName();
        String sp = (isHtml ? "  " : "    ");
        boolean showBookNavigation = StringUtils.isNotBlank(prevBook) || StringUtils.isNotBlank(nextBook);
        boolean showChapter = !Book.isPlanNotesBook(book);
        boolean showChapterNavigation = showChapter && (StringUtils.isNotBlank(prevChapter) || StringUtils.isNotBlank(nextChapter));
        html.append("<div class=\"").append(style).append("\">").append(NEWLINE);

        if (showBookNavigation) {
            html.append(sp);
            addSpan(html, "button", "<a href='" + prevBook + "' title='" + getString("Navigation_Previous_Book") + "'>&nbsp;&lt;&lt;&nbsp;</a>");
            html.append(NEWLINE);
        }
        if (showChapterNavigation) {
            html.append(sp);
            addSpan(html, "button", "<a href='" + prevChapter + "' title='" + getString("Navigation_Previous_Chapter") + "'>&nbsp;&nbsp;&lt;&nbsp;&nbsp;</a>");
            html.append(NEWLINE);
        }

        html.append(sp);

        String bookTitleWithPadding = "&nbsp;&nbsp;" + bookTitle + "&nbsp;&nbsp;";
        if (showBookNavigation) {
            // The book title is clickable only when book navigation is shown.
            html.append("<span id=\"book-selector\"><a href=\"#\" onclick=\"toggleBookMenu(); return false;\">" + bookTitleWithPadding + "</a></span>");
        } else {
            html.append("<span id=\"book-selector\">" + bookTitleWithPadding + "</span>");
        }
        html.append(NEWLINE);

        if (chapter == null || !showChapter) {
            // do nothing
        } else {
            // An introduction is labelled "i".
            String chapterNumber = (chapter.isIntroduction() ? "i" : chapter.getChapterNumberOrCharacter());
            String chapterWithPadding = "&nbsp;&nbsp;" + chapterNumber + "&nbsp;&nbsp;";
            if (showChapterNavigation) {
                html.append("<span id=\"chapter-selector\"><a href=\"#\" onclick=\"toggleChapterMenu(chapters, hasIntro, baseRef); return false;\">" + chapterWithPadding + "</a></span>");
            } else {
                html.append("<span id=\"chapter-selector\">" + chapterWithPadding + "</span>");
            }
            html.append(NEWLINE);
        }

        if (showChapterNavigation) {
            html.append(sp);
            addSpan(html, "button", "<a href='" + nextChapter + "' title='" + getString("Navigation_Next_Chapter") + "'>&nbsp;&nbsp;&gt;&nbsp;&nbsp;</a>");
            html.append(NEWLINE);
        }
        if (showBookNavigation) {
            html.append(sp);
            addSpan(html, "button", "<a href='" + nextBook + "' title='" + getString("Navigation_Next_Book") + "'>&nbsp;&gt;&gt;&nbsp;</a>");
            html.append(NEWLINE);
        }
        html.append("</div>").append(NEWLINE);
    }

    /**
     * For webm and 3gp, three sources share one base name. "Gen 01.webm" gives "Gen%2001.webm",
     * "Gen%2001.caf" and "Gen%2001.mp3", in that order. Only spaces are percent-encoded.
     */
    private void writeAudioPlayer(StringBuilder html, String audioFilename) {
        html.append("<div class=\"audio-player\">").append(NEWLINE);
        html.append("  <audio id=\"audio\" controls>").append(NEWLINE);
        String audioExt = StringUtils.getFilenameExt(audioFilename);
        if (audioExt.equalsIgnoreCase("webm") || audioExt.equalsIgnoreCase("3gp")) {
            String baseFilename = StringUtils.filenameWithoutExt(audioFilename);
            baseFilename = baseFilename.replace(" ", "%20"); // percent-encode spaces in the file name
            html.append("    <source id=\"audio1\" src=\"" + baseFilename + "." + audioExt + "\" type=\"audio/" + audioExt + "\" />").append(NEWLINE);
            html.append("    <source id=\"audio2\" src=\"" + baseFilename + "." + "caf\" type=\"audio/x-caf\" />").append(NEWLINE);
            html.append("    <source id=\"audio3\" src=\"" + baseFilename + "." + "mp3\" type=\"audio/mp3\" />").append(NEWLINE);
        } else {
            String mp3Filename = audioFilename.replace(" ", "%20"); // percent-encode spaces in the file name
            html.append("    <source id=\"audio1\" src=\"" + mp3Filename + "\" />").append(NEWLINE);
        }
        html.append("  </audio>").append(NEWLINE);
        html.append("</div>").append(NEWLINE);
    }

    private String getAudioFilename(Book book, Chapter chapter) {
        String audioFilename = "";
        AudioInfo audioInfo = book.getAudioInfoForAudioFileAndTimings(chapter);
        if (audioInfo != null && audioInfo.hasAudioFilename()) {
            String filename;
            if (audioInfo.hasAudioFiles()) {
                // only the first audio file is used
                filename = ((AudioFileInfo) audioInfo.getAudioFiles().get(0)).getFilename();
            } else {
                filename = audioInfo.getAudioFile().getFilename();
            }
            Features features = mLibrary.getAppConfig().getFeatures();
            String audioPathType = features.getValue("export-html-audio-path-type");
            if (audioPathType.equals("path")) {
                String audioPath = features.getValue("export-html-audio-path");
                audioFilename = audioPath + "/" + StringUtils.filenameWithoutPath(filename);
            } else {
                // A filename that already has a path separator is not prefixed with the audio
                // path.
                boolean hasPathSep = filename.contains("\\") || filename.contains("/");
                if (!hasPathSep && StringUtils.isNotBlank(this.getAudioPath())) {
                    filename = this.getAudioPath() + "/" + filename;
                }
                // must convert backslash to forward slash for html link outside of html/browser
                audioFilename = filename.replace('\\', '/');
                // must add file:// for html link outside of html/browser
                audioFilename = "file://" + audioFilename;
            }
        }
        return audioFilename;
    }

    // Writes each footnote of the chapter as an EPUB footnote aside.
    private void writeFootnotesForEpub(BookCollection bc, Chapter chapter, StringBuilder html) {
        html.append(NEWLINE);
        html.append("<div>&#160;</div>");
        html.append(NEWLINE);
        writeFootnoteAsidesForEpub(chapter.getLinks().getFootnotes(), "f", bc, chapter, html);
        if (chapter.getLinks().hasExtendedFootnotes()) {
            writeFootnoteAsidesForEpub(chapter.getLinks().getExtendedFootnotes(), "e", bc, chapter, html);
        }
    }

    /**
     * Aside ids are the prefix plus the 0-based position in the list, for example "f0", "f1" and
     * "e0". Reordering the list changes which footnote an id names. Links are passed as null.
     */
    private void writeFootnoteAsidesForEpub(List<Footnote> footnotes, String prefix,
            BookCollection bc, Chapter chapter, StringBuilder html) {
        String footnoteHtml;
        DisplayWriterInfo info = new DisplayWriterInfo();

        int i = 0;
        for (Footnote footnote : footnotes) {
            String id = prefix + i;
            html.append(NEWLINE);
            html.append("<aside epub:type=\"footnote\" id=\"" + id + "\">");
            html.append("<div>");
            html.append("<sup>" + footnote.getCaller() + "</sup>").append(getNarrowSpace());
            footnoteHtml = getFootnoteHtmlBlock(bc, footnote, null, info);
            html.append(footnoteHtml);
            html.append("</div>");
            html.append("</aside>");
            i++;
        }
    }

    /**
     * Writes each distinct footer once, across the given collection and every non-null entry of
     * mMatchingBooksAndChapters. The first footer opens the div and later ones are separated by an
     * hr. One closing div is written only if at least one footer was written. Identical footer
     * strings are not repeated.
     */
    private void writeFooter(BookCollection bc, Book book, StringBuilder html) {
        List<String> footersUsed = new ArrayList<String>();

        String footerStr = getFooterString(bc, book);
        if (StringUtils.isNotBlank(footerStr)) {
            // The footer-pane2 class marks a footer whose collection is not the library's current
            // collection.
            String blockStyle = (bc == mLibrary.getCurrentBookCollection()) ? "footer" : "footer footer-pane2";
            html.append("<div class=\"" + blockStyle + "\">");

            this.addFooterLines(html, footerStr);
            footersUsed.add(footerStr);
        }

        if (mMatchingBooksAndChapters != null) {
            for (BookChapter matchingItem : mMatchingBooksAndChapters) {
                if (matchingItem == null) {
                    continue;
                }
                String bcFooterStr = getFooterString(matchingItem.getBookCollection(), matchingItem.getBook());
                if (StringUtils.isNotBlank(bcFooterStr) && !footersUsed.contains(bcFooterStr)) {
                    if (!footersUsed.isEmpty()) {
                        html.append("<hr/>");
                    } else {
                        html.append("<div class=\"footer\">");
                    }
                    this.addFooterLines(html, bcFooterStr);
                    footersUsed.add(bcFooterStr);
                }
            }
        }
        if (!footersUsed.isEmpty()) {
            html.append("</div>");
        }
    }

}
