/*
 * Drives parsing of a DOCX main document part. The setters supply the shared models (elements,
 * footnotes, markers, numbering, relationships, styles and book type), createHandler hands them to
 * a new DocxHandler, and parse copies the handler's findings back into fields read by the getters.
 * The setters must be called before the handler is created, since createHandler passes the values
 * current at that moment.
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
 * This is the main parsing class for the "document.xml" file that is found in docx files
 * 
 *
 */
public class DocxParser extends XmlParser
{
	
	@Override
	protected XmlHandler createHandler()
	{
		// The handler is kept in a field so that parse can read its results after super.parse()
		// returns.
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
	public boolean parse()
	{
		boolean result = super.parse();
		// mHandler is assigned only in createHandler, so these reads rely on super.parse() having
		// created the handler; they run whether result is true or false.
		mUsedCharStyles = mHandler.getUsedCharStyles();
		mUsedParaStyles = mHandler.getUsedParaStyles();
		mImageTransforms = mHandler.getImageTransforms();
		// The book type passed in through setBookType is replaced by the one the handler reports
		// after parsing.
		mBookType = mHandler.getBookType();
		mHasVideo = mHandler.hasVideo();
		return result;
	}
	
	public void setData(Elements elems)
	{
		mData = elems;
	}
	
	public void setMarkers(Markers markers)
	{
		mMarkers = markers;
	}
	
	public void setFootnotes(DocxFootnotes footnotes)
	{
		mFootnotes = footnotes;
	}
	
	public void setNumbering(DocxNumberingDefinitions numDefs)
	{
		mNumDefs = numDefs;
	}
	
	public void setRelationships(DocxRelationships rels)
	{
		mRels = rels;
	}
	
	public DocxStyles getStyles()
	{
		return mStyles;
	}
	
	public void setStyles(DocxStyles styles)
	{
		mStyles = styles;
	}
	
	public Set<String> getUsedCharStyles()
	{
		return mUsedCharStyles;
	}
	
	public Set<String> getUsedParaStyles()
	{
		return mUsedParaStyles;
	}
	
	public List<ImageTransform> getImageTransforms()
	{
		return mImageTransforms;
	}
	
	public BookType getBookType()
	{
		return mBookType;
	}
	
	public void setBookType(BookType bookType)
	{
		mBookType = bookType;
	}
	
	public boolean hasVideo()
	{
		return mHasVideo;
	}

	private DocxStyles mStyles;
	private Elements mData;
	private Markers mMarkers;
	private DocxFootnotes mFootnotes;
	private DocxNumberingDefinitions mNumDefs;
	private DocxRelationships mRels;
	private DocxHandler mHandler;
	private Set<String> mUsedCharStyles;
	private Set<String> mUsedParaStyles;
	private List<ImageTransform> mImageTransforms;
	private BookType mBookType;
	private boolean mHasVideo = false;
}
