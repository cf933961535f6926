/*
 * Checks that XhtmlParser fills a Lexicon from an XHTML export. createParser marks the lexicon as
 * a FLEx XHTML source in builder mode and attaches it, and each test then supplies an input stream
 * and calls parse. One test reads a bundled sample and inspects entries, glosses and
 * writing-system roles; the other feeds a cut-off document and expects parse to return false.
 */
package org.renvaren.app.lib.dictionary.parser.xhtml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.renvaren.app.lib.dictionary.config.SourceType;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/** Parsing a FLEx XHTML export into the lexicon, as the dictionary builder does. */
public class XhtmlParserTest {

	private static XhtmlParser createParser(Lexicon lexicon) {
		// The source type and builder flag go on the lexicon before it is attached, so both are
		// set when parse runs.
		lexicon.setSourceType(SourceType.FLEX_XHTML);
		lexicon.setIsAppBuilder(true);
		XhtmlParser parser = new XhtmlParser();
		parser.setLexicon(lexicon);
		return parser;
	}

	@Test
	public void readsEntriesHeadwordsAndDefinitions() {
		Lexicon lexicon = new Lexicon();
		XhtmlParser parser = createParser(lexicon);
		parser.setInputStream(getClass().getResourceAsStream("sample.xhtml"));

		// The parser's error message is the assertion text, so a failed parse shows why.
		assertTrue(parser.getErrorMessage(), parser.parse());

		assertEquals(2, lexicon.getEntries().size());
		Entry kama = lexicon.getEntries().get(0);
		assertEquals("kama", kama.getLexicalName().getFirstText());
		assertEquals("0f1e2d3c-0000-4000-8000-000000000001", kama.getGuid());
		assertEquals("house", kama.getSense(0).getGlosses().getFirstText());
		// The sample is expected to register abc as a vernacular writing system and en as a gloss
		// one.
		assertTrue(lexicon.getWritingSystem("abc").isVernacular());
		assertTrue(lexicon.getWritingSystem("en").isGloss());
	}

	@Test
	public void truncatedExportFails() {
		Lexicon lexicon = new Lexicon();
		XhtmlParser parser = createParser(lexicon);
		// The div is opened but never closed, and the stream ends inside the document.
		parser.setInputStream(new ByteArrayInputStream(
				"<html><body><div class=\"entry\" id=\"x\">".getBytes(StandardCharsets.UTF_8)));

		assertFalse(parser.parse());
	}
}
