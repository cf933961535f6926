package org.renvaren.app.lib.scripture.writer;

import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.video.PlacementPosition;
import org.renvaren.app.lib.scripture.annotations.Annotation;
import org.renvaren.app.lib.scripture.annotations.Annotations;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookChapter;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.BookSourceType;
import org.renvaren.app.lib.scripture.library.Chapter;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.library.Timing;
import org.renvaren.app.lib.scripture.library.VerseRange;
import org.renvaren.app.lib.scripture.parser.sfm.Marker;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.renvaren.app.lib.scripture.parser.sfm.SfmMarkerType;

public class DisplayWriter extends TextWriter {
    /**
     * Matches one bracketed chord such as "[G]", "[C#m7]", "[Bb/D]" or "[N.C.]". Group 1 is the
     * chord text without the brackets.
     */
    private static final Pattern CHORD_TOKEN_PATTERN = Pattern.compile("\\[((?:N\\.?C\\.?)|(?:[A-G](?:[#b])?(?:(?:maj|min|dim|aug|sus|add|m)?[0-9]*(?:[#b][0-9]*)?)*(?:/[A-G](?:[#b])?)?))\\]");

    private AppLibrary mLibrary;
    private boolean mReplaceZeroWidthSpaces = false;
    private Annotations mAnnotationBookmarks = null;
    private Annotations mAnnotationNotes = null;
    private Links mCurrentLinks;
    private boolean mSelectableTextSections = false;

    /**
     * Writes the verse that matches the current verse, taken from a parallel book, into its own
     * div. Scanning starts at the item's stored index, and the index is saved where the next verse
     * begins, so calls must come in verse order.
     */
    private void writeMatchingVerse(int bcIndex, BookChapter matchingItem, StringBuilder html, Links links,
            DisplayWriterInfo info) {
        boolean inVerse = false;
        String styleName = "verse-by-verse-verse verse-by-verse-" + bcIndex;
        VerseRange verseRange1 = null;
        String verseNum1 = info.getCurrentVerseNumber();
        Reference matchingRef = getMatchingReference(info.getBook(), info.getChapter(), matchingItem, verseNum1);

        // Skip when verses 1 and 2 both map to verse 0 in the matching book.
        if (matchingRef != null && verseNum1 != null && verseNum1.equals("1") && matchingRef.getFromVerse() == 0) {
            Reference matchingRef2 = getMatchingReference(info.getBook(), info.getChapter(), matchingItem, "2");
            if (matchingRef2 != null && matchingRef2.getFromVerse() == 0) {
                return;
            }
        }

        Chapter matchingChapter = matchingItem.getChapter();
        // A mapped reference can fall in another chapter of the matching book, which must then be
        // loaded before its elements are read.
        if (matchingRef != null && matchingRef.getChapterNumber() != matchingChapter.getChapterNumber()) {
            matchingChapter = matchingItem.getBook().getChapter(matchingRef.getChapterNumber());
            loadChapter(matchingItem.getBookCollection(), matchingItem.getBook(), matchingChapter);
        }

        // This is the verse number in the matching book's versification, falling back to the same
        // number when there is no mapping.
        String verseNumber1 = (matchingRef != null) ? matchingRef.getVerseRange() : verseNum1;
        if (VerseRange.isVerseRange(verseNumber1)) {
            verseRange1 = new VerseRange(verseNumber1);
        }

        startDiv(html, styleName);
        // An index of 0 or less means scanning starts at the chapter's beginning, where headings
        // and paragraphs before verse 1 may be included.
        boolean isBeforeVerse1 = (matchingItem.getIndex() <= 0);
        for (int index = matchingItem.getIndex(); index < matchingChapter.getElements().size(); index++) {
            Element el = matchingChapter.getElements().get(index);
            String marker = el.getMarker();
            Marker markerDef = getMarkers().getFromName(marker);
            EnumSet<SfmMarkerType> markerTypes = Marker.getMarkerTypes(markerDef);
            // Once inside the verse, elements without their own index (not verse numbers) belong
            // to it.
            boolean includeElement = inVerse && !el.hasIndex();

            if (!includeElement && markerTypes.contains(SfmMarkerType.VERSE_NUMBER)) {
                isBeforeVerse1 = false;
                String verseNumber2 = el.getIndex();
                if (verseNumber2.equals(verseNumber1)) {
                    includeElement = true;
                } else if (verseNumber2.contains("-")) {
                    VerseRange verseRange2 = new VerseRange(verseNumber2);
                    if (verseRange1 == null) {
                        // verseRange1 is kept, so later verse numbers in this call are checked for
                        // overlap rather than for containment.
                        verseRange1 = new VerseRange(verseNumber1);
                        includeElement = verseRange1.isInsideOfRange(verseRange2);
                    } else {
                        includeElement = verseRange2.isOverlappingWithRange(verseRange1);
                    }
                } else if (verseRange1 != null) {
                    VerseRange verseRange2 = new VerseRange(verseNumber2);
                    includeElement = verseRange2.isInsideOfRange(verseRange1);
                }
            } else if (verseNumber1 != null && (verseNumber1.equals("0") || verseNumber1.equals("1")) && isBeforeVerse1
                    && (markerTypes.contains(SfmMarkerType.PARAGRAPH) || marker.equals("d"))) {
                // Include content that comes before the first verse.
                includeElement = true;
            }

            if (includeElement) {
                inVerse = true;
                // Section headings and blank lines are dropped, except the "d" marker.
                if ((!markerTypes.contains(SfmMarkerType.SECTION_HEADING) || marker.equals("d"))
                        && !markerTypes.contains(SfmMarkerType.BLANK_LINE)) {
                    if (markerTypes.contains(SfmMarkerType.PARAGRAPH) || markerTypes.contains(SfmMarkerType.POETRY)
                            || markerTypes.contains(SfmMarkerType.LIST)) {
                        // Closes and reopens the verse div so each paragraph, poetry or list line
                        // starts a new block with the same classes.
                        html.append("</div><div class=\"").append(styleName).append("\">");
                    }
                    String content = el.getContent();
                    if (StringUtils.isNotBlank(content)) {
                        content = processContentForLinksAndFormatting(matchingItem.getBookCollection(),
                                matchingItem.getBook(), content, links, info);
                        html.append(content);
                    }
                }
            } else if (inVerse) {
                // Remember where to continue for the next verse.
                matchingItem.setIndex(index);
                break;
            }
        }
        endDiv(html);
    }

    /**
     * Maps the reference through the original versification. When only this book has one, the
     * result stays in the original versification, and when neither book has one it is null.
     */
    private Reference getMatchingReference(Book book, Chapter chapter, BookChapter matchingItem, String verseNum) {
        Reference result = null;
        Reference origRef = null;
        Reference thisRef = new Reference(book.getBookId(), chapter.getChapterNumber(), verseNum);
        if (book.hasVersification()) {
            origRef = book.getVersification().getReferenceInOriginalVersification(thisRef);
            result = origRef;
        }
        if (origRef == null) {
            origRef = thisRef;
        }
        if (matchingItem.getBook().hasVersification()) {
            result = matchingItem.getBook().getVersification().getReferenceInThisVersification(origRef);
        }
        return result;
    }

    private Markers getMarkers() {
        return mLibrary.getConfig().getMarkers();
    }

    public String processContentForLinksAndFormatting(BookCollection bc, Book book, String content, Links links,
            DisplayWriterInfo info) {
        String result = content;
        // "<" is escaped before any HTML is generated. Doing it later would escape the tags
        // produced by the steps below.
        result = result.replace("<", "&lt;");
        if (result.contains("\\")) {
            if (result.contains("\\f ") || result.contains("\\ef ")) {
                result = processFootnotes(result, book, links);
            }
            if (result.contains("\\x ") || result.contains("\\ex ")) {
                result = processCrossRefs(result, book, links);
            }
            if (result.contains("\\xt") || result.contains("\\+xt")) {
                result = processReferences(result, links, bc, book);
            }
            if (result.contains("\\w") || result.contains("\\+w")) {
                result = processGlossary(bc, result, links);
            }
            if (result.contains("\\jmp") || result.contains("\\+jmp")) {
                result = processJmpLinks(bc, result, links);
            }
            if (result.contains("\\rb") || result.contains("\\+rb")) {
                result = processRubyGloss(result);
            }
            if (result.contains("\\rq") || result.contains("\\+rq")) {
                result = processInlineQuotations(bc, book, result, links);
            }
        }
        // This runs after the specific markers above, because it turns every remaining backslash
        // marker into a generic span.
        result = formatSpecialText(result, links, info);
        // Chords are handled last, and only for song or ChordPro books whose text contains both
        // brackets.
        if (isGuitarChordBook(book) && result.contains("[") && result.contains("]")) {
            result = processGuitarChordsAsRuby(result);
        }
        return result;
    }

    private boolean isGuitarChordBook(Book book) {
        return Book.isSongBook(book) || (book != null && book.getBookSourceType() == BookSourceType.CHORDPRO);
    }

    private boolean isGuitarChordLine(DisplayWriterInfo info) {
        String content = info.getContent();
        return isGuitarChordBook(info.getBook()) && content.contains("[") && content.contains("]");
    }

    /**
     * Replaces chords in square brackets by ruby elements placed above the following word.
     */
    private String processGuitarChordsAsRuby(String input) {
        Matcher matcher = CHORD_TOKEN_PATTERN.matcher(input);
        StringBuilder sb = new StringBuilder();
        int index = 0;
        while (matcher.find(index)) {
            String chord = matcher.group(1);
            int chordEnd = matcher.end();
            int wordStart = chordEnd;
            sb.append(input, index, matcher.start());
            // Whitespace between the chord and its word is copied as it is, so the ruby wraps only
            // the word and the spacing is kept.
            for (; wordStart < input.length() && Character.isWhitespace(input.charAt(wordStart)); wordStart++) {
                sb.append(input.charAt(wordStart));
            }
            // The base text ends at whitespace or at the next chord. For example, "[G]Amaz[D]ing
            // grace" puts G over "Amaz" and D over "ing".
            int wordEnd = getChordBaseTextEnd(input, wordStart);
            if (wordEnd > wordStart) {
                sb.append(getGuitarChordRubyHtml(input.substring(wordStart, wordEnd), chord));
                index = wordEnd;
                continue;
            }
            // No word follows the chord.
            sb.append(getGuitarChordRubyHtml(mNbsp, chord));
            index = wordStart;
        }
        sb.append(input.substring(index));
        return sb.toString();
    }

    private int getChordBaseTextEnd(String input, int wordStart) {
        int wordEnd = wordStart;
        // If another chord starts right at wordStart, the limit equals wordStart and the word is
        // empty. So "[G][D]word" puts G over a space and D over "word".
        int nextChordStart = getNextChordStart(input, wordStart);
        int limit = (nextChordStart >= 0) ? nextChordStart : input.length();
        for (; wordEnd < limit && !Character.isWhitespace(input.charAt(wordEnd)); wordEnd++) {}
        return wordEnd;
    }

    private int getNextChordStart(String input, int start) {
        int result = -1;
        Matcher matcher = CHORD_TOKEN_PATTERN.matcher(input);
        if (matcher.find(start)) {
            result = matcher.start();
        }
        return result;
    }

    private String getGuitarChordRubyHtml(String baseText, String chord) {
        return "<ruby class=\"chord\">" + baseText + "<rt>" + chord + "</rt></ruby>";
    }

    private void endParagraph(StringBuilder html, DisplayWriterInfo info) {
        if (info.isInParagraph()) {
            endDiv(html);
            info.setInParagraph(false);
        }
    }

    /**
     * Annotation links are written before the verse-by-verse div is closed, so they stay inside
     * that verse's block.
     */
    private void endVerse(StringBuilder html, Links links, DisplayWriterInfo info) {
        if (info.isInVerse()) {
            info.setInVerse(false);
            addAnnotationLinks(html, links, info);

            if (info.isVerseByVerseLayout()) {
                endParagraph(html, info);
                writeVerseByVerseContentForVerse(html, links, info);
                endDiv(html);
                // Toggles between 1 and 2: (1 % 2) + 1 = 2 and (2 % 2) + 1 = 1.
                info.setAlternatingStyle((info.getAlternatingStyle() % 2) + 1);
            } else if (info.isOneVersePerLine()) {
                endParagraph(html, info);
            }

            // Captured before insertContent, so the paragraph is reopened only if one was open
            // before the placed content.
            boolean isInParagraph = info.isInParagraph();
            boolean contentPlaced = insertContent(PlacementPosition.AFTER, html, links, info);
            if (contentPlaced && isInParagraph) {
                // Resume the paragraph if content was placed after the end of a verse.
                startDiv(html, "p");
                info.setInParagraph(true);
            }
        }
    }

    /**
     * Only HTML export can skip opening a div. The in-text-section flag records whether one was
     * opened, so endTextSection closes only that div.
     */
    private void startTextSection(StringBuilder html, String sectionId, Annotation highlighting, DisplayWriterInfo info) {
        String className = "txs";
        switch (mExportType) {
            case APP:
                if (info.isInVerse()) {
                    className += " seltxt";
                }
                if (highlighting != null) {
                    className += " hlp" + highlighting.getColorAsInt();
                }
                html.append("<div id=\"").append(sectionId).append("\" class=\"").append(className).append("\">");
                info.setInTextSection(true);
                break;
            case EPUB:
                html.append("<div id=\"").append(sectionId).append("\" class=\"").append(className).append("\">");
                info.setInTextSection(true);
                break;
            case HTML:
                Timing timing = info.hasTimings() ? info.getTimings().getTimingFromLabel(sectionId) : null;
                boolean isSelectable = mSelectableTextSections && info.isInVerse();
                String selectableClass = (isSelectable ? " seltxt" : "");
                // Quotes in the section id are escaped so the attribute value stays intact.
                String selectableAttribute = (isSelectable ? " data-section=\"" + sectionId.replace("\"", "&quot;") + "\"" : "");
                if (timing != null) {
                    // Timing ids replace "=" with "-" and add the "T" prefix. For example, "v3=2"
                    // becomes "Tv3-2".
                    String id = "T" + prepareTimingLabelForHtmlExport(sectionId);
                    html.append("<div id=\"").append(id).append("\" class=\"").append(className).append(selectableClass).append("\"").append(selectableAttribute).append(">");
                    info.setInTextSection(true);
                } else if (isSelectable) {
                    html.append("<div class=\"").append("seltxt").append("\"").append(selectableAttribute).append(">");
                    info.setInTextSection(true);
                } else {
                    info.setInTextSection(false);
                }
                break;
            default:
                break;
        }
    }

    private void startTextSection(StringBuilder html, String sectionId, DisplayWriterInfo info) {
        startTextSection(html, sectionId, null, info);
    }

    private void endTextSection(StringBuilder html, DisplayWriterInfo info) {
        if (info.isInTextSection()) {
            endDiv(html);
            info.setInTextSection(false);
        }
    }

    private void addAnnotationLinks(StringBuilder html, Links links, DisplayWriterInfo info) {
        String currentVerseNumber = info.getCurrentVerseNumber();
        // Annotation links are written only once per verse number, even if endVerse runs again for
        // the same verse.
        if (!info.getAnnotationLinksWrittenForVerse().equals(currentVerseNumber)) {
            addAnnotationNotes(html, links);
            addAnnotationBookmarks(html, links, currentVerseNumber);
            info.setAnnotationLinksWrittenForVerse(currentVerseNumber);
        }
    }

    private void addAnnotationNotes(StringBuilder html, Links links) {
        if (mAnnotationNotes != null) {
            for (Annotation note : mAnnotationNotes) {
                int index = links.addAnnotation(note);
                String img = "<img src=\"" + getNoteIconFilename() + "\" class=\"annotation-note\"/>";
                String link = "<a href=\"N-" + index + "\">" + img + "</a>";
                html.append(span("note", link));
            }
            // Pending notes are consumed here, so they are written only once.
            mAnnotationNotes = null;
        }
    }

    private String getNoteIconFilename() {
        final String iconFilename = mLibrary.getConfig().isDarkColorTheme() ? "ic_note_24_white.png" : "ic_note_24_black.png";
        return addBaseUrl(iconFilename);
    }

    private void addAnnotationBookmarks(StringBuilder html, Links links, String currentVerseNumber) {
        boolean hasVerseNumber = StringUtils.isNotBlank(currentVerseNumber);
        if (hasVerseNumber) {
            // The wrapper span is written even when there are no bookmarks, but only when a verse
            // number is present.
            html.append("<span id=\"bookmarks").append(currentVerseNumber).append("\">");
        }
        if (mAnnotationBookmarks != null) {
            for (Annotation bookmark : mAnnotationBookmarks) {
                int index = links.addAnnotation(bookmark);
                String img = "<img src=\"" + getBookmarkIconFilename() + "\" class=\"annotation-bookmark\"/>";
                String link = "<a href=\"B-" + index + "\">" + img + "</a>";
                html.append("<span id=\"bookmark").append(index).append("\">").append(link).append("</span>");
            }
            // Pending bookmarks are consumed here, so they are written only once.
            mAnnotationBookmarks = null;
        }
        if (hasVerseNumber) {
            html.append("</span>");
        }

    }

    private String getBookmarkIconFilename() {
        return addBaseUrl("ic_bookmark_24_red.png");
    }

    private String prepareTimingLabelForHtmlExport(String tag) {
        return tag.replace("=", "-");
    }

    private String formatSpecialText(String text, Links links, DisplayWriterInfo info) {
        String result = text;

        // Markdown links.
        if (result.contains("[")) {
            result = processMarkdownLinks(result, "text", links);
        }

        // Illustrations.
        if (result.contains("\\fig")) {
            result = processIllustrations(result, links, info);
        }

        // Formatting via \x*
        if (result.contains("\\")) {
            result = replaceAllSfmFormattingByHtmlSpans(result);
        }

        // Replace nbsp
        result = result.replace("~", mNbsp);
        result = result.replace("\u00A0", mNbsp);

        // Zero-width spaces are turned into <wbr> only when mReplaceZeroWidthSpaces is set.
        if (mReplaceZeroWidthSpaces && result.contains("\u200B")) {
            // Allow line breaking at zero-width spaces.
            result = result.replace("\u200B", "<wbr>");
        }

        // Non-breaking spaces keep guillemets, "?" and "!" on the same line as the adjacent word.
        result = result.replace("\u00ab ", "\u00ab" + mNbsp);
        result = result.replace(" \u00bb", mNbsp + "\u00bb");
        result = result.replace(" ?", mNbsp + "?");
        result = result.replace(" !", mNbsp + "!");

        // Optional line break
        if (result.contains("//")) {
            result = processOptionalLineBreaks(result);
        }
        if (result.contains("\\zbr")) {
            result = processLineBreaks(result);
        }
        return result;
    }

    /**
     * Process Markdown links.
     * Example: [link text](link URL)
     * @param input The input string to process.
     * @param stylePrefix The prefix for style names to use when replacing links.
     * @param links The Links instance to add links to.
     * @return The processed input string.
     */
    private String processMarkdownLinks(String input, String stylePrefix, Links links) {
        // The two-argument overload takes no Links, so they are passed through mCurrentLinks.
        mCurrentLinks = links;
        return processMarkdownLinks(input, stylePrefix);
    }

    /**
     * Replaces formatting indicated by backlashed-style marker by an HTML span.
     * @param in The input string.
     * @param style The style name whose text to replace.
     * @return The modified string.
     */
    public String replaceSfmFormattingByHtmlSpan(String in, String style) {
        String result = in;
        // A marker followed by a space opens the span and the starred form closes it. For example,
        // with style "bd", "\bd x\bd*" becomes <span class="bd">x</span>.
        result = result.replace("\\" + style + " ", "<span class=\"" + style + "\">");
        result = result.replace("\\" + style + "*", "</span>");
        return result;
    }

    public String replaceAllSfmFormattingByHtmlSpans(String input) {
        String result = TextWriter.resolveOverlappingMarkers(input);
        Matcher m = getFormattingMatcher();
        boolean changed;
        // Passes repeat as long as any match is found, so each replacement must remove the text it
        // matched or the loop never ends.
        do {
            changed = false;
            m.reset(result);
            StringBuffer sb = new StringBuffer(result.length());
            while (m.find()) {
                changed = true;
                String tag = m.group(2);
                String replace;
                if (tag.equals("vp")) {
                    // Published verse numbers use the same "v" class as ordinary verse numbers.
                    replace = span("v", m.group(3));
                } else if (tag.equals("fv")) {
                    replace = span("fv", m.group(3));
                } else if (tag.equals("va")) {
                    // Alternate verse numbers are shown in parentheses. For example, va "12"
                    // becomes "(12)".
                    replace = span("va", "(" + m.group(3) + ")");
                } else if (tag.equals("sup")) {
                    replace = "<sup>" + m.group(3) + "</sup>";
                } else {
                    replace = span(tag, m.group(3));
                }
                // quoteReplacement stops "$" and "\" in verse content from being read as group
                // references by appendReplacement.
                m.appendReplacement(sb, Matcher.quoteReplacement(replace));
            }
            m.appendTail(sb);
            result = sb.toString();
        } while (changed);
        return result;
    }

    /**
     * Writes the CSS styles in a &lt;style> element.
     */
    private void writeStyles(BookCollection bc, Book book) {

        addLine("<style type=\"text/css\">");
        writeCssElements(mHtml, bc, book);
        addLine("</style>");
    }

    /**
     * Writes the CSS styles into the given StringBuilder.
     */
    private void writeCssElements(StringBuilder sbCss, BookCollection bc, Book book) {
        writeCssElements(sbCss, bc, book, true, true);
    }

}
