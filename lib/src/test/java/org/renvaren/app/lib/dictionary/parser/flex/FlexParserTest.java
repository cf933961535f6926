/*
 * Tests FlexParser on a bundled sample.fwdata resource with one entry, and FlexTextRoundTripper
 * writing an edited copy driven by a FlexEditBatch. Each copy is parsed back with the same parser,
 * so writing is judged by what the reader sees. Edits address objects by GUID, and an update in a
 * batch can target a sense created earlier in the same batch. An unknown GUID is refused as
 * OUT_OF_DATE, and a project with no entries raises IOException.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvaren.app.lib.dictionary.config.FieldType;
import org.renvaren.app.lib.dictionary.lexicon.Entry;
import org.renvaren.app.lib.dictionary.lexicon.Lexicon;

/**
 * Reading a FieldWorks project with its dictionary configuration, and writing an edited copy of
 * it, as the dictionary builder does for FLEx sources.
 */
public class FlexParserTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Resolves the resource next to this class into a File for parse and writeCopy.
	 */
	private File getSample() throws Exception {
		return new File(getClass().getResource("sample.fwdata").toURI());
	}

	private static Lexicon parse(File file) throws IOException {
		Lexicon lexicon = new Lexicon();
		new FlexParser().parse(file, lexicon);
		return lexicon;
	}

	@Test
	public void readsEntriesAndAppliesDictionaryConfiguration() throws Exception {
		Lexicon lexicon = parse(getSample());

		assertEquals(1, lexicon.getEntries().size());
		Entry kama = lexicon.getEntries().get(0);
		assertEquals("kama", kama.getLexicalName().getFirstText());
		assertEquals("house", kama.getSense(0).getGlosses().getFirstText());
		// The sample's dictionary configuration hides the general note field, showing
		// configuration is read along with the entries.
		assertFalse(lexicon.getConfig().getFieldConfigList().get(FieldType.NOTE, "general-note").isShown());
		assertEquals("Main Dictionary", lexicon.getPublicationNames().get(0));
	}

	@Test
	public void projectWithoutEntriesFails() throws Exception {
		File empty = mFolder.newFile("empty.fwdata");
		// A root element with nothing inside, so the failure comes from the empty lexicon and not
		// from malformed XML.
		Files.write(empty.toPath(), "<languageproject version=\"7000072\"></languageproject>"
				.getBytes(StandardCharsets.UTF_8));
		try {
			parse(empty);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("No lexical entries"));
		}
	}

	@Test
	public void editedCopyHoldsTheNewText() throws Exception {
		File output = mFolder.newFile("edited.fwdata");
		// The GUID names the sample's existing sense, and Gloss with en selects the English gloss
		// text to replace.
		FlexEditBatch batch = new FlexEditBatch().setTimestamp(Instant.parse("2024-03-05T01:02:03Z"))
				.addTextUpdate(new FlexTextUpdate("0f1e2d3c-0000-4000-8000-0000000000b1", "Gloss", "en", "home"));

		FlexTextRoundTripper.writeCopy(getSample(), output, batch);

		Lexicon lexicon = parse(output);
		assertEquals("home", lexicon.getEntries().get(0).getSense(0).getGlosses().getFirstText());
		// The headword is untouched, so the update changed only the targeted field.
		assertEquals("kama", lexicon.getEntries().get(0).getLexicalName().getFirstText());
	}

	@Test
	public void addedEntryWithSenseIsWritten() throws Exception {
		File output = mFolder.newFile("added.fwdata");
		String entryId = "0f1e2d3c-0000-4000-8000-000000000002";
		String senseId = "0f1e2d3c-0000-4000-8000-0000000000b2";
		// The entry creation carries the new entry GUID and maps abc to tiru as its headword, and
		// the sense creation and gloss update then refer to the new ids in batch order.
		FlexEditBatch batch = new FlexEditBatch().setTimestamp(Instant.parse("2024-03-05T01:02:03Z"))
				.addEntryCreation(new FlexEntryCreation(entryId, "0f1e2d3c-0000-4000-8000-0000000000a2",
						Collections.singletonMap("abc", "tiru"), ""))
				.addSenseCreation(new FlexSenseCreation(entryId, senseId))
				.addTextUpdate(new FlexTextUpdate(senseId, "Gloss", "en", "sleep"));

		FlexTextRoundTripper.writeCopy(getSample(), output, batch);

		Lexicon lexicon = parse(output);
		assertEquals(2, lexicon.getEntries().size());
		// The new entry is read back after the existing one, at index 1.
		Entry tiru = lexicon.getEntries().get(1);
		assertEquals("tiru", tiru.getLexicalName().getFirstText());
		assertEquals("sleep", tiru.getSense(0).getGlosses().getFirstText());
	}

	@Test
	public void editOfMissingObjectIsOutOfDate() throws Exception {
		File output = mFolder.newFile("edited.fwdata");
		// This GUID is not in the sample, so writeCopy throws instead of producing a copy.
		FlexEditBatch batch = new FlexEditBatch().setTimestamp(Instant.now())
				.addTextUpdate(new FlexTextUpdate("0f1e2d3c-0000-4000-8000-0000000000ff", "Gloss", "en", "home"));
		try {
			FlexTextRoundTripper.writeCopy(getSample(), output, batch);
			fail();
		} catch (FlexEditException e) {
			assertEquals(FlexEditException.Reason.OUT_OF_DATE, e.getReason());
		}
	}
}
