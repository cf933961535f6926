package org.renvaren.app.lib.scripture.writer;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.renvaren.app.lib.common.utils.NumeralUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCodes;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.Glossary;
import org.renvaren.app.lib.scripture.library.Links;
import org.renvaren.app.lib.scripture.library.Reference;
import org.renvaren.app.lib.scripture.misc.ProcessRefLinkInfo;
import org.renvaren.app.lib.scripture.parser.sfm.SfmAttributes;

/**
 * Writes display HTML in which references, glossary words, inline quotations, jump links and ruby
 * glosses become links or spans whose form depends on the export type.
 */
public class DisplayWriter extends TextWriter {

    private AppLibrary mLibrary;
    private BookCollection mCurrentBookCollection = null;
    private boolean mShowGlossaryWords;
    private String mSepChapterVerse;
    private String mChapterRangeSep;
    private String mVerseRangeSep;
    private String mSepVerseList;
    private boolean mLaunchIconDisplayed = false;
    private Links mCurrentLinks;

    /**
     * Replaces each match of the pattern with a reference link span and records every reference in
     * processInfo. prevBookId carries the book from one match to the next so references without a
     * book name can use it. It starts as the current book's id, or "" when there is no book. The
     * link text is rebuilt with the configured separators rather than the ones in the input.
     */
    private String processScriptureRefLinks(Pattern pattern, String input, Links links, ProcessRefLinkInfo processInfo, BookCollection bc, Book book, String displayText) {
        String result;
        Matcher m = pattern.matcher(input);
        StringBuffer sb = new StringBuffer(input.length());
        String prevBookId = book != null ? book.getBookId() : "";
        while (m.find()) {
            // A match that is entirely a positive integer never looks up a book name.
            boolean isNumberOnly = StringUtils.isPositiveInteger(m.group(0));
            String bookName = m.group(2);
            String bookId = null;
            if (!isNumberOnly) {
                if (StringUtils.isNotBlank(bookName)) {
                    bookId = bc.getBookIdFromBookName(bookName);
                    // Naming a new book resets the carried-over book, so a bare number after an
                    // unresolved name stays plain text. Line 127 sets it again only when this
                    // match resolves.
                    prevBookId = null;
                    // when display text is given, the matched name may be a book id
                    if (bookId == null && StringUtils.isNotBlank(displayText) && bc.hasBook(bookName)) {
                        bookId = bookName;
                    }
                    // Ambiguity is checked and unmatched names are recorded only when unmatched
                    // names are not already being processed. More than one book name ending with
                    // this name counts as no match.
                    if (!processInfo.isProcessingUnmatchedNames()) {
                        int bkCount = bc.getBookNamesEndingWithCount(bookName);
                        if (bkCount > 1) {
                            bookId = null; // it is ambiguous
                        }
                        if (bookId == null) {
                            processInfo.getUnmatchedBookNames().add(bookName);
                        }
                    }
                }
                else if (processInfo.isAllowRefWithoutBookName()) {
                    bookId = prevBookId;
                    bookName = ""; // no book name if the book id is inferred from the previous one.
                }
            }
            if (bookId != null) {
                String replace = "";
                // This is empty when the book was inferred, so the link text then starts at the
                // chapter.
                String bookNameWithSp = StringUtils.isBlank(bookName) ? "" : bookName + " ";
                String extraBefore = StringUtils.nullToEmpty(m.group(1));
                String extraAfter = StringUtils.nullToEmpty(m.group(13));
                if (m.group(3) != null) {
                    // ch.v[val]-[ch.v[val]]
                    String fromChapter = m.group(4);
                    String fromVerse = m.group(5);
                    String sep = m.group(6);
                    String toChapter = m.group(7);
                    String toVerse = m.group(8);
                    int fromChapterNum = StringUtils.getFirstDigitsAsInt(fromChapter);
                    int toChapterNum = StringUtils.getFirstDigitsAsInt(toChapter);
                    Reference reference = new Reference(bookId, fromChapterNum, fromVerse);
                    reference.setToChapter(toChapterNum);
                    reference.setToVerse(toVerse);
                    processInfo.addReference(reference);
                    // output the matched string.
                    String refText = extraBefore + bookNameWithSp + fromChapter + mSepChapterVerse + fromVerse + sep + toChapter + mSepChapterVerse + toVerse + extraAfter;
                    String ref = getReferenceLink(bc, reference, links);
                    replace = getReferenceLinkSpan(ref, refText, displayText);
                }
                else if (m.group(9) != null) {
                    // ch[ch2vs2 | vs | ch2:vs | chX-chY | (possibly repeated)]...[OTHER_TEXT]
                    String chapter = m.group(10);
                    int chapterNum = NumeralUtils.getIntFromNumberString(chapter);
                    String sep = StringUtils.nullToEmpty(m.group(11));
                    if (sep.equals("\u2011") && mVerseRangeSep.equals("-") )
                        sep = "-"; // heuristic to convert a non-breaking hyphen (thought to be the verse range separator) to a regular hyphen
                    String verses = m.group(12);
                    // in a single-chapter book the number matched as the chapter is a verse number
                    int maxChapters = BookCodes.getNumChaptersFromBookCode(bookId);
                    // In a single-chapter book the captured chapter number is really a verse. For
                    // example, "Jude 3" becomes chapter 1, verses "3", and "Jude 3-5" becomes
                    // verses "3-5" when the separator is the verse range separator. The chapter
                    // text is cleared so it is not printed.
                    if (maxChapters == 1) {
                        chapterNum = 1;
                        if (verses == null) {
                            verses = chapter;
                        } else if (sep.equals(mVerseRangeSep)) {
                            verses = chapter + sep + verses;
                        }
                        chapter = "";
                    }
                    if (verses == null) {
                        // chapter only
                        Reference reference = new Reference(bookId, chapterNum, "");
                        processInfo.addReference(reference);
                        // output the matched string.
                        String refText = extraBefore + bookNameWithSp + chapter + extraAfter;
                        String ref = getReferenceLink(bc, reference, links);
                        replace = getReferenceLinkSpan(ref, refText, displayText);
                    }
                    else if (sep.equals(mChapterRangeSep) && maxChapters > 1) {
                        // ch(..ch). (Usually the separator is a hyphen.) Only multi-chapter books.
                        String chapterList = chapter + mChapterRangeSep + verses;
                        replace = parseChapterList(input, links, processInfo, bc, displayText, bookId, bookNameWithSp, extraBefore, extraAfter, chapterList);
                    }
                    else if (!sep.equals(mSepChapterVerse) && maxChapters != 1) {
                        replace = m.group(9);
                    }
                    else {
                        replace = parseVerseList(input, links, processInfo, bc, displayText, bookId, bookNameWithSp, extraBefore, extraAfter, chapter, chapterNum, verses);
                    }
                }
                // The replacement is quoted because link HTML or display text may contain '$' or
                // '\', which appendReplacement would otherwise read as group references.
                m.appendReplacement(sb, Matcher.quoteReplacement(replace));
                prevBookId = bookId;
                continue;
            }
            // A match that is only a number is taken as a chapter of the previous book, but only
            // while it does not exceed that book's chapter count. Larger numbers are left as
            // written, or replaced by displayText.
            if (isNumberOnly && StringUtils.isNotBlank(prevBookId)) {
                bookId = prevBookId;
                int chapterNum = StringUtils.getIntFromString(m.group(0));
                int maxChapters = BookCodes.getNumChaptersFromBookCode(bookId);
                String replace;
                if (chapterNum <= maxChapters) {
                    Reference reference = new Reference(bookId, chapterNum, "");
                    processInfo.addReference(reference);
                    String refText = Integer.toString(chapterNum);
                    String ref = getReferenceLink(bc, reference, links);
                    replace = getReferenceLinkSpan(ref, refText, displayText);
                } else {
                    replace = StringUtils.isNotBlank(displayText) ? displayText : m.group(0);
                }
                m.appendReplacement(sb, Matcher.quoteReplacement(replace));
                continue;
            }
            // No book could be resolved, so the match is output unlinked, or replaced by
            // displayText when one is given.
            String replace = StringUtils.isNotBlank(displayText) ? displayText : m.group(0);
            m.appendReplacement(sb, Matcher.quoteReplacement(replace));
        }
        m.appendTail(sb);
        result = sb.toString();
        return result;
    }

    /**
     * Counts the ranges first so that extraAfter goes only into the last span, while extraBefore
     * and the book name go only into the first. For three ranges the result is span1, then
     * mSepVerseList, a space and span2, then the same before span3.
     */
    private String parseChapterList(String input, Links links, ProcessRefLinkInfo processInfo, BookCollection bc, String displayText, String bookId, String bookNameWithSp, String extraBefore, String extraAfter, String chapterList) {
        String replace = "";
        Pattern pattern = getScriptureReferencePatternForChapterList();
        Matcher mv = pattern.matcher(chapterList);
        boolean isFirstChapterRange = true;
        int numChapterRanges = 0;
        while (mv.find()) {
            numChapterRanges++;
        }
        mv.reset();
        int rangeIndex = 0;
        while (mv.find()) {
            String chapterFrom = mv.group(1);
            String chapterTo = mv.group(2);
            boolean hasRtl = containsRtlMark(input);
            String chapterRange = chapterFrom;
            if (chapterTo != null) {
                // When the input carries a right-to-left mark, one is placed before the range
                // separator as well.
                if (hasRtl) {
                    chapterRange = chapterFrom + "\u200f" + mChapterRangeSep + chapterTo;
                } else {
                    chapterRange += mChapterRangeSep + chapterTo;
                }
            }
            Reference reference = new Reference(bookId, chapterFrom, "");
            reference.setToChapter(chapterTo);
            String ref = getReferenceLink(bc, reference, links);
            processInfo.addReference(reference);
            // output the matched string.
            if (isFirstChapterRange) {
                String refText = bookNameWithSp + chapterRange;
                refText = extraBefore + refText;
                if (rangeIndex == numChapterRanges -1)
                    refText += extraAfter;
                replace = getReferenceLinkSpan(ref, refText, displayText);
                isFirstChapterRange = false;
            } else {
                String refText = chapterRange;
                if (rangeIndex == numChapterRanges - 1)
                    refText += extraAfter;
                replace += mSepVerseList + " " + getReferenceLinkSpan(ref, refText, displayText);
            }
            rangeIndex++;
        }
        return replace;
    }

    /**
     * Counts the ranges in the same two-pass way as parseChapterList. Each range becomes its own
     * reference in chapterNum.
     */
    private String parseVerseList(String input, Links links, ProcessRefLinkInfo processInfo, BookCollection bc, String displayText, String bookId, String bookNameWithSp, String extraBefore, String extraAfter, String chapter, int chapterNum, String verses) {
        String replace = "";
        Pattern vp = getScriptureReferencePatternForVerseList();
        Matcher mv = vp.matcher(verses);
        boolean isFirstVerseRange = true;
        // Get the number of verse ranges.
        int numVerseRanges = 0;
        while (mv.find()){
            numVerseRanges++;
        }
        mv.reset();
        int rangeIndex = 0;
        while (mv.find()) {
            String verseFrom = mv.group(1);
            String verseTo = mv.group(2);
            boolean hasRtl = containsRtlMark(input);
            String verseRange = verseFrom;
            if (verseTo != null) {
                if (hasRtl) {
                    verseRange = verseFrom + "\u200f" + mVerseRangeSep + verseTo;
                } else {
                    verseRange += mVerseRangeSep + verseTo;
                }
            }
            // When the input has a right-to-left mark, the verse string stored in the reference
            // includes that mark.
            Reference reference = new Reference(bookId, chapterNum, verseRange);
            String ref = getReferenceLink(bc, reference, links);
            processInfo.addReference(reference);
            // output the matched string.
            if (isFirstVerseRange) {
                String refText = bookNameWithSp + chapter;
                // When the chapter was cleared for a single-chapter book, trimming drops the
                // trailing space of bookNameWithSp. For example, "Jude " becomes "Jude", then " 3"
                // is appended to give "Jude 3".
                refText = refText.trim();
                // Add an RTL mark if the input contains one.
                if (StringUtils.isNotBlank(verseRange)) {
                    if (containsRtlMark(input))
                        refText += "\u200f";
                    if (StringUtils.isBlank(chapter)) {
                        refText += " " + verseRange;
                        refText = refText.trim();
                    }
                    else {
                        refText += mSepChapterVerse + verseRange;
                    }
                }
                refText = extraBefore + refText;
                if (rangeIndex == numVerseRanges -1)
                    refText += extraAfter;
                replace = getReferenceLinkSpan(ref, refText, displayText);
                isFirstVerseRange = false;
            } else {
                String refText = verseRange;
                if (rangeIndex == numVerseRanges - 1)
                    refText += extraAfter;
                replace += mSepVerseList + " " + getReferenceLinkSpan(ref, refText, displayText);
            }
            rangeIndex++;
        }
        return replace;
    }

    @Override
    protected String getLinkHtmlFromMarkdownLink(String text, String link) {
        String result = null;
        // Links starting with "r-" are used as they are. Anything else is parsed as a reference.
        if (link.startsWith("r-")) {
            result = getReferenceLinkSpan(link, text);
        }
        else {
            // we have a reference string of some kind.
            Reference reference = new Reference(link);
            BookCollection bc = mCurrentBookCollection != null ? mCurrentBookCollection : mLibrary.getCurrentBookCollection();
            // If the reference is invalid for this book collection,
            // we should search other book collections.
            if (isValidReference(reference, bc)) {
                String ref = getReferenceLink(bc, reference, mCurrentLinks);
                if (StringUtils.isNotBlank(ref))
                    result = getReferenceLinkSpan(ref, text);
            }
            else if (!reference.hasBookCollectionId()) {
                // search for a book collection that has this reference.
                for (BookCollection bc2 : mLibrary.getBookCollections()) {
                    if (isValidReference(reference, bc2)) {
                        String ref = getReferenceLink(bc2, reference, mCurrentLinks);
                        if (StringUtils.isNotBlank(ref))
                            result = getReferenceLinkSpan(ref, text);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * A reference is valid unless it names a missing collection, or names a book absent from its
     * named collection or, failing that, the given one. A null collection makes any book reference
     * invalid.
     */
    private boolean isValidReference (Reference reference, BookCollection bookCollection) {
        boolean result = true; // unless proven invalid
        if (reference.hasBookCollectionId()) {
            result = mLibrary.hasBookCollectionWithId(reference.getBookCollectionId());
        }
        if (result && reference.hasBookId()) {
            BookCollection bc;
            if (reference.hasBookCollectionId()) {
                bc = mLibrary.getBookCollectionFromId(reference.getBookCollectionId());
            }
            else {
                bc = bookCollection;
            }
            if (bc != null) {
                result = bc.hasBook(reference.getBookId());
            }
            else {
                result = false;
            }
        }
        return result;
    }

    private String getHrefFromHtml(String html) {
        String result = "";
        // The non-greedy group returns only the first href value, and "" when there is none.
        Pattern pattern = Pattern.compile("href=\"(.*?)\"");
        Matcher m = pattern.matcher(html);
        if (m.find()) {
            result = m.group(1);
        }
        return result;
    }

    public boolean isLayoutRtl() {
        // Only the runtime value 1 means right-to-left. A missing value defaults to 0.
        int layoutDirection = mLibrary.getConfig().getRuntimeValues().getInteger("layout-direction", 0);
        return (layoutDirection == 1);
    }

    public boolean isLaunchIconDisplayed() {
        return mLaunchIconDisplayed;
    }

    public void setLaunchIconDisplayed(boolean value) {
        mLaunchIconDisplayed = value;
    }

    // Comparator to sort array items in longest-first order. It is not affected by case.
    public static class BookNameLengthCompare implements Comparator<String> {
        @Override
        public int compare(String name1, String name2) {
            // Equal lengths compare as 0, so a stable sort keeps same-length names in their input
            // order.
            if (name1.length() > name2.length()) {
                return -1;
            }
            if (name1.length() < name2.length()) {
                return 1;
            }
            return 0;
        }
    }

    private String getReferenceLinkSpan(String refLink, String refText) {
        return getReferenceLinkSpan(refLink, refText, null);
    }

    private String getReferenceLinkSpan(String refLink, String refText, String displayText) {
        // displayText, when not blank, replaces the reference text. A blank link gives the plain
        // text with no span.
        String display = StringUtils.isNotBlank(displayText) ? displayText : refText;
        return StringUtils.isNotBlank(refLink) ? span("reflink", "<a href=\"" + refLink + "\">" + display + "</a>") : display;
    }

    private String getReferenceLink(BookCollection bc, Reference reference, Links links) {
        String ref = "";
        // For APP the link is the reference's index in the shared scripture reference list, for
        // example "R-4". It is "" when no links object is given. For EPUB only books inside this
        // document get a link. Any other export type yields "", leaving the text unlinked.
        switch (mExportType) {
            case APP:
                if (links != null) {
                    int refIndex = links.getScriptureRefs().addReference(reference);
                    ref = "R-" + refIndex;
                }
                break;
            case EPUB:
                if (isReferenceInThisEpubDocument(reference)) {
                    ref = getEpubPathFromReference(bc, reference);
                }
                break;
            case HTML:
                ref = getHtmlPathFromReference(bc, reference);
                break;
            default:
                break;
        }
        return ref;
    }

    private boolean isReferenceInThisEpubDocument(Reference reference) {
        boolean result = false;
        if (getEpubBooks() != null) {
            for (Book book : getEpubBooks()) {
                if (book.getBookId().equals(reference.getBookId())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private String getEpubPathFromReference(BookCollection bc, Reference reference) {
        // The book index is made 1-based. For example, index 0, "GEN", chapter 3, verse 16 gives
        // "01-GEN-003.xhtml#v16".
        int bookIndex = bc.getBookIndex(reference.getBookId()) + 1;
        String textFilename = StringUtils.padWithInitialZeros(bookIndex, 2) + "-" +
                reference.getBookId() + "-" +
                StringUtils.padWithInitialZeros(reference.getChapterNumber(), 3) +
                ".xhtml";
        if (reference.hasFromVerse()) {
            textFilename += "#v" + reference.getFromVerse();
        }
        return textFilename;
    }

    private String getHtmlPathFromReference(BookCollection bookCollection, Reference reference) {
        BookCollection bc = bookCollection != null ? bookCollection : mLibrary.getFirstBookCollection();
        // The collection abbreviation becomes a file prefix. For example, "ABC" with index 2,
        // "JHN" and chapter 3 gives "ABC-02-JHN-003.html".
        String prefix = bc.getAbbrev().getFirstText();
        prefix = StringUtils.isNotBlank(prefix) ? prefix + "-" : "";
        int bookIndex = getBookIndex(bc, reference.getBookId());
        String textFilename = prefix +
                StringUtils.padWithInitialZeros(bookIndex, 2) + "-" +
                reference.getBookId() + "-" +
                StringUtils.padWithInitialZeros(reference.getChapterNumber(), 3) +
                ".html";
        if (reference.hasFromVerse()) {
            textFilename += "#v" + reference.getFromVerse();
        }
        return textFilename;
    }

    private String processColoredAccents(String input) {
        int len = input.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i  = 0; i < len; i++) {
            char c = input.charAt(i);
            int codePoint = input.codePointAt(i);
            // Characters with code points 1611 to 1621 are each wrapped in an accent span. The
            // zero-width joiners on both sides of each tag keep the character joined to its
            // neighbours.
            if (codePoint >= 1611 && codePoint <= 1621) {
                sb.append("&zwj;<span class=\"accent\">&zwj;").append(c).append("&zwj;</span>&zwj;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private String processGlossary(BookCollection bc, String input, Links links) {
        // This skips the regex when no \w or \+w marker is present.
        if (!input.contains("\\w") && !input.contains("\\+w")) {
            return input;
        }
        Glossary glossary = bc != null ? bc.getGlossary() : null;
        Matcher m = getGlossaryPattern().matcher(input);
        StringBuffer sb = new StringBuffer(input.length());
        while (m.find()) {
            String text = m.group(3) != null ? m.group(3) : "";
            int glossaryIndex = -1;
            if (mShowGlossaryWords && glossary != null) {
                SfmAttributes attrs = new SfmAttributes(m.group(5), "lemma");
                // The lemma attribute, when present, is the glossary key. Otherwise the displayed
                // word is. Hidden glossary words, or words with no entry, become plain text.
                String keyword = attrs.hasAttribute("lemma") ? attrs.getAttributeValue("lemma") : text;
                glossaryIndex = glossary != null ? glossary.getEntryIndex(keyword) : -1;
            }

            String replace;
            if (glossaryIndex >= 0) {
                switch (mExportType) {
                    case APP:
                        int bcIndex = mLibrary.getBookCollections().indexOf(bc);
                        // The link encodes the collection's position in the library and the entry
                        // index, for example "G-0-12".
                        String ref = "G-" + bcIndex + "-" + glossaryIndex;
                        String link = "<a href=\"" + ref + "\">" + text + "</a>";
                        replace = span("glossary", link);
                        break;
                    case EPUB:
                        replace = text;
                        break;
                    case HTML:
                        if (links != null) {
                            // Each glossary entry is recorded in links at most once.
                            links.addGlossaryEntryIdIfNotAlready(glossaryIndex);
                        }
                        replace = "<span class=\"footnote selectable\" id=\"G-" + glossaryIndex + "\">" + text + "</span>";
                        break;
                    default: replace = text;
                }
            }
            else {
                replace = text;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replace));

        }
        m.appendTail(sb);
        return sb.toString();
    }

    private String processInlineQuotations(BookCollection bc, Book book, String input, Links links) {
        if (!input.contains("\\rq") && !input.contains("\\+rq")) {
            return input;
        }
        Matcher m = getInlineQuotationPattern().matcher(input);
        StringBuffer sb = new StringBuffer(input.length());
        while (m.find()) {
            String refText = m.group(3) != null ? m.group(3) : "";
            // The quoted reference text is itself turned into reference links before being
            // wrapped. Empty quotation text yields an empty span.
            String replace = processScriptureRefLinks(refText, links, bc, book);
            replace = "<span class=\"rq\">" + replace + "</span>";
            m.appendReplacement(sb, Matcher.quoteReplacement(replace));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private String processJmpLinks(BookCollection bc, String input, Links links) {
        if (!input.contains("\\jmp") && !input.contains("\\+jmp")) {
            return input;
        }
        Matcher m = getJmpLinkPattern().matcher(input);
        StringBuffer sb = new StringBuffer(input.length());
        while (m.find()) {
            String text = m.group(3) != null ? m.group(3) : "";
            String replace = text;
            // "link-href" is the default attribute. Without attributes or with a blank href only
            // the text is shown.
            SfmAttributes attrs = new SfmAttributes(m.group(5), "link-href");
            if (!attrs.isEmpty()) {
                String linkRef = attrs.getAttributeValue("link-href");
                String linkId = attrs.getAttributeValue("link-id");
                String linkTitle = attrs.getAttributeValue("link-title");

                if (StringUtils.isNotBlank(linkRef)) {
                    // links starting with '#' just display the text
                    if (linkRef.startsWith("#")) {
                        replace = text;    // just display the text
                    }
                    // display the text for media links (images)
                    else if (isMediaLink(linkRef)) {
                        replace = text;
                    }
                    // the link refers to another project
                    else if (linkRef.startsWith("prj:")) {
                        // Expects a space after the project id. The part before it, "prj:"
                        // included, is looked up as the collection id and the rest is the
                        // reference. When no collection matches, the reference carries no
                        // collection id.
                        int spPos = linkRef.indexOf(' ');
                        String projectId = linkRef.substring(0, spPos);
                        BookCollection linkToBc = mLibrary.getBookCollectionFromId(projectId);
                        String ref = linkRef.substring(spPos + 1);
                        Reference reference = new Reference(ref);
                        if (linkToBc != null) {
                            reference.setBookCollectionId(linkToBc.getId());
                        }
                        String refLink = getReferenceLink(bc, reference, links);
                        replace = getReferenceLinkSpan(refLink, text);
                    }
                    // within this project
                    else {
                        Reference reference = new Reference(linkRef);
                        String refLink = getReferenceLink(bc, reference, links);
                        replace = getReferenceLinkSpan(refLink, text);
                    }
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replace));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private boolean isMediaLink(String linkRef) {
        String ext = StringUtils.getFilenameExt(linkRef);
        // The extension check ignores case, so "PNG" also counts.
        return (ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"));
    }

    private String processRubyGloss(String input) {
        if (!input.contains("\\rb") && !input.contains("\\+rb")) {
            return input;
        }

        Matcher m = getRubyPattern().matcher(input);
        StringBuffer sb = new StringBuffer(input.length());
        while (m.find()) {
            String baseText = m.group(3) != null ? m.group(3) : "";
            SfmAttributes attrs = new SfmAttributes(m.group(5), "gloss");
            String replace;
            if (attrs.hasAttribute("gloss")) {
                String gloss = attrs.getAttributeValue("gloss");
                StringBuilder sbRuby = new StringBuilder();
                sbRuby.append("<ruby>");
                // Colon-separated glosses go one per UTF-16 character. For example, base "ab" with
                // gloss "x:y" gives a(x) b(y). Extra glosses are dropped, and characters beyond
                // the last gloss get none.
                if (gloss.contains(":")) {
                    List<String> glosses = StringUtils.split(gloss, ':');
                    for (int i = 0; i < baseText.length(); i++) {
                        sbRuby.append(baseText.charAt(i));
                        if (i < glosses.size()) {
                            String charGloss = glosses.get(i);
                            sbRuby.append("<rp>(</rp>");
                            sbRuby.append("<rt>");
                            sbRuby.append(charGloss);
                            sbRuby.append("</rt>");
                            sbRuby.append("<rp>)</rp>");
                        }
                    }
                }
                else {
                    sbRuby.append(baseText);
                    sbRuby.append("<rp>(</rp>");
                    sbRuby.append("<rt>");
                    sbRuby.append(gloss);
                    sbRuby.append("</rt>");
                    sbRuby.append("<rp>)</rp>");
                }
                sbRuby.append("</ruby>");
                replace = sbRuby.toString();
            }
            else {
                // Without a gloss attribute the ruby markup is dropped and only the base text
                // remains.
                replace = baseText;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replace));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
