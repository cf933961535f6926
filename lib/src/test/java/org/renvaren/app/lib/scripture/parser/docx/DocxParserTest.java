/*
 * Drives DocxParser in two passes that share one DocxFootnotes and one Markers. First
 * footnotes.xml is parsed with no Elements target, only to collect the notes. Then document.xml is
 * parsed into an Elements list, and each footnote reference is replaced inline by the collected
 * note with its reference mark as caller. A second case runs DocxStylesParser on an inline styles
 * string, where document defaults come before two character styles, and checks bold and underline
 * on each style's run properties.
 */
package org.renvaren.app.lib.scripture.parser.docx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.renvaren.app.lib.common.writer.docx.DocxNumberingDefinitions;
import org.renvaren.app.lib.common.writer.docx.DocxRelationships;
import org.renvaren.app.lib.common.writer.docx.DocxStyle;
import org.renvaren.app.lib.common.writer.docx.DocxStyles;
import org.renvaren.app.lib.scripture.library.BookType;
import org.renvaren.app.lib.scripture.library.Elements;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;

/**
 * A Word document's footnotes and body read into SFM elements, in the order the docx import
 * reads them.
 */
public class DocxParserTest {

	/**
	 * Each call builds a new parser. Numbering, relationships and styles start empty and the book
	 * type is UNDEFINED. Data, footnotes and markers come from the caller so the two passes can
	 * share them.
	 */
	private static DocxParser newParser(Elements data, DocxFootnotes footnotes, Markers markers) {
		DocxParser parser = new DocxParser();
		parser.setData(data);
		parser.setFootnotes(footnotes);
		parser.setMarkers(markers);
		parser.setNumbering(new DocxNumberingDefinitions());
		parser.setRelationships(new DocxRelationships());
		parser.setStyles(new DocxStyles());
		parser.setBookType(BookType.UNDEFINED);
		return parser;
	}

	@Test
	public void readsParagraphsAndInlinesFootnotes() {
		Markers markers = new Markers();
		// Default USFM markers are loaded into the set that both passes use.
		markers.addDefaultUsfmMarkers();
		DocxFootnotes footnotes = new DocxFootnotes();
		// data is null on this pass, so only the footnotes object is filled.
		DocxParser parser = newParser(null, footnotes, markers);
		parser.setInputStream(getClass().getResourceAsStream("footnotes.xml"));
		assertTrue(parser.getErrorMessage(), parser.parse());

		Elements data = new Elements();
		// A new parser takes the same footnotes object, so references in document.xml are looked
		// up among the notes read above.
		parser = newParser(data, footnotes, markers);
		parser.setInputStream(getClass().getResourceAsStream("document.xml"));
		assertTrue(parser.getErrorMessage(), parser.parse());

		// Four elements are expected: chapter marker c with index 1, an s1 heading, and two p
		// paragraphs.
		assertEquals(4, data.size());
		assertEquals("c", data.get(0).getMarker());
		assertEquals("1", data.get(0).getIndex());
		assertEquals("s1", data.get(1).getMarker());
		assertEquals("The Beginning", data.get(1).getContent());
		assertEquals("p", data.get(2).getMarker());
		// the footnote's own reference mark becomes its caller
		assertEquals("In the beginning \\bd God\\bd* created.\\f a \\ft A note.\\f*", data.get(2).getContent());
		// a reference to a footnote that footnotes.xml lacks is dropped
		assertEquals("No such note.", data.get(3).getContent());
	}

	@Test
	public void readsStylesAfterDocumentDefaults() {
		// Word writes its document defaults, here with a colour and an indent, before the styles
		DocxStyles styles = new DocxStyles();
		// The styles parser fills the DocxStyles it is given, and parseString takes the XML text
		// directly instead of a stream.
		DocxStylesParser parser = new DocxStylesParser();
		parser.setData(styles);
		assertTrue(parser.getErrorMessage(), parser.parseString(
				"<w:styles><w:docDefaults><w:rPrDefault><w:rPr><w:color w:val=\"000000\"/></w:rPr>"
				+ "</w:rPrDefault><w:pPrDefault><w:pPr><w:ind w:firstLine=\"0\"/></w:pPr></w:pPrDefault>"
				+ "</w:docDefaults><w:style w:type=\"character\" w:styleId=\"Strong\"><w:rPr><w:b/>"
				+ "</w:rPr></w:style><w:style w:type=\"character\" w:styleId=\"Plain\"><w:rPr>"
				+ "<w:b w:val=\"0\"/><w:u w:val=\"none\"/></w:rPr></w:style></w:styles>"));

		// Styles are looked up by their w:styleId value.
		DocxStyle strong = styles.getFromStyleId("Strong");
		assertNotNull(strong);
		assertTrue(strong.getRunProperties().isBold());
		// a value of 0 or none switches the formatting off
		DocxStyle plain = styles.getFromStyleId("Plain");
		assertFalse(plain.getRunProperties().isBold());
		assertFalse(plain.getRunProperties().isUnderline());
	}
}
