/*
 * Builds a UsxBook from SAX start and end callbacks for a USX document. Start tags route
 * paragraphs and tables into the book's header, title, intro or current-chapter lists, and they
 * open table rows and cells. Inline elements such as verse, char, note, ref and figure are written
 * back as tag text into a shared buffer, along with any non-blank text that came before them. An
 * end tag for a paragraph or cell appends the remaining text and stores the whole buffer as that
 * object's text. The book and markers must be set before parsing, because paragraph start tags
 * read the markers and most tags write to the book.
 */
package org.renvaren.app.lib.scripture.parser.usx;

import java.util.EnumSet;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;
import org.renvaren.app.lib.scripture.parser.sfm.SfmMarkerType;
import org.xml.sax.Attributes;

public class UsxHandler extends XmlHandler {

    private UsxBook     mBook;
    private Markers     mMarkers = null;

    private UsxChapter  mCurrentChapter = null;
    private UsxPara     mCurrentPara = null;
    private UsxTableRow mCurrentTableRow = null;
    private UsxTableCell mCurrentTableCell = null;

    /**
     * Holds the text of the paragraph or cell being built. It is emptied at each para or cell
     * start, grows with each inline tag, and is stored when the para or cell ends.
     */
    private final StringBuilder mParaContents = new StringBuilder();
    /**
     * Scratch buffer reused by fullTag and reset on each call. The String that fullTag returns is
     * a separate object.
     */
    private final StringBuilder mTempBuilder = new StringBuilder();

    /**
     * Flags for fullTag: CLOSE_TAG gives a self-closing tag, as used for optbreak, verse and
     * unmatched. OPEN_TAG gives an opening tag whose closing text onEndElement appends.
     */
    private static final boolean CLOSE_TAG = true;
    private static final boolean OPEN_TAG = false;

    @Override
    protected void onStartElement(String tag, Attributes attributes) {
        if (tag.equals("book")) {
            String code = attributes.getValue("code");
            mBook.setBookCode(code);
        } else if (tag.equals("optbreak")) {
            // <optbreak /> = optional line break
            String textBefore = StringUtils.isNotBlank(getElementValue().trim()) ?
                    getElementValue() : "";
            // Non-blank text read before the tag is kept ahead of it, and whitespace-only text is
            // dropped. The pending value is then cleared. The same prepend-then-clear step recurs
            // for every inline tag below, which keeps text and tags in document order.
            mParaContents.append(textBefore)
                         .append(fullTag(tag, attributes, CLOSE_TAG));
            clearElementValue();
        } else if (tag.equals("chapter")) {
            // <chapter number="1" style="c" altnumber="25" pubnumber="200" />
            String number = attributes.getValue("number");
            // A chapter start tag carries a number: for example, number="3" adds chapter 3 and
            // makes it current, so later paras go to it. A tag with only eid changes nothing, so
            // the chapter stays current.
            if (StringUtils.isNotBlank(number)) {
                int chapterNumber = StringUtils.getIntFromString(number);
                mCurrentChapter = mBook.addChapter(chapterNumber);
            } else {
                String eid = attributes.getValue("eid");
                if (StringUtils.isNotBlank(eid)) {
                    // chapter end marker: nothing to do
                }
            }
        } else if (tag.equals("para")) {
            String style = attributes.getValue("style");
            // Looked up for every para, but only the header and title branches use the result.
            EnumSet<SfmMarkerType> markerTypes = getMarkers().getMarkerTypes(style);
            // Routing order: inside a chapter, every para joins that chapter. Before the first
            // chapter, an intro style or any earlier intro para sends the para to the intro list,
            // so later non-intro styles stay in the intro too. Otherwise only book-header or
            // major-title marker types are added, and any other style is not added anywhere.
            if (mCurrentChapter != null) {
                mCurrentPara = mCurrentChapter.getParas().add(style);
            } else if (isIntroStyle(style) || mBook.hasIntroParas()){
                mCurrentPara = mBook.getIntroParas().add(style);
            } else {
                if (markerTypes.contains(SfmMarkerType.BOOK_HEADER)) {
                    mCurrentPara = mBook.getHeaderParas().add(style);
                } else if (markerTypes.contains(SfmMarkerType.MAJOR_TITLE)) {
                    mCurrentPara = mBook.getTitleParas().add(style);
                }
            }
            // Reset for every para, including ones that are not added, so leftover text does not
            // carry into this one.
            mParaContents.setLength(0);
        } else if (tag.equals("table")) {
            // A table before the first chapter is created only once an intro para exists.
            if (mCurrentChapter != null) {
                mCurrentPara = mCurrentChapter.getParas().addTable();
            } else if (mBook.hasIntroParas()){
                mCurrentPara = mBook.getIntroParas().addTable();
            }
        } else if (tag.equals("row")) {
            // Rows attach only when the current para is a table, so a row outside a kept table is
            // skipped.
            if (mCurrentPara != null && mCurrentPara instanceof UsxTable) {
                String style = attributes.getValue("style");
                UsxTable table = (UsxTable) mCurrentPara;
                mCurrentTableRow = table.addRow(style);
            }
        } else if (tag.equals("cell")) {
            if (mCurrentTableRow != null) {
                String style = attributes.getValue("style");
                String align = attributes.getValue("align");
                mCurrentTableCell = mCurrentTableRow.addCell(style, align);
                // A cell's text is built in the shared buffer just as a para's is, and it is
                // stored at the cell end.
                mParaContents.setLength(0);
            }
        } else if (tag.equals("verse")) {
            String textBefore = StringUtils.isNotBlank(getElementValue().trim()) ?
                    getElementValue() : "";
            mParaContents.append(textBefore)
                         .append(fullTag(tag, attributes, CLOSE_TAG));
            clearElementValue();
        } else if (tag.equals("char")) {
            String textBefore = StringUtils.isNotBlank(getElementValue().trim()) ?
                    getElementValue() : "";
            mParaContents.append(textBefore)
                         .append(fullTag(tag, attributes, OPEN_TAG));
            String styleName = attributes.getValue("style");
            // Records each non-blank char style name in the book's set of used styles.
            if (StringUtils.isNotBlank(styleName)) {
                mBook.addCharStyle(styleName);
            }
            clearElementValue();
        } else if (tag.equals("note")) {
            String textBefore = StringUtils.isNotBlank(getElementValue().trim()) ?
                    getElementValue() : "";
            mParaContents.append(textBefore)
                         .append(fullTag(tag, attributes, OPEN_TAG));
            clearElementValue();
        } else if (tag.equals("ref")) {
            String textBefore = StringUtils.isNotBlank(getElementValue().trim()) ?
                    getElementValue() : "";
            mParaContents.append(textBefore)
                         .append(fullTag(tag, attributes, OPEN_TAG));
            clearElementValue();
        } else if (tag.equals("figure")) {
            String textBefore = StringUtils.isNotBlank(getElementValue().trim()) ?
                    getElementValue() : "";
            mParaContents.append(textBefore)
                         .append(fullTag(tag, attributes, OPEN_TAG));
            clearElementValue();
        } else if (tag.equals("unmatched")) {
            String textBefore = StringUtils.isNotBlank(getElementValue().trim()) ?
                    getElementValue() : "";
            mParaContents.append(textBefore)
                         .append(fullTag(tag, attributes, CLOSE_TAG));
            clearElementValue();
        }
    }

    /**
     * Case-sensitive prefix test with a case-insensitive exclusion: ip and imt give true, while
     * ide, IDE, IP and h give false.
     */
    private boolean isIntroStyle(String style) {
        return style.startsWith("i") && !style.equalsIgnoreCase("ide");
    }

    /**
     * Rebuilds a tag from its name and attributes, writing each local name and value as given. For
     * tag verse with number 1 and style v, CLOSE_TAG gives <verse number="1" style="v" /> and
     * OPEN_TAG gives <verse number="1" style="v" >. With no attributes, the result is <tag /> or
     * <tag >.
     */
    private String fullTag(String tag, Attributes attributes, boolean closeTag) {
        mTempBuilder.setLength(0);
        mTempBuilder.append("<").append(tag).append(" ");
        for (int i = 0; i < attributes.getLength(); i++) {
            mTempBuilder.append(attributes.getLocalName(i));
            mTempBuilder.append("=\"");
            mTempBuilder.append(attributes.getValue(i));
            mTempBuilder.append("\" ");
        }
        if (closeTag) { mTempBuilder.append("/"); }
        mTempBuilder.append(">");
        return mTempBuilder.toString();
    }

    @Override
    protected void onEndElement(String tag, String elementValue) {
        String currentTag = tag;
        if (currentTag.equals("para")) {
            if (mCurrentPara != null) {
                // The text after the last inline tag completes the buffer. When no para is
                // current, nothing is stored.
                mParaContents.append(elementValue);
                mCurrentPara.setText(mParaContents.toString());
                // Cleared so that a later para that was not added cannot overwrite this para's
                // text.
                mCurrentPara = null;
            }
        } else if (currentTag.equals("char")) {
            // The closing texts for char, note, ref and figure pair with the opening tags written
            // in onStartElement.
            mParaContents.append(elementValue).append("</char>");
        } else if (currentTag.equals("note")) {
            mParaContents.append(elementValue).append("</note>");
        } else if (currentTag.equals("ref")) {
            mParaContents.append(elementValue).append("</ref>");
            // The first ref text holding a colon fixes the separator as ":"; otherwise the first
            // holding a period fixes it as ".". For example, Gen 1:3 gives ":" and Mat 5.3 gives
            // ".". Once set, later refs do not change it.
            if (!mBook.hasChapterVerseSeparator()) {
                if (elementValue.contains(":")) {
                    mBook.setChapterVerseSeparator(":");
                } else if (elementValue.contains(".")) {
                    mBook.setChapterVerseSeparator(".");
                }
            }
        } else if (currentTag.equals("figure")) {
            mParaContents.append(elementValue).append("</figure>");
        } else if (currentTag.equals("table")) {
            // Clearing the current para stops any further rows from attaching to this table.
            mCurrentPara = null;
        } else if (currentTag.equals("row")) {
            mCurrentTableRow = null;
        } else if (currentTag.equals("cell")) {
            if (mCurrentTableCell != null) {
                mParaContents.append(elementValue);
                // Stored only when a cell was opened inside a kept row.
                mCurrentTableCell.setText(mParaContents.toString());
                mCurrentTableCell = null;
            }
        }
    }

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
