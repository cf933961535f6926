/*
 * Runs the main document.xml parse through a DocxHandler. Callers first supply the shared inputs:
 * target elements, footnotes, markers, numbering, relationships, styles and book type.
 * createHandler copies these into a new handler. After the inherited parse returns, the results
 * the handler gathered (used styles, image transforms, book type and video flag) are copied into
 * fields, where the getters read them.
 */
package org.renvaren.app.lib.scripture.parser.docx;

import java.util.List;
import java.util.Set;

import org.renvaren.app.lib.common.config.ImageTransform;
import org.renvaren.app.lib.common.writer.docx.DocxNumberingDefinitions;
import org.renvaren.app.lib.common.writer.docx.DocxRelationships;
import org.renvaren.app.lib.common.writer.docx.DocxStyles;
import org.renvaren.app.lib.common.xml.XmlHandler;
import org.renvaren.app.lib.common.xml.XmlParser;
import org.renvaren.app.lib.scripture.library.BookType;
import org.renvaren.app.lib.scripture.library.Elements;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;

/**
 * Main parser for document.xml file
 */
public class DocxParser extends XmlParser {
    private Elements mData;
    private DocxFootnotes mFootnotes;
    private Markers mMarkers;
    private DocxNumberingDefinitions mNumDefs;
    private DocxRelationships mRels;
    private DocxStyles mStyles;
    /**
     * Kept so that parse can read the handler's results after the base class has run it.
     */
    private DocxHandler mHandler;
    private Set<String> mUsedCharStyles;
    private Set<String> mUsedParaStyles;
    private List<ImageTransform> mImageTransforms;
    private BookType mBookType;
    private boolean mHasVideo = false;

    @Override
    protected XmlHandler createHandler() {
        // A new handler on each call, built from the current fields. Setter calls made after this
        // point do not reach it.
        mHandler = new DocxHandler();
        mHandler.setData(mData);
        mHandler.setFootnotes(mFootnotes);
        mHandler.setMarkers(mMarkers);
        mHandler.setNumbering(mNumDefs);
        mHandler.setRelationships(mRels);
        mHandler.setStyles(mStyles);
        mHandler.setBookType(mBookType);
        return mHandler;
    }

    @Override
    public boolean parse() {
        // The results are copied whether or not parse returns true, so the getters show whatever
        // the handler held at the end.
        boolean result = super.parse();
        mUsedCharStyles = mHandler.getUsedCharStyles();
        mUsedParaStyles = mHandler.getUsedParaStyles();
        mImageTransforms = mHandler.getImageTransforms();
        // This overwrites the book type passed in through setBookType with the handler's value.
        mBookType = mHandler.getBookType();
        mHasVideo = mHandler.hasVideo();
        return result;
    }

    public void setData(Elements elems) {
        mData = elems;
    }

    public void setMarkers(Markers markers) {
        mMarkers = markers;
    }

    public void setFootnotes(DocxFootnotes footnotes) {
        mFootnotes = footnotes;
    }

    public void setNumbering(DocxNumberingDefinitions numDefs) {
        mNumDefs = numDefs;
    }

    public void setRelationships(DocxRelationships rels) {
        mRels = rels;
    }

    public DocxStyles getStyles() {
        return mStyles;
    }

    public void setStyles(DocxStyles styles) {
        mStyles = styles;
    }

    /**
     * Null until parse has run.
     */
    public Set<String> getUsedCharStyles() {
        return mUsedCharStyles;
    }

    public Set<String> getUsedParaStyles() {
        return mUsedParaStyles;
    }

    public List<ImageTransform> getImageTransforms() {
        return mImageTransforms;
    }

    public BookType getBookType() {
        return mBookType;
    }

    public void setBookType(BookType bookType) {
        mBookType = bookType;
    }

    public boolean hasVideo() {
        return mHasVideo;
    }
}
