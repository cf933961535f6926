/*
 * Copies the bundled sample.lift into a temporary folder before each test, so every test edits its
 * own file. The tests drive LiftEditSession through load, text edits addressed by LiftTextPath,
 * undo and save. Saving is verified by reading the file back in a second session. A file altered
 * on disk after loading must be refused with CHANGED_ON_DISK and must not be overwritten with the
 * session's edit.
 */
package org.renvaren.app.lib.dictionary.parser.lift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Editing a LIFT file in the lexicon editor's session, saving it and reading it back. */
public class LiftEditSessionTest {

	/**
	 * Entry id of the kama entry: its headword joined to a GUID by an underscore.
	 */
	private static final String KAMA = "kama_0f1e2d3c-0000-4000-8000-000000000001";

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private File mFile;

	@Before
	public void setUp() throws Exception {
		mFile = mFolder.newFile("sample.lift");
		try (InputStream input = getClass().getResourceAsStream("sample.lift")) {
			Files.copy(input, mFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Test
	public void savedEditIsReadBack() throws Exception {
		LiftEditSession session = new LiftEditSession(mFile);
		session.load();
		// Sense index 0 and writing system en select the first sense's English gloss and
		// definition.
		LiftTextPath gloss = LiftTextPath.forSense(KAMA, LiftTextKind.GLOSS, 0, "en");
		LiftTextPath definition = LiftTextPath.forSense(KAMA, LiftTextKind.DEFINITION, 0, "en");

		assertTrue(session.setText(gloss, "home"));
		assertTrue(session.setText(definition, "a building to live in"));
		assertTrue(session.isEntryModified(KAMA));
		assertEquals(LiftSaveResult.SAVED, session.save(false));

		LiftEditSession reread = new LiftEditSession(mFile);
		reread.load();
		assertEquals(2, reread.getEntryCount());
		assertEquals("home", reread.getText(gloss));
		assertEquals("a building to live in", reread.getText(definition));
		assertEquals("sleep", reread.getText(LiftTextPath.forSense(
				"tiru_0f1e2d3c-0000-4000-8000-000000000002", LiftTextKind.GLOSS, 0, "en")));
		// Saving also leaves a backup file on disk.
		assertTrue(session.getBackupFile().isFile());
	}

	@Test
	public void undoRestoresText() throws Exception {
		LiftEditSession session = new LiftEditSession(mFile);
		session.load();
		LiftTextPath gloss = LiftTextPath.forSense(KAMA, LiftTextKind.GLOSS, 0, "en");

		session.setText(gloss, "home");
		session.undo();

		assertEquals("house", session.getText(gloss));
		// After the single edit is undone, nothing remains to undo.
		assertFalse(session.canUndo());
	}

	@Test
	public void fileChangedOnDiskIsNotOverwritten() throws Exception {
		LiftEditSession session = new LiftEditSession(mFile);
		session.load();
		session.setText(LiftTextPath.forSense(KAMA, LiftTextKind.GLOSS, 0, "en"), "home");
		// Changes the other entry's gloss directly in the file, after load and before save, as
		// another program editing it would.
		String changed = new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.UTF_8)
				.replace("sleep", "rest");
		Files.write(mFile.toPath(), changed.getBytes(StandardCharsets.UTF_8));

		assertEquals(LiftSaveResult.CHANGED_ON_DISK, session.save(false));
		assertTrue(new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.UTF_8).contains("house"));
	}
}
