package org.renvaren.app.lib.scripture.parser.paratext.versification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.renvaren.app.lib.scripture.library.Reference;

/**
 * A Paratext .vrs file read into a Versification: the verse counts used to measure book progress
 * and the mappings used to line up verses of two collections.
 */
public class VersificationParserTest {

	/**
	 * Reads test.vrs as UTF-8 lines; the parser fills the Versification it was built with.
	 */
	private static Versification load() throws Exception {
		List<String> lines;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				VersificationParserTest.class.getResourceAsStream("test.vrs"), StandardCharsets.UTF_8))) {
			lines = reader.lines().collect(Collectors.toList());
		}
		Versification versification = new Versification();
		new VersificationParser(versification).parse(lines);
		return versification;
	}

	/**
	 * Both helpers map one reference between this versification and the original; they need a book
	 * that test.vrs lists, since getVersificationForBook gives null otherwise.
	 */
	private static String toOriginal(Versification v, String book, int chapter, String verses) {
		return v.getVersificationForBook(book).getReferenceInOriginalVersification(
				new Reference(book, chapter, verses)).getUsfmReferenceString();
	}

	private static String fromOriginal(Versification v, String book, int chapter, String verses) {
		return v.getVersificationForBook(book).getReferenceInThisVersification(
				new Reference(book, chapter, verses)).getUsfmReferenceString();
	}

	@Test
	public void readsVerseCounts() throws Exception {
		Versification v = load();

		assertEquals(12, v.getMaxVerseNumber("PSA", 2));
		assertEquals(21, v.getMaxVerseNumber("JOL", 4));
		// A chapter or a book the file does not count gives 0, not an error.
		assertEquals(0, v.getMaxVerseNumber("PSA", 4));
		assertEquals(0, v.getMaxVerseNumber("GEN", 1));
		assertNull(v.getVersificationForBook("GEN"));
	}

	@Test
	public void mapsVersesBothWays() throws Exception {
		Versification v = load();

		assertTrue(v.hasMappings());
		// range mapped verse by verse, also across chapters
		assertEquals("PSA.3.6-7", toOriginal(v, "PSA", 3, "5-6"));
		// Verse 2 of chapter 3 here is verse 29 of chapter 2 in the original, and the next line
		// maps the other way.
		assertEquals("JOL.2.29", toOriginal(v, "JOL", 3, "2"));
		assertEquals("JOL.3.1", fromOriginal(v, "JOL", 2, "28"));
		// a psalm title (verse 0) stands for two verses of the original
		assertEquals("PSA.51.1-2", toOriginal(v, "PSA", 51, "0"));
		assertEquals("PSA.51.0", fromOriginal(v, "PSA", 51, "2"));
		// verses no mapping covers are the same in both
		assertEquals("PSA.1.3", toOriginal(v, "PSA", 1, "3"));
	}
}
