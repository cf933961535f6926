package org.renvaren.app.lib.scripture.parser.docx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.config.ImageTransform;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.docx.DocxNumberingDefinitions;
import org.renvaren.app.lib.common.writer.docx.DocxNumberingLevelDefinition;
import org.renvaren.app.lib.common.writer.docx.DocxNumberingProperties;
import org.renvaren.app.lib.common.writer.docx.DocxParaProperties;
import org.renvaren.app.lib.common.writer.docx.DocxRelationships;
import org.renvaren.app.lib.common.writer.docx.DocxRunProperties;
import org.renvaren.app.lib.common.writer.docx.DocxStyle;
import org.renvaren.app.lib.common.writer.docx.DocxStyleType;
import org.renvaren.app.lib.common.writer.docx.DocxStyles;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.scripture.library.BookType;
import org.renvaren.app.lib.scripture.library.Element;
import org.renvaren.app.lib.scripture.library.Elements;
import org.renvaren.app.lib.scripture.parser.sfm.Marker;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.xml.sax.Attributes;

/**
 * SAX-style handler that turns docx XML events into SFM-like Elements. It is used for
 * footnotes.xml and document.xml. Footnote and relationship lookups need setFootnotes,
 * setRelationships, setStyles, setNumbering and setData to be called before parsing starts.
 */
public class DocxHandler extends XmlHandler {
    private Elements mData;
    private Markers mMarkers;
    private DocxNumberingDefinitions mNumDefs;
    private DocxRelationships mRels;
    private DocxStyles mStyles;
    private final DocxRunProperties mRunProps;
    private final DocxParaProperties mParaProps;
    private final DocxParagraph mCurrentPara;
    private DocxFootnotes mFootnotes;
    private DocxFootnote mCurrentFootnote;
    private String mRunStyleId = "";
    private int mChapterIndex = 0;
    private int mParaCount = 0;
    private final Set<String> mUsedCharStyles;
    private final Set<String> mUsedParaStyles;
    private String mCurrentHyperlink = "";
    private String mCurrentImageFilename = "";
    private boolean mInTable = false;
    private boolean mInDrawing = false;
    private boolean mNeedToStartTableCell = false;
    private int mTableCellColumn = 0;
    private DocxNumberingLevelDefinition mCurrentNumberingLevelDef = null;
    private final List<ImageTransform> mImageTransforms;
    private BookType mBookType = BookType.UNDEFINED;
    private boolean mHasVideo;

    private final List<DocxNumberingLevelDefinition> mUsedNumberingLevels; // levels used in document
    private static final boolean NO_BLANK_PARA = false;

    /**
     * Creates instance of DocxHandler
     */
    public DocxHandler() {
        mCurrentPara = new DocxParagraph();
        mRunProps = new DocxRunProperties();
        mParaProps = new DocxParaProperties();
        mUsedCharStyles = new HashSet<>();
        mUsedParaStyles = new HashSet<>();
        mUsedNumberingLevels = new ArrayList<>();
        mImageTransforms = new ArrayList<>();
        mHasVideo = false;
    }

    /**
     * Invoked whenever a tag begins
     *
     * @param tag
     * @param attributes
     */
    @Override
    protected void onStartElement(String tag, Attributes attributes) {
        if (tag.equalsIgnoreCase("w:p") && !isInTable()) {
            mCurrentPara.clear();
        }
        if (tag.equalsIgnoreCase("w:pStyle")) {
            String styleId = attributes.getValue("w:val");
            mCurrentPara.setStyleId(StringUtils.isNotBlank(styleId) ? styleId : "");
            mUsedParaStyles.add(mCurrentPara.getStyleId());
        }
        if (tag.equalsIgnoreCase("w:rStyle")) {
            String styleId = attributes.getValue("w:val");
            mRunStyleId = "";
            if (StringUtils.isNotBlank(styleId)
                    && !styleId.equalsIgnoreCase("Hyperlink")) {
                mRunStyleId = styleId;
                mUsedCharStyles.add(mRunStyleId);
            }
        } else if (tag.equalsIgnoreCase("w:b")) {
            mRunProps.setBold(true);
        } else if (tag.equalsIgnoreCase("w:i")) {
            mRunProps.setItalic(true);
        } else if (tag.equalsIgnoreCase("w:strike")) {
            mRunProps.setStrikethrough(true);
        } else if (tag.equalsIgnoreCase("w:u")) {
            mRunProps.setUnderline(true);
        } else if (tag.equalsIgnoreCase("w:footnote")) { // start of a footnote, typically at top of footnotes.xml
            String footnoteId = attributes.getValue("w:id");
            if (StringUtils.isNotBlank(footnoteId)) {
                mCurrentFootnote = mFootnotes.add(footnoteId);
                mCurrentPara.clear(); // we want to throw away the contents that we may have already parsed that could
                // be the word footnote
            }
        } else if (tag.equalsIgnoreCase("w:footnoteReference")) { // in document.xml where the caller is
            if (mFootnotes != null) {
                String footnoteId = attributes.getValue("w:id");
                if (StringUtils.isNotBlank(footnoteId)) {
                    DocxFootnote footnote = mFootnotes.getFromId(footnoteId);
                    if (footnote != null) {
                        String footnoteContents = "";
                        if (!footnote.getElements().isEmpty()) {
                            footnoteContents = footnote.getElements().get(0).getContent();
                            footnoteContents = footnoteContents.trim();
                        }
                        String caller = footnote.hasCaller() ? footnote.getCaller() : "+"; // plus sign denotes automatic caller

                        mCurrentPara.getContents()
                                .append("\\f ")
                                .append(caller)
                                .append(" \\ft ")
                                .append(footnoteContents)
                                .append("\\f*");
                    }
                }
            }
        } else if (tag.equalsIgnoreCase("w:highlight")) {
            String color = attributes.getValue("w:val");
            if (StringUtils.isNotBlank(color)) {
                mRunProps.setHighlightColor(color);
            }
        } else if (tag.equalsIgnoreCase("w:hyperlink")) { // there is no style for this, that the doc has to add
            // themselves
            String relId = attributes.getValue("r:id");
            if (StringUtils.isNotBlank(relId)) {
                mCurrentHyperlink = mRels.getTargetFromId(relId);
                mCurrentPara.getContents().append("["); // converted into a markdown link
            }
        } else if (getParentTag().equalsIgnoreCase("w:numPr")) {
            String val = attributes.getValue("w:val");
            DocxNumberingProperties numPr = mParaProps.getNumberedListProperties();
            if (tag.equalsIgnoreCase("w:ilvl")) {
                numPr.setIndentLevel(StringUtils.getIntFromString(val));
            } else if (tag.equalsIgnoreCase("w:numId")) {
                numPr.setNumId(val);
            }
        } else if (getParentTag().equalsIgnoreCase("w:pPr")) {
            if (tag.equalsIgnoreCase("w:ind")) {
                String attr = attributes.getValue("w:firstLine"); // can be hanging too
                if (StringUtils.isNotBlank(attr)) {
                    mParaProps.getIndent().setFirstLineIndent(attr);
                }
            } else if (tag.equalsIgnoreCase("w:jc")) {
                String val = attributes.getValue("w:val");
                if (StringUtils.isNotBlank(val)) {
                    mParaProps.setAlign(val);
                }
            }
        } else if (tag.equalsIgnoreCase("w:br")) { // this is the line break (text wrapping break) in word, needs to
            // NOT be a paragraph break
            String type = attributes.getValue("w:type");
            if (StringUtils.isNotBlank(type)) {
                if (type.equals("page")) {
                    addPara(NO_BLANK_PARA);
                    startChapter();
                    mCurrentPara.addContentType(DocxParagraphContentType.PAGE_BREAK);
                }
            } else {
                addText("\\zbr");
            }
        } else if (tag.equalsIgnoreCase("w:drawing")) {
            mInDrawing = true;
        } else if (tag.equalsIgnoreCase("v:imagedata")) { // from vml
            String imageId = attributes.getValue("r:id");
            if (StringUtils.isNotBlank(imageId)) {
                addImage(imageId);
            }
        } else if (mInDrawing && tag.equalsIgnoreCase("a:blip")) { // from drawingml
            String imageId = attributes.getValue("r:embed");
            if (StringUtils.isNotBlank(imageId)) {
                addImage(imageId);
            }
        } else if (mInDrawing && tag.equalsIgnoreCase("a:xfrm")) {  // transform for rotation
            String rot = attributes.getValue("rot");
            if (StringUtils.isNotBlank(rot)) {
                int rotValue = StringUtils.getIntFromString(rot);
                // DrawingML rotation is in 60000ths of a degree, so rot="5400000" gives 90.0
                // degrees.
                double rotation = rotValue / 60000.0;
                addImageTransform(mCurrentImageFilename, rotation);
            }
        } else if (mInDrawing && tag.equalsIgnoreCase("a:hlinkClick")) { // start of a hyper link?
            String relId = attributes.getValue("r:id");
            if (StringUtils.isNotBlank(relId)) {
                mCurrentHyperlink = mRels.getTargetFromId(relId);
            }
        } else if (tag.equalsIgnoreCase("w:tbl")) {
            mInTable = true;
        } else if (tag.equalsIgnoreCase("w:tr")) { // table row
            // even though we don't need to clear these here (since they are cleared at the end of a paragraph
            //  and this should be done at the end of a table cell, we do anyway just to ensure that clearing
            // doesn't cause the complete run of a table (as can happen because the code may not catch every end tag
            // empty defensively
            mCurrentPara.clear();
            mCurrentPara.clear();
            mTableCellColumn = 0;
        } else if (tag.equalsIgnoreCase("w:tc")) { // table cell
            // The cell marker is written lazily by the first w:t inside the cell, because
            // alignment and the column index are only settled by then. An empty cell therefore
            // emits no \tc marker and does not advance the column counter.
            mNeedToStartTableCell = true; // this is a hack to get around the fact that the \tcn marker needs to be
            // output after w:t tag but not before the first w:t tag but there isn't a good match between the number of
            // w:t tags and the number of paragraphs, some of which have no w:t tags within
        }

    }


    /**
     * Keeps track of particular images that need to be rotated
     *
     * @param imageFilename
     * @param rotation
     */
    private void addImageTransform(String imageFilename, double rotation) {
        if (StringUtils.isNotBlank(imageFilename)) {
            ImageTransform trans = new ImageTransform();
            trans.setFilename(imageFilename);
            trans.setRotation(rotation);
            mImageTransforms.add(trans);
        }
    }

    /**
     * Handles the starting of a table cell, which requires two distinct markers. However waiting for the end of the
     * w:tc or even the start of the w:tc is too soon to know for sure what \tcn marker to output. So we wait until the
     * first w:t in the cell and that's why this is being broken out into a separate routine
     */
    private void startTableCell() {
        // Column numbers are 1-based in the marker. The third started cell in a row gives "\tc3 ",
        // or "\tcr3 " if the paragraph is right or end aligned.
        boolean isRightAligned = mParaProps.getAlign().equals("right") || mParaProps.getAlign().equals("end");
        String marker = isRightAligned ? "tcr" : "tc";
        mCurrentPara.getContents().append("\\").append(marker).append(Integer.toString(mTableCellColumn + 1))
                .append(" ");
        mTableCellColumn++;
        mNeedToStartTableCell = false;
    }

    private void addImage(String imageId) {
        String target = mRels.getTargetFromId(imageId);
        if (StringUtils.isNotBlank(target)) {
            String imgFilename = StringUtils.filenameWithoutPath(target);
            boolean hasLink = StringUtils.isNotBlank(mCurrentHyperlink);

            // Content that appears before any paragraph or chapter gets a chapter opened for it
            // first, so an image is never added ahead of the first "c" element.
            if (mParaCount == 0 && mChapterIndex == 0) {
                startChapter();
            }

            if (hasLink) {
                mCurrentPara.getContents().append("["); // converted into a markdown link
            }
            mCurrentPara.getContents().append("\\fig ").append(imgFilename).append(" \\fig*");
            mCurrentPara.addContentType(DocxParagraphContentType.IMAGE);

            if (hasLink) {
                mCurrentPara.getContents().append("]"); // close of markdown link
                mCurrentPara.getContents().append("(").append(mCurrentHyperlink).append(")");
                // Clearing the link here means the enclosing w:hyperlink end tag finds it blank
                // and does not append a second "](...)".
                mCurrentHyperlink = null; // hyperlink no longer processed
            }
            mCurrentImageFilename = imgFilename;
        }
    }

    /**
     * Invoked whenever a tag ends
     *
     * @param tag
     * @param elementValue
     */
    @Override
    protected void onEndElement(String tag, String elementValue) {
        String currentTag = tag;
        if (currentTag.equalsIgnoreCase("w:t")) {
            if (mNeedToStartTableCell) {
                startTableCell();
            }
            // Text of a footnote reference run inside footnotes.xml becomes that footnote's caller
            // instead of paragraph text.
            if (mRunStyleId != null && mRunStyleId.equals("FootnoteReference")) {
                if (mCurrentFootnote != null) {
                    mCurrentFootnote.setCaller(elementValue);
                }
            } else {
                addText(elementValue);
            }
        } else if (currentTag.equalsIgnoreCase("w:p")) {
            // Paragraphs inside a table are not emitted on their own. Their text accumulates and
            // is emitted as a single "tr" element when the row ends.
            if (!isInTable()) {
                boolean allowBlankPara = true;
                // assume that if a paragraph has page break, that there is no need for the break itself if the paragraph
                // is the typical formatting paragraph
                if (!mCurrentPara.hasContents()
                        && mCurrentPara.hasContentType(DocxParagraphContentType.PAGE_BREAK)) {
                    allowBlankPara = false;
                }
                addPara(allowBlankPara);
            }
            mParaProps.clear();
            mCurrentNumberingLevelDef = null;
            mCurrentPara.setStyleId(""); // no longer processing this style
        } else if (currentTag.equalsIgnoreCase("w:r")) { // this block is needed since a run can have formatting
            // with no text, thus never reset
            mRunProps.clear();
            mRunStyleId = "";
        } else if (currentTag.equalsIgnoreCase("w:hyperlink")) {
            if (StringUtils.isNotBlank(mCurrentHyperlink)) { // this is used when we have a hyperlink from the
                // document itself (doesn't work for VID URLs buried in the text of the doc)
                mCurrentPara.getContents().append("]"); // close of markdown link
                mCurrentPara.getContents().append("(").append(mCurrentHyperlink).append(")");
                mCurrentHyperlink = null; // hyperlink no longer processed
            }
        } else if (currentTag.equalsIgnoreCase("w:body")) {
            // Book type detection runs only here, since it needs every element of the document.
            endOfDocument();
        } else if (tag.equalsIgnoreCase("w:drawing")) {
            mInDrawing = false;
            mCurrentImageFilename = null;
        } else if (tag.equalsIgnoreCase("w:footnote")) {
            mCurrentFootnote = null;
        } else if (currentTag.equalsIgnoreCase("w:tbl")) {
            mInTable = false;
        } else if (currentTag.equalsIgnoreCase("w:tr")) { // table row
            addTableRow();
        } else if (currentTag.equalsIgnoreCase("w:tc")) { // table cell
            mNeedToStartTableCell = false;
        } else if (currentTag.equalsIgnoreCase("w:noBreakHyphen")) {
            // U+2011 is the non-breaking hyphen. The empty w:noBreakHyphen element is replaced by
            // that character.
            mCurrentPara.getContents().append('\u2011'); // Unicode for non-breaking hyphen character
        }
    }

    private void addText(String elementValue) {
        appendStartCharStyleSpan();
        mCurrentPara.getContents().append(elementValue);
        mCurrentPara.addContentType(DocxParagraphContentType.TEXT);
        appendEndCharStyleSpan();
    }

    /**
     * Spans open in the order character style, underline, then bold/italic. appendEndCharStyleSpan
     * closes them in the reverse order so the markers nest. Bold plus italic produces one "bdit"
     * span instead of two.
     */
    private void appendStartCharStyleSpan() {
        if (StringUtils.isNotBlank(mRunStyleId)) {
            appendSpanStart(getCharacterStyleMarker(mRunStyleId));
        }
        if (mRunProps.isUnderline()) {
            appendSpanStart("ul");
        }
        if (mRunProps.isBold() && mRunProps.isItalic()) {
            appendSpanStart("bdit");
        } else if (mRunProps.isBold()) {
            appendSpanStart("bd");
        } else if (mRunProps.isItalic()) {
            appendSpanStart("it");
        }
    }

    private void appendEndCharStyleSpan() {
        if (mRunProps.isBold() && mRunProps.isItalic()) {
            appendSpanEnd("bdit");
        } else if (mRunProps.isItalic()) {
            appendSpanEnd("it");
        } else if (mRunProps.isBold()) {
            appendSpanEnd("bd");
        }
        if (mRunProps.isUnderline()) {
            appendSpanEnd("ul");
        }
        if (StringUtils.isNotBlank(mRunStyleId)) {
            appendSpanEnd(getCharacterStyleMarker(mRunStyleId));
        }
    }

    private String getCharacterStyleMarker(String runStyleId) {
        return "c_" + runStyleId;
    }

    private void appendSpanStart(String styleId) {
        mCurrentPara.getContents().append("\\").append(styleId).append(" ");
    }

    private void appendSpanEnd(String styleId) {
        mCurrentPara.getContents().append("\\").append(styleId).append("*");
    }

    /**
     * @param allowBlankLinePara true if we allow paragraphs without any contents to be added. Typically we really don't
     *                           want these unless we are doing JSON since other writers convert them to new chapter or
     *                           new verse (at the start of paragraph)
     */
    private void addPara(boolean allowBlankLinePara) {
        DocxStyle paraStyle = null;
        String paraContent = mCurrentPara.getContentsAsString();
        String paraStyleId = mCurrentPara.getStyleId();
        String marker = "p";
        if (StringUtils.isNotBlank(paraStyleId)) {
            paraStyle = mStyles.getFromStyleId(paraStyleId);
            if (paraStyle != null) {
                // "p_" is only used when the style id exists in styles.xml. An unknown id falls
                // back to the default paragraph style handling.
                marker = "p_" + paraStyleId; // we have a micro marker
            }
        }
        if (paraStyle == null) { // didn't have paragraph style
            paraStyle = mStyles.getDefaultStyle(DocxStyleType.PARAGRAPH);
            if (!mParaProps.getIndent().hasFirstLineIndent()
                    && paraStyle != null && !paraStyle.getParaProperties().getIndent().hasFirstLineIndent()) {
                marker = "m"; // marker has no indent
            }
            if (mParaProps.getAlign().equalsIgnoreCase("center")) {
                marker = "pc"; // we have a centered paragraph
            } else if (mParaProps.getAlign().equalsIgnoreCase("right")
                    || mParaProps.getAlign().equalsIgnoreCase("end")) {
                marker = "pr"; // we have a right aligned paragraph
            }
        }
        DocxNumberingProperties numPr = mParaProps.getNumberedListProperties();
        // numPr may be unset for ordinary paragraphs, in which case mCurrentNumberingLevelDef is
        // expected to be null and no list marker is applied.
        mCurrentNumberingLevelDef = mNumDefs.getLevelDefinition(numPr.getNumId(), numPr.getIndentLevel());
        if (mCurrentNumberingLevelDef != null) {
            // docx levels are 0-based, while the markers here are 1-based: w:ilvl 0 with ordered
            // format gives "zoli1".
            int level = numPr.getIndentLevel() + 1;
            if (mCurrentNumberingLevelDef.isOrderedFormat()) {
                // The start value is recorded only the first time a level definition is seen.
                // Later items of the same list continue the numbering instead of restarting it.
                if (!mUsedNumberingLevels.contains(mCurrentNumberingLevelDef)) {
                    int start = mCurrentNumberingLevelDef.getStart();
                    addElement("zon" + level, Integer.toString(start)); // save numbered lists level definitions
                }
                marker = "zoli" + level; // here we intentionally dont directly use the numbered properties
                // for the markers since changes to the numbers numbers styles don't make any difference in the data
            } else {
                marker = "zuli" + level; // unordered list item
            }
            if (!mUsedNumberingLevels.contains(mCurrentNumberingLevelDef)) {
                mUsedNumberingLevels.add(mCurrentNumberingLevelDef);
            }
        }
        if (paraStyleId.equalsIgnoreCase("Heading1")) {
            marker = "s1";
        } else if (paraStyleId.equalsIgnoreCase("Heading2")) {
            marker = "s2";
        } else if (paraStyleId.equalsIgnoreCase("Heading3")) {
            marker = "s3";
        } else {
            if (mMarkers != null && paraStyle != null) {
                // A paragraph style whose lowercase name matches a known SFM marker, such as a
                // style named "Q1", is emitted as that marker ("q1").
                Marker mkr = mMarkers.getFromName(paraStyle.getName().toLowerCase());
                if (mkr != null) {
                    marker = paraStyle.getName().toLowerCase();
                }
            }
        }
        // The first paragraph of the document opens chapter 1 implicitly. Inside a footnote no
        // chapter is started, because those elements belong to the footnote.
        boolean needToStartNewChapter = mParaCount == 0 && mChapterIndex == 0 && mCurrentFootnote == null;
        boolean needToAddElement = true;
        // A "c" paragraph holding only a positive integer is turned into a chapter number rather
        // than a content element. If the previous element is already a bare chapter, that chapter
        // is renumbered instead of adding a new one.
        if (marker.equals("c") && StringUtils.isPositiveInteger(paraContent.trim())) {
            int chapterNum = StringUtils.getIntFromString(paraContent);
            needToStartNewChapter = true;
            // see if we have a chapter marker already as the last element and all we have to do is update that because
            // the marker is there but not the chapter num
            if (!mData.isEmpty() && mData.getLastElement().getMarker().equals("c")) {
                mData.removeAll(Collections.singletonList(mData.getLastElement()));
            }
            if (needToStartNewChapter) {
                startChapter(chapterNum);
            }
            needToAddElement = false;
        } else if (needToStartNewChapter) {
            startChapter();
        }
        if (needToAddElement) {
            if (StringUtils.isNotBlank(paraContent)) {
                // The prefixes "VIDEO:" (6 chars) and "VIDEO :" or "VIDÉO :" (7 chars) are
                // stripped by length. Any markdown link text from the hyperlink handling is then
                // reduced to its label.
                if (paraContent.startsWith("VIDEO:")) {
                    String videoUrl = removeLinks(paraContent.substring(6));
                    addElement("video", videoUrl.trim()); // we are going to force this to be a video element
                    mHasVideo = true; // we need to know this exists for later
                } else if (paraContent.startsWith("VIDEO :") || paraContent.startsWith("VID\u00c9O :")) {
                    String videoUrl = removeLinks(paraContent.substring(7));
                    addElement("video", videoUrl.trim()); // we are going to force this to be a video element
                    mHasVideo = true; // we need to know this exists for later
                } else {
                    addElement(marker, paraContent);
                }
            } else if (allowBlankLinePara) { // otherwise we have nothing in this paragraph, and we need to add a blank
                // line to get a space above the paragraph
                addElement("b", "");
            }
        }
        mCurrentPara.clear();
        mParaCount++;
    }

    /**
     * removes all the links in the text because really these text based links should be written as they are. We are
     * probably just doing this because video links are often within links
     *
     * @param input - the paragraph content
     * @return the input with link text removed
     */
    private String removeLinks(String input) {
        // Every "[label](target)" is replaced by "label", so "[x](y) z" becomes "x z".
        // quoteReplacement keeps "$" or "\" in a label from being read as group references.
        Pattern pattern = Pattern.compile("\\[(.*?)\\]\\((.*?)\\)");
        Matcher m = pattern.matcher(input);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String replace = m.group(1);
            m.appendReplacement(sb, Matcher.quoteReplacement(replace));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private void addTableRow() {
        // A table row also opens chapter 1 if nothing has been emitted yet. Unlike addPara, it
        // does not check for an active footnote.
        boolean needToStartNewChapter = mParaCount == 0 && mChapterIndex == 0;
        if (needToStartNewChapter) {
            startChapter();
        }
        String paraContent = mCurrentPara.getContentsAsString();
        addElement("tr", paraContent);
        mCurrentPara.clear();
        mParaCount++;
    }

    private void startChapter() {
        mChapterIndex++;
        // This advances past the last chapter number. After an explicit "\c 5" paragraph, the next
        // page break starts chapter 6.
        startChapter(mChapterIndex);
    }

    private void startChapter(int chapterNumber) {
        Element el = new Element("c", chapterNumber, "");
        mData.add(el);
        // mChapterIndex tracks the most recent chapter number, not a count of chapters.
        mChapterIndex = chapterNumber;
    }

    private void addElement(String marker, String content) {
        Element el = new Element(marker, "", content);
        // While a footnote is open, elements go into that footnote rather than the main data. This
        // is how the footnote's first element becomes the text inlined at its reference.
        if (mCurrentFootnote != null) {
            mCurrentFootnote.getElements().add(el);
        } else {
            mData.add(el);
        }
    }

    private void endOfDocument() {
        // A book preset as PICTURE_STORY skips the threshold test but still gets its elements
        // converted into pages.
        if (mBookType == BookType.UNDEFINED || mBookType == BookType.PICTURE_STORY) { // we try again in case we started picture story
            detectPictureStoryBook(); // we do this at the end since we don't know our heuristic until the end.
        }
    }

    /**
     * Parameterize the book as a PICTURE_STORY book if it meets several heuristic characteristics: Specifically that
     * the chapters have a picture in them frequently enough
     */
    private void detectPictureStoryBook() {
        int chapterCount = 0;
        int imgAfterChapterCount = 0;
        boolean foundContentInChapter = false;
        for (Element el : mData) {
            if (el.getMarker().equals("c")) {
                chapterCount++;
                foundContentInChapter = false;
            }
            if (el.hasContent()) {
                // An image counts only if it is the first element with content after a chapter
                // marker. Chapter elements themselves carry no content here, so they don't count.
                if (el.getContent().startsWith("\\fig")
                        && !foundContentInChapter) {
                    imgAfterChapterCount++;
                }
                foundContentInChapter = true;

            }
        }
        boolean isStoryBook;
        if (mBookType == BookType.UNDEFINED) {
            // At least 75% of chapters must open with an image. For example, 3 of 4 chapters
            // qualifies. With no chapters, 0 >= 0 is true.
            isStoryBook = imgAfterChapterCount >= (chapterCount * 0.75);
            // special case, we only have one chapter, and one image only (a cover image).  This shouldn't be considered a story book
            if (chapterCount == 1 && imgAfterChapterCount == 1) {
                Element lastElement = mData.getLastElement();
                if (lastElement != null && lastElement.hasContent() && lastElement.getContent().startsWith("\\fig")) {
                    isStoryBook = false;
                }
            }
            mBookType = isStoryBook ? BookType.PICTURE_STORY : BookType.DEFAULT;
        } else {
            isStoryBook = mBookType == BookType.PICTURE_STORY;
        }

        // if the picture is immediately after a chapter marker, it should be a page if we are doing a story book
        boolean isStartOfPage = false;
        List<Element> elementsToDelete = new ArrayList<>();
        // In a story book each chapter becomes a "page", each figure becomes "img" holding just
        // the filename, and blank "b" elements between a page start and its first other element
        // are dropped. Deletions are collected first because removing inside the for-each loop
        // would break iteration.
        for (Element el : mData) {
            String marker = el.getMarker();
            if (marker.equals("c")) {
                if (isStoryBook) {
                    el.setMarker("page");
                    isStartOfPage = true;
                }
            } else if (el.hasContent() && el.getContent().startsWith("\\fig")) {
                if (isStoryBook) {
                    // For example, "\fig cat.png \fig*" becomes "cat.png" once both tags are
                    // removed and the result is trimmed.
                    String imgFilename = el.getContent().replaceAll("\\\\fig\\*?", "");
                    el.setMarker("img");
                    el.setContent(imgFilename.trim());
                }
            } else if (marker.equals("b")) { // empty place marker from each paragraph of text in the docx
                if (isStoryBook && isStartOfPage) {
                    elementsToDelete.add(el);
                }
            } else {
                isStartOfPage = false;
            }
        }
        mData.removeAll(elementsToDelete);
    }

    /**
     * Sets the elements that the parsed content is added to.
     *
     * @param data the data to set
     */
    public void setData(Elements data) {
        mData = data;
    }

    /**
     * Sets the footnotes from the docx footnotes.xml
     *
     * @param footnotes the footnotes to set
     */
    public void setFootnotes(DocxFootnotes footnotes) {
        mFootnotes = footnotes;
    }

    /**
     * Sets the numbering defintions from the docx numbering.xml
     *
     * @param defs the numbering definitions to set
     */
    public void setNumbering(DocxNumberingDefinitions defs) {
        mNumDefs = defs;
    }

    /**
     * Sets the relationships from the docx rels in the document.xml rel
     *
     * @param rels the relationships to set
     */
    public void setRelationships(DocxRelationships rels) {
        mRels = rels;
    }

    /**
     * Sets the styles parsed from the docx styles.xml
     *
     * @param styles the styles to set
     */
    public void setStyles(DocxStyles styles) {
        mStyles = styles;
    }

    /**
     * Gets the markers used in the source paratext data
     *
     * @return the mMarkers
     */
    public Markers getMarkers() {
        return mMarkers;
    }

    /**
     * Sets the markers used in the source paratext data
     *
     * @param markers the markers to set
     */
    public void setMarkers(Markers markers) {
        mMarkers = markers;
    }

    /**
     * Returns a list of styles that are matched (unique)
     *
     * @return the styles
     */
    public Set<String> getUsedCharStyles() {
        // This returns the live set, which keeps filling while parsing continues.
        return mUsedCharStyles;
    }

    /**
     * Returns a list of paragraph styles that are matched (unique)
     *
     * @return the styles
     */
    public Set<String> getUsedParaStyles() {
        return mUsedParaStyles;
    }

    /**
     * @return the mInTable
     */
    public boolean isInTable() {
        return mInTable;
    }

    /**
     * @param value the value to set
     */
    public void setInTable(boolean value) {
        mInTable = value;
    }

    /**
     * The list of image transformations needed for some images (typically rotations)
     *
     * @return the imageTransforms
     */
    public List<ImageTransform> getImageTransforms() {
        return mImageTransforms;
    }

    /**
     * The type of Book as determined from heuristics defined herein
     *
     * @return the book type
     */
    public BookType getBookType() {
        return mBookType;
    }

    /**
     * Sets the type of content we are parsing
     *
     * @param bookType the book type to set
     */
    public void setBookType(BookType bookType) {
        mBookType = bookType;
    }

    /**
     * true if there is a video within the document (checks for a paragraph beginning with VIDEO:)
     *
     * @return
     */
    public boolean hasVideo() {
        return mHasVideo;
    }
}
