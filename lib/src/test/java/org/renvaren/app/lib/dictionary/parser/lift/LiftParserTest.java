package org.renvaren.app.lib.dictionary.parser.lift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.lexicon.Sense;
import org.renvaren.app.lib.dictionary.lexicon.Trait;

/** Loading a LIFT file into the lexicon, as the dictionary builder does. */
public class LiftParserTest {

	/**
	 * Sets the builder and new-app flags before parsing; on failure the parser's message becomes
	 * the assertion text.
	 */
	static Lexicon load(InputStream input) {
		Lexicon lexicon = new Lexicon();
		lexicon.setIsAppBuilder(true);
		LiftParser parser = new LiftParser();
		parser.setLexicon(lexicon);
		parser.setIsNewApp(true);
		parser.setInputStream(input);
		assertTrue(parser.getErrorMessage(), parser.parse());
		return lexicon;
	}

	@Test
	public void loadsEntriesSensesAndTraits() {
		Lexicon lexicon = load(getClass().getResourceAsStream("sample.lift"));

		assertEquals(2, lexicon.getEntries().size());
		Entry kama = lexicon.getEntries().get(0);
		assertEquals("kama", kama.getLexicalName().getFirstText());
		assertEquals("0f1e2d3c-0000-4000-8000-000000000001", kama.getGuid());
		Sense sense = kama.getSense(0);
		assertEquals("house", sense.getGlosses().getFirstText());
		assertEquals("Noun", sense.getPartOfSpeech().getValue());
		// The semantic domain is the first trait of the sense; its name carries the domain list,
		// and its value the number and the label.
		Trait domain = sense.getTraits().get(0);
		assertEquals("semantic-domain-ddp4", domain.getName());
		assertEquals("6.5.1 Building", domain.getValue());
		// MORPH-TYPE is read from the entry's traits, not the sense's.
		assertEquals("stem", kama.getTraits().getValue("MORPH-TYPE"));
		assertNotNull(lexicon.getWritingSystem("abc"));
		assertTrue(lexicon.getWritingSystem("en").isGloss());
	}

	@Test
	public void deletedEntryWithPronunciationIsSkipped() {
		// An entry with dateDeleted is dropped, even with pronunciation and variant children, so
		// only "tiru" remains.
		String lift = "<lift version=\"0.13\"><entry id=\"a\" dateDeleted=\"2024-01-01\">"
				+ "<pronunciation><form lang=\"abc\"><text>ka</text></form></pronunciation>"
				+ "<variant><form lang=\"abc\"><text>ke</text></form></variant></entry>"
				+ "<entry id=\"b\"><lexical-unit><form lang=\"abc\"><text>tiru</text></form></lexical-unit>"
				+ "</entry></lift>";
		Lexicon lexicon = load(new ByteArrayInputStream(lift.getBytes(StandardCharsets.UTF_8)));

		assertEquals(1, lexicon.getEntries().size());
		assertEquals("tiru", lexicon.getEntries().get(0).getLexicalName().getFirstText());
	}

	@Test
	public void malformedFileFailsWithMessage() {
		Lexicon lexicon = new Lexicon();
		// No builder flags are set; the malformed text alone must make parse fail.
		LiftParser parser = new LiftParser();
		parser.setLexicon(lexicon);
		// The lexical-unit element is never closed; the message starts with the line number, 1 for
		// this one-line document.
		parser.setInputStream(new ByteArrayInputStream(
				"<lift><entry id=\"a\"><lexical-unit></entry></lift>".getBytes(StandardCharsets.UTF_8)));

		assertFalse(parser.parse());
		assertTrue(parser.getErrorMessage().startsWith("Line 1"));
	}
}
