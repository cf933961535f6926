/*
 * Round-trips a dictionary Lexicon through DictionaryConfigWriter and ConfigParser. A lexicon gets
 * the default new-app features, a LIFT source path and checksum, the edited flag, a vernacular
 * writing system, a hidden note field and a semantic domain display name. It is then written to
 * XML and parsed into a fresh lexicon whose values are compared. read makes that fresh lexicon in
 * builder mode and checks parse against the expected outcome.
 */
package org.renvaren.app.lib.dictionary.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.renvaren.app.lib.common.writingsystem.WritingSystemType;
import org.renvaren.app.lib.dictionary.config.DefaultFeatures;
import org.renvaren.app.lib.dictionary.config.FieldConfig;
import org.renvaren.app.lib.dictionary.config.FieldType;
import org.renvaren.app.lib.dictionary.config.SourceType;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.parser.config.ConfigParser;

/** Writing a dictionary project's config and reading it back, as the builder saves and opens it. */
public class DictionaryConfigWriterTest {

	/**
	 * expectSuccess lets this helper serve both the round trip and the truncated-input case; the
	 * error message is shown if the outcome differs.
	 */
	private static Lexicon read(String xml, boolean expectSuccess) {
		Lexicon lexicon = new Lexicon();
		lexicon.setIsAppBuilder(true);
		ConfigParser parser = new ConfigParser();
		parser.setLexicon(lexicon);
		parser.setInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertEquals(parser.getErrorMessage(), expectSuccess, parser.parse());
		return lexicon;
	}

	@Test
	public void configIsReadBack() {
		Lexicon lexicon = new Lexicon();
		lexicon.setIsAppBuilder(true);
		// The default features are added first, and the test-specific values are layered on top.
		DefaultFeatures.addNewAppFeatures(lexicon.getConfig());
		lexicon.setSourceType(SourceType.LIFT);
		lexicon.setLexiconDb("data/sample.lift");
		lexicon.setLexiconSourceChecksum("0123abcd");
		lexicon.setEditedInBuilder(true);
		lexicon.addOrGetWritingSystem("abc", WritingSystemType.VERNACULAR);
		lexicon.getConfig().getFieldConfigList().add(FieldType.NOTE, "general-note").setShown(false);
		lexicon.getConfig().getSemanticDomainDisplayNames().put("6.5.1", "Building");

		// The lambda passed to the writer returns each feature it is given unchanged.
		String xml = new DictionaryConfigWriter(lexicon, "1.0", (feature, isForApp) -> feature)
				.getConfigXml(false, 0);
		Lexicon copy = read(xml, true);

		assertEquals("data/sample.lift", copy.getLexiconDb());
		assertEquals(SourceType.LIFT, copy.getSourceType());
		assertEquals("0123abcd", copy.getLexiconSourceChecksum());
		assertTrue(copy.isEditedInBuilder());
		assertTrue(copy.hasWritingSystem("abc"));
		// The field is looked up by type and name, so it must come back under the same
		// general-note key with its hidden state.
		FieldConfig note = copy.getConfig().getFieldConfigList().get(FieldType.NOTE, "general-note");
		assertFalse(note.isShown());
		assertEquals("Building", copy.getConfig().getSemanticDomainDisplayNames().get("6.5.1"));
	}

	@Test
	public void truncatedConfigFails() {
		// Neither lexicon-db nor the root element is closed, so read is told to expect parse to
		// fail.
		read("<app-definition><lexicon-db type=\"lift\">x", false);
	}
}
