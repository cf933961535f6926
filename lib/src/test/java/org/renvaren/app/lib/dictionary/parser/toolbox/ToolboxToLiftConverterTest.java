/*
 * Converts Toolbox standard-format files to LIFT text with ToolboxToLiftConverter and checks the
 * result by parsing it with LiftParser into a Lexicon. The first test uses the bundled sample.db
 * with only a vernacular code set. The second writes a Lexique Pro settings file beside a
 * generated source and finds it as that source's companion. Its field-marker mapping then decides
 * which markers become glosses and in which language. A missing source file raises IOException.
 */
package org.renvaren.app.lib.dictionary.parser.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Example;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;
import org.renvaren.app.lib.dictionary.parser.lift.LiftParser;

/** Converting a Toolbox file to LIFT, as the dictionary builder's new-app wizard does. */
public class ToolboxToLiftConverterTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private File getSample() throws URISyntaxException {
		return new File(getClass().getResource("sample.db").toURI());
	}

	/**
	 * Fails the calling test with the parser's error message if the converted LIFT does not parse.
	 */
	private static Lexicon parseLift(String lift) {
		Lexicon lexicon = new Lexicon();
		LiftParser parser = new LiftParser();
		parser.setLexicon(lexicon);
		parser.setInputStream(new ByteArrayInputStream(lift.getBytes(StandardCharsets.UTF_8)));
		assertTrue(parser.getErrorMessage(), parser.parse());
		return lexicon;
	}

	@Test
	public void convertsRecordsToLiftEntries() throws Exception {
		ToolboxImportOptions options = new ToolboxImportOptions();
		options.setVernacularLanguageCode("abc");

		Lexicon lexicon = parseLift(new ToolboxToLiftConverter().convert(getSample(), options));

		assertEquals(2, lexicon.getEntries().size());
		Entry kama = lexicon.getEntries().get(0);
		assertEquals("kama", kama.getLexicalName().getFirstText());
		assertEquals("house", kama.getSense(0).getGlosses().getFirstText());
		assertEquals("n", kama.getSense(0).getPartOfSpeech().getValue());
		// Examples sit among the sense's general fields, so the first Example instance is picked.
		Example example = (Example) kama.getSense(0).getFields().stream()
				.filter(field -> field instanceof Example).findFirst().get();
		assertEquals("kama bolo", example.getText().getFirstText());
		assertEquals("big house", example.getTranslations().getFirstText());
		assertEquals("sleep", lexicon.getEntries().get(1).getSense(0).getGlosses().getFirstText());
	}

	@Test
	public void lexiqueProMappingReplacesMarkersAndLanguages() throws Exception {
		File config = mFolder.newFile("sample.cfg");
		// The mapping sends the lx marker to LEXEME and gf to GLOSS in fr, and ge is not listed.
		Files.write(config.toPath(), ("[Lexicon]\nLanguageCode=abc\nLanguageName=Abc\n"
				+ "[GlossLanguages]\nfr=French\n[FieldMarkers]\nlx=LEXEME\ngf=GLOSS,fr\n")
				.getBytes(StandardCharsets.UTF_8));
		File source = mFolder.newFile("sample.db");
		Files.write(source.toPath(), "\\lx kama\n\\gf maison\n\\ge house\n".getBytes(StandardCharsets.UTF_8));
		// Here sample.cfg is found as the companion of sample.db in the same folder.
		assertEquals(config, LexiqueProSettingsReader.findCompanionConfiguration(source));

		ToolboxImportOptions options = new ToolboxImportOptions();
		options.setLexiqueProSettings(new LexiqueProSettingsReader().read(config));

		assertEquals("abc", options.getVernacularLanguageCode());
		// ge is absent from the settings' markers, so it has no mapped field.
		assertEquals(null, options.getMarkerFields().get("ge"));
		Lexicon lexicon = parseLift(new ToolboxToLiftConverter().convert(source, options));
		// The gloss is looked up by the fr writing system the settings declared and holds the gf
		// text.
		assertEquals("maison", lexicon.getEntries().get(0).getSense(0).getGlosses()
				.getByWritingSystem(lexicon.getWritingSystem("fr")));
	}

	@Test(expected = IOException.class)
	public void missingSourceFails() throws Exception {
		new ToolboxToLiftConverter().convert(new File(mFolder.getRoot(), "none.db"), new ToolboxImportOptions());
	}
}
