/*
 * Parses a JHN.usx resource into a UsxBook using the default USFM markers, then turns the book
 * into USFM lines with UsxToUsfmConverter. The whole list is compared, covering headers, chapter
 * and paragraph markers, a word with attributes, a footnote, a character style and a table row.
 */
package org.renvaren.app.lib.scripture.parser.usx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.renvaren.app.lib.scripture.parser.sfm.Markers;

/** A USX book read and turned into USFM lines, as the USX import and the online Bible download do. */
public class UsxToUsfmConverterTest {

	@Test
	public void convertsUsxBookToUsfm() {
		Markers markers = new Markers();
		markers.addDefaultUsfmMarkers();
		UsxBook book = new UsxBook();
		UsxParser parser = new UsxParser();
		parser.setBook(book);
		parser.setMarkers(markers);
		parser.setInputStream(getClass().getResourceAsStream("JHN.usx"));
		// The book must be filled by a successful parse before conversion; the error message shows
		// on failure.
		assertTrue(parser.getErrorMessage(), parser.parse());

		List<String> lines = new UsxToUsfmConverter().getUsfmFromUsxBook(book);

		// The list is compared in order: each table cell gets its own line after the tr line, and
		// verse 3 starts inside the first cell.
		assertEquals(Arrays.asList(
				"\\id JHN",
				"\\h John",
				"\\mt1 John",
				"\\c 1",
				"\\p",
				"\\v 1 In the beginning was the \\w Word|lemma=\"word\"\\w*.\\f + \\ft Or message\\ft*\\f*",
				"\\v 2 He was with \\nd God\\nd*.",
				"\\tr",
				"\\tc1 \\v 3 All things",
				"\\tc2 were made"), lines);
	}
}
