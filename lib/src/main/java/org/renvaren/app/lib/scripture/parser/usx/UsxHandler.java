/*
 * Builds a UsxBook from USX XML as the element callbacks arrive: book and chapter elements set the
 * book code and open chapters, and each para or table cell is rebuilt as a markup string that
 * becomes its text. Paragraphs before the first chapter go to the book's intro, header or title
 * lists, and those after it go to the current chapter. Inline elements share one buffer,
 * mParaContents, which a para or cell start clears and its end copies out. Char, note, ref and
 * figure are written as an open tag at their start and a close tag at their end. setBook and
 * setMarkers must be called before parsing, since starting elements reads both.
 */
package org.renvaren.app.lib.scripture.parser.usx;

import java.util.EnumSet;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.renvaren.app.lib.scripture.parser.sfm.SfmMarkerType;
import org.xml.sax.Attributes;

public class UsxHandler extends XmlHandler {
    
    /**
     * Target of all parsing, dereferenced by the book, chapter, para, table, char and ref
     * branches, so it must be set before the first element arrives.
     */
    private UsxBook mBook;
    /**
     * Used only to classify para styles as book header or major title; it must be set before any
     * para element, because getMarkers() is called on every para start.
     */
    private Markers mMarkers = null;
    
    // Parse variables
    private UsxChapter mCurrentChapter = null;
    /**
     * The para or table that receives text; it is set when a para or table starts and cleared at
     * its end, and a row start looks through it to find the enclosing table.
     */
    private UsxPara mCurrentPara = null;
    private UsxTableRow mCurrentTableRow = null;
    private UsxTableCell mCurrentTableCell = null;
    /**
     * Rebuilt markup for the para or cell in progress; text and tags are appended in document
     * order, and it is cleared only at a para or cell start.
     */
    private final StringBuilder mParaContents = new StringBuilder();
    /**
     * Scratch buffer reused by every fullTag call.
     */
    private final StringBuilder mTempBuilder = new StringBuilder();
    /**
     * Passed to fullTag: true writes a self-closing tag such as a verse marker, and false writes
     * an opening tag whose close is appended in onEndElement.
     */
    private static final boolean CLOSE_TAG = true;
    private static final boolean OPEN_TAG = false;

    @Override
    protected void onStartElement(String element, Attributes attributes) {
        if (element.equals("book")) {
            String code = attributes.getValue("code");
            mBook.setBookCode(code);
        }
        else if (element.equals("optbreak")) {
            // Text read since the last element boundary is flushed before the marker so it keeps
            // its place; whitespace-only text is dropped, so "  " before an optbreak vanishes
            // while "and " is kept with its space.
            String textBefore = StringUtils.isNotBlank(getElementValue().trim()) ? getElementValue() : "";
            mParaContents.append(textBefore).append(fullTag(element, attributes, CLOSE_TAG));
            // Clearing means the flushed text is not appended again by the next flush or at the
            // end of the enclosing element.
            clearElementValue();
        }
        else if (element.equals("chapter")) {
            // Chapter Start & End recording is handled here since there is no text for chapters
            String number = attributes.getValue("number");
            if (StringUtils.isNotBlank(number)) {
                // A chapter start carries a number attribute, and addChapter returns the chapter
                // that later paras and tables are added to.
                int chapterNumber = StringUtils.getIntFromString(number);
                mCurrentChapter = mBook.addChapter(chapterNumber);
            }
            else {
                String eid = attributes.getValue("eid");
                if (StringUtils.isNotBlank(eid)) {
                    // End of chapter: nothing to record
                }
            }
        }
        else if (element.equals("para")) {
            // Handle START of each PARA tag
            String style = attributes.getValue("style");
            EnumSet<SfmMarkerType> markerTypes = getMarkers().getMarkerTypes(style);
            // Order matters here. Once a chapter exists, every para goes to it. Before that, an
            // intro style or any earlier intro para sends it to the intro list, so a header style
            // that follows intro text still lands in the intro. A para matching none of these
            // creates no entry.
            if (mCurrentChapter != null) {
                // Create new para
                mCurrentPara = mCurrentChapter.getParas().add(style);
            }
            else if (isIntroStyle(style) || mBook.hasIntroParas()) {
                mCurrentPara = mBook.getIntroParas().add(style);
            }
            else if (markerTypes.contains(SfmMarkerType.BOOK_HEADER)) {
                mCurrentPara = mBook.getHeaderParas().add(style);
            }
            else if (markerTypes.contains(SfmMarkerType.MAJOR_TITLE)) {
                mCurrentPara = mBook.getTitleParas().add(style);
            }
            // Cleared after routing, so each para's text starts empty whether or not a para object
            // was created.
            mParaContents.setLength(0);
        }
        else if (element.equals("table")) {
            // Tables are held in mCurrentPara so rows can find them; before any chapter, a table
            // is kept only once intro paras exist.
            if (mCurrentChapter != null) {
                // Create new para
                mCurrentPara = mCurrentChapter.getParas().addTable();
            }
            else if (mBook.hasIntroParas()) {
                mCurrentPara = mBook.getIntroParas().addTable();
            }
        }
        else if (element.equals("row")) {
            // Rows outside a table are ignored, and so are their cells, since mCurrentTableRow is
            // not set for them.
            if ((mCurrentPara != null) && (mCurrentPara instanceof UsxTable)) {
                String style = attributes.getValue("style");
                UsxTable table = (UsxTable)mCurrentPara;
                mCurrentTableRow = table.addRow(style);
            }
        }
        else if (element.equals("cell")) {
            if (mCurrentTableRow != null) {
                String style = attributes.getValue("style");
                String align = attributes.getValue("align");
                mCurrentTableCell = mCurrentTableRow.addCell(style, align);
                // Each cell starts its own text in the shared para buffer.
                mParaContents.setLength(0);
            }
        }
        else if (element.equals("verse")) {
            // Standalone verse numeric
            String textBefore = StringUtils.isNotBlank(getElementValue().trim()) ? getElementValue() : "";
            mParaContents.append(textBefore).append(fullTag(element, attributes, CLOSE_TAG));
            clearElementValue();
        }
        else if (element.equals("char")) {
            // Common character style formatting - italic, superscript, etc.
            String textBefore = StringUtils.isNotBlank(getElementValue().trim()) ? getElementValue() : "";
            // Written as an open tag; onEndElement appends the styled text and the matching
            // </char>.
            mParaContents.append(textBefore).append(fullTag(element, attributes, OPEN_TAG));
            String styleName = attributes.getValue("style");
            if (StringUtils.isNotBlank(styleName)) {
                // Keep a record of which styles have been used
                mBook.addCharStyle(styleName);
            }
            clearElementValue();
        }
        else if (element.equals("note")) {
            // Footnote
            String textBefore = StringUtils.isNotBlank(getElementValue().trim()) ? getElementValue() : "";
            mParaContents.append(textBefore).append(fullTag(element, attributes, OPEN_TAG));
            clearElementValue();        
        }
        else if (element.equals("ref")) {
            // Cross-reference
            String textBefore = StringUtils.isNotBlank(getElementValue().trim()) ? getElementValue() : "";
            mParaContents.append(textBefore).append(fullTag(element, attributes, OPEN_TAG));
            clearElementValue();
        }
        else if (element.equals("figure")) {
            // Image information
            String textBefore = StringUtils.isNotBlank(getElementValue().trim()) ? getElementValue() : "";
            mParaContents.append(textBefore).append(fullTag(element, attributes, OPEN_TAG));
            clearElementValue();        
        }
        else if (element.equals("unmatched")) {
            String textBefore = StringUtils.isNotBlank(getElementValue().trim()) ? getElementValue() : "";
            mParaContents.append(textBefore).append(fullTag(element, attributes, CLOSE_TAG));
            clearElementValue();
        }
    }

    /**
     * Treats any style beginning with a lowercase "i", such as "ip" or "imt1", as introduction,
     * except "ide" in any letter case.
     */
    private boolean isIntroStyle(String style) {
        return style.startsWith("i") && !style.equalsIgnoreCase("ide");
    }

    /**
     * Rebuilds the element as text from each attribute's local name and value, each pair followed
     * by a space. For example, verse with number=3 and style=v and closeTag true gives <verse
     * number="3" style="v" />, and an element with no attributes gives <optbreak />.
     */
    private String fullTag(String elementName, Attributes attributes, boolean closeTag) {
        mTempBuilder.setLength(0);
        mTempBuilder.append("<").append(elementName).append(" ");
        for (int i=0; i<attributes.getLength(); i++) {
            mTempBuilder.append(attributes.getLocalName(i));
            mTempBuilder.append("=\"");
            mTempBuilder.append(attributes.getValue(i));
            mTempBuilder.append("\" ");
        }
        if (closeTag) {
            mTempBuilder.append("/");
        }
        mTempBuilder.append(">");
        return mTempBuilder.toString();
    }

    @Override
    protected void onEndElement(String element, String elementValue) {
        
        String currentTag = element;
        if (currentTag.equals("para")) {
            // Handle END of each PARA tag
            if (mCurrentPara != null) {
                // Text after the last inline element is added before the buffer is copied out;
                // resetting mCurrentPara means a later para that was routed nowhere has nothing to
                // write to.
                mParaContents.append(elementValue);
                mCurrentPara.setText(mParaContents.toString());
                mCurrentPara = null;
            }
        }
        else if (currentTag.equals("char")) {
            // Common character style formatting - italic, superscript, etc.
            mParaContents.append(elementValue).append("</char>");
        }
        else if (currentTag.equals("note")) {
            // Footnote
            mParaContents.append(elementValue).append("</note>");
        }
        else if (currentTag.equals("ref")) {
            // Cross-reference
            mParaContents.append(elementValue).append("</ref>");
            // Only the first reference containing a separator decides it: a ref reading "Gen 1:3"
            // sets ":", and a later ref such as "2.4" leaves it unchanged.
            if (!mBook.hasChapterVerseSeparator()) {
                // Detect the chapter/verse separator from the reference text, preferring ':' over '.'
                if (elementValue.contains(":")) {
                    mBook.setChapterVerseSeparator(":");
                }
                else if (elementValue.contains(".")) {
                    mBook.setChapterVerseSeparator(".");
                }
            }
        }
        else if (currentTag.equals("figure")) {
            // Image information
            mParaContents.append(elementValue).append("</figure>");
        }
        else if (currentTag.equals("table")) {
            // Ending the table releases it, so rows are ignored until a new table starts.
            mCurrentPara = null;
        }
        else if (currentTag.equals("row")) {
            mCurrentTableRow = null;
        }
        else if (currentTag.equals("cell")) {
            // Record end of cell
            if (mCurrentTableCell != null) {
                // The cell's text is whatever accumulated since its start reset the shared buffer,
                // plus its trailing text.
                mParaContents.append(elementValue);
                mCurrentTableCell.setText(mParaContents.toString());
                mCurrentTableCell = null;
            }
        }
    }

    // Setting Methods
    
    public void setBook(UsxBook usxBook) {
        mBook = usxBook;
    }
    public Markers getMarkers() {
        return mMarkers;
    }
    public void setMarkers(Markers markers) {
        mMarkers = markers;
    }

}
